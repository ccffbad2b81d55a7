/*
 * Implements a two-block-tall board whose lower and upper halves share one facing. Placement
 * computes only the lower state, then writes the upper half into the block above. Survival and
 * neighbour-update checks remove a half whose partner is missing or mismatched. Breaking either
 * half clears the other, and only the lower half runs the break-time drop logic, so one board
 * yields one set of drops.
 */
package com.renteren.fenleno.core.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two-block tall board with a lower and an upper half.
 */
public class BountyBoardPadBlock extends Block {

    /**
     * FACING and HALF are the only two registered state properties, so every state pairs a
     * direction with LOWER or UPPER.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;

    /**
     * Default properties, used only by the no-argument constructor.
     */
    private static BlockBehaviour.Properties defaultProps() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60913_(1.8f, 3.0f)
                .m_60918_(SoundType.f_56736_)
                .m_60955_();
    }

    // 14px wide and deep, full 16 tall, used for both halves.
    private static final VoxelShape BIG_PANEL_SHAPE = Block.m_49796_(1, 0, 1, 15, 16, 15);

    /**
     * Callers may pass their own properties; the default state is still NORTH and LOWER, whichever
     * properties are used.
     */
    public BountyBoardPadBlock(final BlockBehaviour.Properties props) {
        super(props);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER));
    }

    public BountyBoardPadBlock() { this(defaultProps()); }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> b) {
        b.m_61104_(FACING, HALF);
    }

    /* ---------------- Shapes ---------------- */
    @Override
    public VoxelShape m_5940_(final BlockState state, final BlockGetter level, final BlockPos pos,
                              final CollisionContext ctx) {
        // Same shape for both halves
        return BIG_PANEL_SHAPE;
    }

    /* ---------------- Placement ---------------- */
    @Override
    public BlockState m_5573_(final BlockPlaceContext ctx) {
        // Placement returns null, which refuses it, when the upper half would have no room.
        // Example: if m_151558_() returns 320, a y of 319 is refused and 318 is allowed, with the
        // upper half at 319.
        final BlockPos pos = ctx.m_8083_();
        final Level level = ctx.m_43725_();
        if (pos.m_123342_() >= level.m_151558_() - 1) return null;
        // The block above must be replaceable in this same placement context, because the upper
        // half is written there without any further check.
        if (!level.m_8055_(pos.m_7494_()).m_60629_(ctx)) return null;

        // The board takes the opposite of the context's horizontal direction.
        final Direction facing = ctx.m_8125_().m_122424_();

        return this.m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void m_6402_(final Level level, final BlockPos pos, final BlockState state,
                        final LivingEntity placer, final ItemStack stack) {
        // The upper half copies the lower state with only HALF changed, so its facing matches what
        // the survival check below requires.
        level.m_7731_(pos.m_7494_(), state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public boolean m_7898_(final BlockState state, final LevelReader level, final BlockPos pos) {
        // An upper half survives only above a LOWER half of this block with the same facing. A
        // lower half needs only the height room that placement checks.
        final DoubleBlockHalf half = state.m_61143_(HALF);
        if (half == DoubleBlockHalf.UPPER) {
            final BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60713_(this)
                    && below.m_61143_(HALF) == DoubleBlockHalf.LOWER
                    && below.m_61143_(FACING) == state.m_61143_(FACING);
        }
        return pos.m_123342_() < level.m_151558_() - 1;
    }

    @Override
    public BlockState m_7417_(final BlockState state, final Direction dir, final BlockState other,
                              final LevelAccessor level, final BlockPos pos, final BlockPos neighbor) {
        final DoubleBlockHalf half = state.m_61143_(HALF);
        // When the partner cell changes to anything other than the matching half of this block,
        // this half turns to air, so a board never stays as a lone half.
        if (half == DoubleBlockHalf.UPPER && dir == Direction.DOWN) {
            return other.m_60713_(this) && other.m_61143_(HALF) == DoubleBlockHalf.LOWER
                    ? state
                    : Blocks.f_50016_.m_49966_();
        }
        if (half == DoubleBlockHalf.LOWER && dir == Direction.UP) {
            return other.m_60713_(this) && other.m_61143_(HALF) == DoubleBlockHalf.UPPER
                    ? state
                    : Blocks.f_50016_.m_49966_();
        }
        // Updates from any other direction, or from the side away from the partner, use the
        // default handling.
        return super.m_7417_(state, dir, other, level, pos, neighbor);
    }

    @Override
    public void m_5707_(final Level level, final BlockPos pos, final BlockState state, final Player player) {
        final DoubleBlockHalf half = state.m_61143_(HALF);
        // The partner is one block below an upper half or one block above a lower half.
        final BlockPos otherPos = (half == DoubleBlockHalf.UPPER) ? pos.m_7495_() : pos.m_7494_();
        final BlockState other = level.m_8055_(otherPos);
        if (other.m_60713_(this)) {
            // Update neighbours and clients, without drops
            level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 35);
        }
        // The parent handling still runs for the half the player actually broke.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_213646_(final BlockState state, final ServerLevel level, final BlockPos pos, final ItemStack tool,
                          final boolean dropExp) {
        // The upper half never calls the parent, so it adds no drops of its own.
        if (state.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
            super.m_213646_(state, level, pos, tool, dropExp);
        }
    }
}
