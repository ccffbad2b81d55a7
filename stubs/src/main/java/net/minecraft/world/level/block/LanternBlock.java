// Stand-in for Minecraft (lantern block): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The lantern's states carry only the hanging property, while Minecraft's lantern also has a
 * waterlogged one.
 */
public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.HANGING;

    public LanternBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_153459_); }
}
