// Stand-in for Minecraft: net.minecraft.world.level.block.SnowLayerBlock (only the members the mod calls).
package net.minecraft.world.level.block;

public class SnowLayerBlock {
}
