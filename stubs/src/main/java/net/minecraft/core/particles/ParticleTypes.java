// Stand-in for Minecraft (particle kinds): plain data.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * These are plain objects with no id, kept in no registry. Minecraft registers each particle
     * type under its name.
     */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType();
    public static final SimpleParticleType f_123746_ = new SimpleParticleType();
    public static final SimpleParticleType f_123747_ = new SimpleParticleType();
    public static final SimpleParticleType f_123748_ = new SimpleParticleType();
    public static final SimpleParticleType f_123762_ = new SimpleParticleType();
    public static final SimpleParticleType f_123766_ = new SimpleParticleType();
    public static final SimpleParticleType f_123767_ = new SimpleParticleType();
    public static final SimpleParticleType f_123777_ = new SimpleParticleType();
    public static final SimpleParticleType f_123784_ = new SimpleParticleType();
    public static final SimpleParticleType f_123789_ = new SimpleParticleType();
    public static final SimpleParticleType f_123790_ = new SimpleParticleType();
    public static final SimpleParticleType f_123796_ = new SimpleParticleType();
    public static final SimpleParticleType f_123797_ = new SimpleParticleType();
    public static final SimpleParticleType f_123810_ = new SimpleParticleType();
    public static final SimpleParticleType f_123813_ = new SimpleParticleType();
    public static final SimpleParticleType f_175821_ = new SimpleParticleType();
    public static final SimpleParticleType f_175827_ = new SimpleParticleType();
    public static final SimpleParticleType f_175830_ = new SimpleParticleType();
    public static final SimpleParticleType f_175834_ = new SimpleParticleType();
    public static final ParticleType<BlockParticleOption> f_123814_ = new ParticleType<>();
}
