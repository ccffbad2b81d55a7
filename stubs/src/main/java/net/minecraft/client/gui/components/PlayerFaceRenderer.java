// Stand-in for Minecraft (player face drawing): only the members the mod calls. Draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class PlayerFaceRenderer {
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {}
}
