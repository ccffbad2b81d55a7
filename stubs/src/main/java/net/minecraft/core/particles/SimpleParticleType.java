// Stand-in for Minecraft (particle kind without options): plain data.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
