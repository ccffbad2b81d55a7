package com.renteren.fenleno.spawn;

import com.renteren.fenleno.core.DistrictManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Thin helper facade so the spawner can stay agnostic about districts internals. */
public final class Districts {
    private Districts() {}

    /** True if pos lies inside the named district on this level. */
    public static boolean contains(ServerLevel level, String districtName, BlockPos pos) {
        var mgr = DistrictManager.get(level);
        // Lookup is by name; an unknown name makes contains false.
        var d = mgr.getDistrict(districtName);
        if (d == null) return false;
        // Adding 0.5 tests the block centre, the same as the block-position checks in
        // DistrictRuleEnforcer.
        return d.contains(pos.m_123341_() + 0.5, pos.m_123343_() + 0.5);
    }

    /** Try to sample an interior surface; returns null if the district is unknown or nothing is found. */
    public static BlockPos sampleSurfaceInside(ServerLevel level, String districtName, int attempts) {
        var mgr = DistrictManager.get(level);
        var d = mgr.getDistrict(districtName);
        if (d == null) return null;
        return mgr.sampleSurfaceInside(level, d, attempts);
    }
}
