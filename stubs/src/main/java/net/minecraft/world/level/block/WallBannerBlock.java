// Stand-in for Minecraft (wall banner block): only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Holds only the facing property, so the inherited m_7898_ accepts any spot, while Minecraft's
 * wall banner needs a solid block behind it.
 */
public class WallBannerBlock extends Block {
    public static final DirectionProperty f_57916_ = BlockStateProperties.f_61374_;

    public WallBannerBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(f_57916_); }
}
