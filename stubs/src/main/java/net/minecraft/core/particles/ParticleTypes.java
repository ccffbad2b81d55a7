// Stand-in for Minecraft: net.minecraft.core.particles.ParticleTypes (only the members the mod calls).
package net.minecraft.core.particles;

public class ParticleTypes {
}
