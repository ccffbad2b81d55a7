/*
 * Finds a spot around a centre for spawning bounty targets. Each try picks a random angle and
 * distance within the ring and takes the top block of that column. The spot is kept only if it is
 * above the level's bottom, outside any district with bounties disabled, standing on acceptable
 * ground, and roomy enough for the entity. The method returns null when every try fails.
 */
package com.brarilin.abilityunlocker.bounty.npc;

import com.renteren.fenleno.core.DistrictManager;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class SafeSpawnSelector {
    private static final Random RNG = new Random();
    private SafeSpawnSelector() {}

    public static BlockPos pickAround(ServerLevel lvl, BlockPos center, int minR, int maxR, int tries) {
        return pickAround(lvl, center, minR, maxR, tries, null);
    }

    public static BlockPos pickAround(ServerLevel lvl, BlockPos center, int minR, int maxR, int tries, EntityType<?> entityType) {
        for (int i = 0; i < Math.max(1, tries); i++) {
            double angle = RNG.nextDouble() * Math.PI * 2.0;
            // The distance falls in [minR, minR + max(1, maxR - minR)). So equal radii of 5 still
            // give distances from 5 up to, but not including, 6.
            double r = minR + RNG.nextDouble() * Math.max(1, (maxR - minR));
            int dx = (int)Math.round(Math.cos(angle) * r);
            int dz = (int)Math.round(Math.sin(angle) * r);
            BlockPos guess = center.m_7918_(dx, 0, dz);
            BlockPos top = lvl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, guess);
            if (top.m_123342_() <= lvl.m_141937_() + 1) continue;
            if (!isAllowed(lvl, top)) continue;
            if (!groundOk(lvl, top.m_7495_())) continue;
            if (!fitsEntity(lvl, top, entityType)) continue;
            return top;
        }
        return null;
    }

    private static boolean isAllowed(ServerLevel lvl, BlockPos pos) {
        return !DistrictManager.get(lvl).isBountyDisabledAt(lvl.m_46472_(), pos);
    }

    private static boolean groundOk(ServerLevel lvl, BlockPos pos) {
        BlockState ground = lvl.m_8055_(pos);
        return ground.m_280555_() && !ground.m_60812_(lvl, pos).m_83281_();
    }

    private static boolean fitsEntity(ServerLevel lvl, BlockPos pos, EntityType<?> type) {
        // Without an entity type, the spot and the block above it must both be free instead of
        // passing a box check.
        if (type == null) return headRoomOk(lvl, pos);
        double x = pos.m_123341_() + 0.5, y = pos.m_123342_(), z = pos.m_123343_() + 0.5;
        // The type's size box is centred on the block, with its bottom at the spot's y.
        AABB box = type.m_20680_().m_20384_(x, y, z);
        return lvl.m_45772_(box);
    }

    private static boolean headRoomOk(ServerLevel lvl, BlockPos pos) {
        return lvl.m_46859_(pos) && lvl.m_46859_(pos.m_7494_());
    }
}
