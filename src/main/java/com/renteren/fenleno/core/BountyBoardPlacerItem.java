/*
 * Builds or removes a fixed structure of blocks when this item is used on a block. On the placing
 * path it works out a facing and a right-hand direction, picks an origin next to the clicked face,
 * and checks every target spot. Only if all spots pass does it write the blocks, tag the banner's
 * block entity, spawn particles and take one item. On the path gated by player.m_6144_(), teardown
 * probes a cube around the click for origins, confirms the layout for each horizontal facing with
 * matchesBoard and clears it with eraseBoard. Placement and both teardown helpers use the same
 * origin-relative offsets, which must stay in step.
 */
package com.renteren.fenleno.core;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BountyBoardPlacerItem extends Item {
    /**
     * Boolean key written into the banner block entity's persistent data to tag it as part of a
     * placed board.
     */
    private static final String BOARD_MARKER_KEY = "FenleNo_BountyBoard";

    public BountyBoardPlacerItem(Item.Properties props) { super(props); }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // Only when this level flag is clear does any block get read or written.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        Player player = ctx.m_43723_();
        BlockPos clicked = ctx.m_8083_();

        // A null player never takes this branch. The result is CONSUME when teardown cleared at
        // least one block, and PASS otherwise.
        if (player != null && player.m_6144_()) {
            boolean removed = teardown(level, clicked);
            return removed ? InteractionResult.CONSUME : InteractionResult.PASS;
        }

        // With no player the rotation input is 0.0. A result on the Y axis is replaced by SOUTH,
        // so facing is always horizontal. right is facing passed through m_122427_, the same way
        // teardown derives it, so both paths agree on orientation.
        Direction facing = Direction.m_122364_(player == null ? 0.0 : player.m_146908_());
        if (facing.m_122434_() == Direction.Axis.Y) {
            facing = Direction.SOUTH;
        }
        Direction right = facing.m_122427_();

        Direction face = ctx.m_43719_();
        // A top or bottom face puts the origin directly above the clicked block, and a side face
        // puts it one block out from that side. For example, clicking the EAST face of a block at
        // (10,64,10) gives an origin of (11,64,10).
        BlockPos origin = (face == Direction.UP || face == Direction.DOWN) ? clicked.m_7494_() : clicked.m_121945_(face);

        return placeDarkBoard(ctx, origin, facing, right);
    }

    private InteractionResult placeDarkBoard(UseOnContext ctx, BlockPos origin, Direction facing, Direction right) {
        Level level = ctx.m_43725_();
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.m_43722_();
        BlockPlaceContext pctx = new BlockPlaceContext(ctx);

        // Rows dy 0..2 go upward from origin and columns dx -1..1 run along right, so the index is
        // dy*3 + dx + 1 and panel[4] is one above origin.
        BlockPos[] panel = new BlockPos[9];
        int i = 0;
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                panel[i++] = origin.m_5484_(right, dx).m_6630_(dy);
            }
        }
        BlockPos headerL = origin.m_5484_(right, -1).m_6630_(3);
        BlockPos headerC = origin.m_6630_(3);
        BlockPos headerR = origin.m_5484_(right, 1).m_6630_(3);

        // The chain and lantern spots lie inside the panel: chains at dx ±1, height 2, and
        // lanterns at dx ±1, height 1. They are checked twice and written after the panel, so they
        // replace those panel blocks, giving the layout matchesBoard expects.
        BlockPos chainL = headerL.m_7495_();
        BlockPos chainR = headerR.m_7495_();
        BlockPos lanternL = chainL.m_7495_();
        BlockPos lanternR = chainR.m_7495_();

        // The banner goes one step along facing from the middle column, one above origin, in front
        // of the panel.
        BlockPos bannerPos = origin.m_5484_(facing, 1).m_6630_(1);

        BlockPos skullL = headerL.m_7494_();
        BlockPos skullR = headerR.m_7494_();

        // Every spot is checked before any block is written, so one blocked spot returns FAIL and
        // leaves both the world and the stack unchanged.
        for (BlockPos b : panel) if (!isAirOrReplaceable(level, b, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, headerL, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, headerC, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, headerR, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, chainL, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, chainR, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, lanternL, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, lanternR, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, bannerPos, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, skullL, pctx)) return InteractionResult.FAIL;
        if (!isAirOrReplaceable(level, skullR, pctx)) return InteractionResult.FAIL;

        final BlockState PANEL = Blocks.f_50735_.m_49966_();
        final BlockState HEADER = Blocks.f_50197_.m_49966_();
        final BlockState CHAIN_Y = Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_55923_, Direction.Axis.Y);
        final BlockState LANTERN_HANG = Blocks.f_50682_.m_49966_().m_61124_(LanternBlock.f_153459_, true);

        // Build
        for (BlockPos b : panel) set(level, b, PANEL);
        set(level, headerL, HEADER);
        set(level, headerC, HEADER);
        set(level, headerR, HEADER);

        set(level, chainL, CHAIN_Y);
        set(level, chainR, CHAIN_Y);
        set(level, lanternL, LANTERN_HANG);
        set(level, lanternR, LANTERN_HANG);

        // skulls on top of the outer header blocks
        set(level, skullL, Blocks.f_50310_.m_49966_());
        set(level, skullR, Blocks.f_50310_.m_49966_());

        set(level, bannerPos, Blocks.f_50393_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing));
        // Runs after the banner is set, because the block entity lookup at that spot only finds
        // something once the banner block is in place.
        markBoardBanner(level, bannerPos);

        // particle burst around the board
        if (level instanceof ServerLevel sl) {
            // Forty particles. With r the random draw, x is origin + 0.5 + (r − 0.5)·2.2, so r = 0
            // gives −0.6 and r = 1 gives +1.6. y rises from 0.5 to 3.7 and z spreads ±0.35. The
            // offsets use world X and Z, not facing or right.
            for (int n = 0; n < 40; n++) {
                double x = origin.m_123341_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 2.2;
                double y = origin.m_123342_() + 0.5 + level.f_46441_.m_188500_() * 3.2;
                double z = origin.m_123343_() + 0.5 + (level.f_46441_.m_188500_() - 0.5) * 0.7;
                sl.m_8767_(ParticleTypes.f_123745_, x, y, z, 1, 0.0, 0.01, 0.0, 0.0);
            }
        }

        // One item is taken unless the player's f_35937_ ability flag is set. With no player, one
        // is always taken.
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    /**
     * Sets BOARD_MARKER_KEY to true in the entity's persistent data, then calls m_6596_. If no
     * entity is found it does nothing. Any Throwable from these calls is swallowed, so placement
     * still reports CONSUME.
     */
    private static void markBoardBanner(Level level, BlockPos bannerPos) {
        BlockEntity be = level.m_7702_(bannerPos);
        if (be == null) return;
        try {
            be.getPersistentData().m_128379_(BOARD_MARKER_KEY, true);
            be.m_6596_();
        } catch (Throwable ignored) {}
    }

    /**
     * Probes the 7×7×7 cube of offsets −3..3 around the click, 343 spots in all. Each spot holding
     * f_50735_ is tried as an origin with all four horizontal facings. Erasing happens inside the
     * loop, so later probes see the world after earlier removals and no longer match a board
     * already cleared. Returns true if any erase removed a block.
     */
    private boolean teardown(Level level, BlockPos clicked) {
        boolean removed = false;

        for (BlockPos probe : BlockPos.m_121940_(clicked.m_7918_(-3, -3, -3), clicked.m_7918_(3, 3, 3))) {
            if (!looksLikeOrigin(level, probe)) continue;

            for (Direction f : Direction.Plane.HORIZONTAL) {
                Direction r = f.m_122427_();
                if (matchesBoard(level, probe, r, f)) {
                    removed |= eraseBoard(level, probe, r, f);
                }
            }
        }

        return removed;
    }

    private boolean looksLikeOrigin(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(Blocks.f_50735_);
    }

    /**
     * Checks the layout placeDarkBoard leaves: a bottom row of three f_50735_, the centre column
     * at heights 1 and 2, f_50682_ at dx ±1 height 1, f_50184_ at dx ±1 height 2, three f_50197_
     * at height 3, and f_50393_ in front. The skull spots are not checked, so a board that has
     * lost its skulls still matches.
     */
    private boolean matchesBoard(Level level, BlockPos origin, Direction right, Direction facing) {
        for (int dx = -1; dx <= 1; dx++) {
            if (!level.m_8055_(origin.m_5484_(right, dx)).m_60713_(Blocks.f_50735_)) return false;
        }
        if (!level.m_8055_(origin.m_6630_(1)).m_60713_(Blocks.f_50735_)) return false;

        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(1)).m_60713_(Blocks.f_50682_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(1)).m_60713_(Blocks.f_50682_)) return false;

        if (!level.m_8055_(origin.m_6630_(2)).m_60713_(Blocks.f_50735_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(2)).m_60713_(Blocks.f_50184_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(2)).m_60713_(Blocks.f_50184_)) return false;

        if (!level.m_8055_(origin.m_5484_(right, -1).m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;
        if (!level.m_8055_(origin.m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;
        if (!level.m_8055_(origin.m_5484_(right, 1).m_6630_(3)).m_60713_(Blocks.f_50197_)) return false;

        BlockPos bannerPos = origin.m_5484_(facing, 1).m_6630_(1);
        if (!level.m_8055_(bannerPos).m_60713_(Blocks.f_50393_)) return false;

        return true;
    }

    /**
     * Clears each expected piece only if it still holds the expected block, including the f_50310_
     * skulls at height 4. The final sweep then clears any f_50735_, f_50184_ or f_50682_ left
     * anywhere in the 3×3 panel area. Returns true when at least one block changed.
     */
    private boolean eraseBoard(Level level, BlockPos origin, Direction right, Direction facing) {
        boolean removed = false;

        for (int dx = -1; dx <= 1; dx++) removed |= clearIf(level, origin.m_5484_(right, dx), Blocks.f_50735_);
        removed |= clearIf(level, origin.m_6630_(1), Blocks.f_50735_);
        removed |= clearIf(level, origin.m_6630_(2), Blocks.f_50735_);
        removed |= clearIf(level, origin.m_5484_(right, -1).m_6630_(2), Blocks.f_50184_);
        removed |= clearIf(level, origin.m_5484_(right, 1).m_6630_(2), Blocks.f_50184_);
        removed |= clearIf(level, origin.m_5484_(right, -1).m_6630_(1), Blocks.f_50682_);
        removed |= clearIf(level, origin.m_5484_(right, 1).m_6630_(1), Blocks.f_50682_);
        removed |= clearIf(level, origin.m_5484_(right, -1).m_6630_(3), Blocks.f_50197_);
        removed |= clearIf(level, origin.m_6630_(3), Blocks.f_50197_);
        removed |= clearIf(level, origin.m_5484_(right, 1).m_6630_(3), Blocks.f_50197_);
        removed |= clearIf(level, origin.m_5484_(right, -1).m_6630_(4), Blocks.f_50310_);
        removed |= clearIf(level, origin.m_5484_(right, 1).m_6630_(4), Blocks.f_50310_);

        BlockPos bannerPos = origin.m_5484_(facing, 1).m_6630_(1);
        removed |= clearIf(level, bannerPos, Blocks.f_50393_);

        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                BlockPos p = origin.m_5484_(right, dx).m_6630_(dy);
                BlockState s = level.m_8055_(p);
                if (s.m_60713_(Blocks.f_50735_) || s.m_60713_(Blocks.f_50184_) || s.m_60713_(Blocks.f_50682_)) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                    removed = true;
                }
            }
        }

        return removed;
    }

    private static void set(Level level, BlockPos pos, BlockState state) {
        // Every write in this class, including the clears, uses flag 3.
        level.m_7731_(pos, state, 3);
    }

    /**
     * Returns true if the state passes m_60795_, or passes m_60629_ against the place context
     * built once from the use context.
     */
    private static boolean isAirOrReplaceable(Level level, BlockPos pos, BlockPlaceContext ctx) {
        BlockState s = level.m_8055_(pos);
        return s.m_60795_() || s.m_60629_(ctx);
    }

    private static boolean clearIf(Level level, BlockPos pos, Block block) {
        BlockState s = level.m_8055_(pos);
        if (s.m_60713_(block)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            return true;
        }
        return false;
    }
}
