// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.BlockStateProperties (only the members the mod calls).
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
