// Stand-in for Minecraft: net.minecraft.world.level.block.Blocks (only the members the mod calls).
package net.minecraft.world.level.block;

public class Blocks {
}
