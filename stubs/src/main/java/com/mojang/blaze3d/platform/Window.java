// Stand-in for Minecraft (blaze3d window): only the members the mod calls. No real window: a fixed 427x240 GUI size.
package com.mojang.blaze3d.platform;

public class Window {
    public int m_85445_() { return 427; }
    public int m_85446_() { return 240; }
    /** The native handle; GLFW's stand-in ignores it. */
    public long m_85439_() { return 1L; }
}
