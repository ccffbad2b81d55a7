// Stand-in for Minecraft (key mappings): only the members the mod calls. Down state comes from GLFW's key table.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class KeyMapping {
    private final InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) { this.key = new InputConstants.Key(keyCode); }

    public InputConstants.Key getKey() { return key; }

    /** isDown: whether this mapping's key is held in GLFW's key table. */
    public boolean m_90857_() { return GLFW.glfwGetKey(0L, key.m_84873_()) == GLFW.GLFW_PRESS; }
}
