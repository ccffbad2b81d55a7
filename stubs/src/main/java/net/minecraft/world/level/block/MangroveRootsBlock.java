// Stand-in for Minecraft (mangrove roots block): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class MangroveRootsBlock extends Block {
    public MangroveRootsBlock(BlockBehaviour.Properties props) { super(props); }
}
