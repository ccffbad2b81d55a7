// Stand-in for Minecraft: net.minecraft.world.level.block.ChainBlock (only the members the mod calls).
package net.minecraft.world.level.block;

public class ChainBlock {
}
