// Stand-in for Minecraft (blaze3d input constants): only the members the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final class Key {
        private final int value;
        public Key(int value) { this.value = value; }
        /** getValue: the GLFW key code. */
        public int m_84873_() { return value; }
    }
}
