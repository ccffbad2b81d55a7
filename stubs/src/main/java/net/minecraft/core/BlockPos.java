// Stand-in for Minecraft: net.minecraft.core.BlockPos (only the members the mod calls).
package net.minecraft.core;

public class BlockPos {
}
