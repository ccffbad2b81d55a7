// Stand-in for Minecraft (random numbers): backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // create
    static RandomSource m_216327_() { return new Impl(new Random()); }

    boolean m_188499_();
    double m_188500_();
    float m_188501_();
    int m_188503_(int bound);
    double m_188583_();

    final class Impl implements RandomSource {
        private final Random r;

        private Impl(Random r) { this.r = r; }

        public boolean m_188499_() { return r.nextBoolean(); }
        public double m_188500_() { return r.nextDouble(); }
        public float m_188501_() { return r.nextFloat(); }
        public int m_188503_(int bound) { return r.nextInt(bound); }
        public double m_188583_() { return r.nextGaussian(); }
    }
}
