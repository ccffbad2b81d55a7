// Stand-in for Minecraft: net.minecraft.core.particles.BlockParticleOption (only the members the mod calls).
package net.minecraft.core.particles;

public class BlockParticleOption {
}
