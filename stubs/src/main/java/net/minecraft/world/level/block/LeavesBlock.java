// Stand-in for Minecraft (leaves block): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class LeavesBlock extends Block {
    public LeavesBlock(BlockBehaviour.Properties props) {
        super(props);
        tags.add(BlockTags.f_13035_);
    }
}
