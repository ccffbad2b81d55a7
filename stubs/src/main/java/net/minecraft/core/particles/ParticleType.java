// Stand-in for Minecraft (particle kind): plain data.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
