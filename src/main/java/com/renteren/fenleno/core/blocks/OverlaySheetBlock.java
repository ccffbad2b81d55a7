/*
 * Defines a block whose two shape overrides both ignore their state, level, position and context
 * arguments and return the one shared static SHAPE, so every placed instance reports the same
 * sheet.
 */
package com.renteren.fenleno.core.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class OverlaySheetBlock extends Block {
    // Thin, full-width/depth sheet at the bottom (Y from 0 to 1/16)
    private static final VoxelShape SHAPE =
            Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 1.0 / 16.0, 1.0);

    /**
     * Properties pass straight to Block; the class adds no block-state properties of its own.
     */
    public OverlaySheetBlock(BlockBehaviour.Properties props) { super(props); }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
