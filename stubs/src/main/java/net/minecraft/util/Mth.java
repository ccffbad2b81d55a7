// Stand-in for Minecraft (maths helpers): only the members the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    // floor
    public static int m_14107_(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    // clamp
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    // lerp(delta, start, end)
    public static float m_14179_(float delta, float a, float b) { return a + delta * (b - a); }

    // random float in [min, max)
    public static float m_216263_(RandomSource r, float min, float max) { return min + r.m_188501_() * (max - min); }
}
