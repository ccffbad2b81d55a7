// Stand-in for Minecraft (particle to spawn): plain data.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
