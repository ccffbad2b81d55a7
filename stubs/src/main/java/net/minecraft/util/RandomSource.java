// Stand-in for Minecraft: net.minecraft.util.RandomSource (only the members the mod calls).
package net.minecraft.util;

public interface RandomSource {
}
