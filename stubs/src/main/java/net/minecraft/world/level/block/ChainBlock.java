// Stand-in for Minecraft (chain block): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(BlockBehaviour.Properties props) { super(props); }
}
