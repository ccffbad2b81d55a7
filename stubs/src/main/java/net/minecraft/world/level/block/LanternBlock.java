// Stand-in for Minecraft: net.minecraft.world.level.block.LanternBlock (only the members the mod calls).
package net.minecraft.world.level.block;

public class LanternBlock {
}
