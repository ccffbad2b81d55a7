// Stand-in for Minecraft: net.minecraft.world.level.block.WallBannerBlock (only the members the mod calls).
package net.minecraft.world.level.block;

public class WallBannerBlock {
}
