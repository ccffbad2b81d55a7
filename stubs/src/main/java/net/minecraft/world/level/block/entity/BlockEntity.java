// Stand-in for Minecraft: net.minecraft.world.level.block.entity.BlockEntity (only the members the mod calls).
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
