package com.renteren.fenleno.spawn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Surface finder that walks DOWN from a start Y and ensures:
 *  - solid (non-air, non-leaves, non-fluid) below
 *  - feet free (air, snow layer or no collision)
 *  - head free (air or no collision)
 *  - no entities within a small radius (to avoid “pre-overlapping” with another mob)
 */
public final class SafeSpawnUtil {
    private SafeSpawnUtil() {}

    /**
     * @param level      the ServerLevel
     * @param center     ring center (Y is the start of the downward scan)
     * @param minRadius  inner radius
     * @param maxRadius  outer radius
     * @param attempts   number of random samples
     * @return standable, collision-free position or null
     */
    public static BlockPos findSurfaceSpawn(ServerLevel level, BlockPos center, int minRadius, int maxRadius, int attempts) {
        RandomSource rng = level.m_213780_();
        final int minBuildY = level.m_141937_();

        for (int i = 0; i < attempts; i++) {
            // Random polar sample.
            double ang = rng.m_188500_() * Math.PI * 2.0;
            double rad = Mth.m_216263_(rng, minRadius, maxRadius);
            int x = Mth.m_14107_(center.m_123341_() + Math.cos(ang) * rad);
            int z = Mth.m_14107_(center.m_123343_() + Math.sin(ang) * rad);

            // Start at the center's Y; scan down up to 12 blocks.
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, Math.max(center.m_123342_(), minBuildY), z);
            boolean found = false;
            // The scan stops after 12 steps or at minBuildY. A centre at Y 100 over ground at Y 80
            // therefore fails every sample.
            for (int y = 0; y < 12 && p.m_123342_() > minBuildY; y++) {
                BlockState under = level.m_8055_(p.m_7495_());
                // Leaves don't count as ground, so mobs are never placed on a canopy.
                if (!under.m_60795_() && !under.m_204336_(BlockTags.f_13035_)) {
                    found = true;
                    break;
                }
                p.m_122184_(0, -1, 0);
            }
            if (!found) continue;

            BlockPos feet = p.m_7949_();
            BlockPos head = feet.m_7494_();

            // After a successful scan this repeats the loop's floor test and also rejects fluid;
            // the other new checks here are for the feet and head blocks.
            BlockState under = level.m_8055_(feet.m_7495_());
            BlockState feetState = level.m_8055_(feet);
            BlockState headState = level.m_8055_(head);

            boolean solidUnder = !under.m_60795_() && !under.m_204336_(BlockTags.f_13035_)
                                 && under.m_60819_().m_76178_();
            // A snow layer counts as free space for the feet.
            boolean feetClear = feetState.m_60795_() || feetState.m_60734_() instanceof SnowLayerBlock
                                || feetState.m_60812_(level, feet).m_83281_();
            boolean headClear = headState.m_60795_() || headState.m_60812_(level, head).m_83281_();

            if (solidUnder && feetClear && headClear) {
                // Last check: avoid spawning atop other entities (2.5 block radius)
                AABB box = new AABB(feet).m_82400_(2.5);
                // The filter accepts every entity, so items and players also block the spot.
                if (level.m_6443_(Entity.class, box, e -> true).isEmpty()) {
                    return feet;
                }
            }
        }
        // Returns null when every attempt fails; with attempts of 0 or less it returns null
        // without sampling.
        return null;
    }
}
