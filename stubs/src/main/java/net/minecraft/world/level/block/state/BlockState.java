// Stand-in for Minecraft: net.minecraft.world.level.block.state.BlockState (only the members the mod calls).
package net.minecraft.world.level.block.state;

public class BlockState {
}
