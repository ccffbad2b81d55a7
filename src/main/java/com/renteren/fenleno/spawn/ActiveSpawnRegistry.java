package com.renteren.fenleno.spawn;

import com.renteren.fenleno.core.DistrictManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Tracks mobs spawned by district spawn rules, keyed by (districtId, ruleName).
 * UUIDs are removed when the correlated entity is missing/dead
 * or no longer inside the district with the same id.
 */
public final class ActiveSpawnRegistry {
    private ActiveSpawnRegistry() {}

    /**
     * Keyed by mob UUID alone, not by level. If a UUID does not resolve in the level passed to
     * prune, its entry is removed.
     */
    private static final Map<UUID, Rec> TRACKED = new HashMap<>();

    private static final class Rec {
        final String districtId;
        final String ruleName;
        Rec(String districtId, String ruleName) {
            this.districtId = districtId;
            this.ruleName = ruleName;
        }
    }

    /** Track a spawned mob for a given district (by id) and rule name. */
    public static void track(Mob mob, String districtId, String ruleName) {
        if (mob == null || districtId == null || ruleName == null) return;
        // Tracking the same mob again replaces its earlier record.
        TRACKED.put(mob.m_20148_(), new Rec(districtId, ruleName));
    }

    /** Purge dead, missing, or mismatched entries. */
    public static void prune(ServerLevel lvl) {
        // A mob that leaves its district is dropped for good, even if it walks back in later.
        TRACKED.entrySet().removeIf(e -> {
            Entity ent = lvl.m_8791_(e.getKey());
            if (ent == null || !ent.m_6084_()) return true;

            var mgr = DistrictManager.get(lvl);
            var d = mgr.findByPoint(ent.m_20185_(), ent.m_20189_());
            return d == null || !d.id.equals(e.getValue().districtId);
        });
    }

    /** Count currently-alive entries for (districtId, ruleName). */
    public static int aliveCount(ServerLevel lvl, String districtId, String ruleName) {
        int n = 0;
        for (var e : TRACKED.entrySet()) {
            var r = e.getValue();
            // Both the district id and the rule name must match. A null argument matches nothing,
            // so the count is 0.
            if (!r.districtId.equals(districtId) || !r.ruleName.equals(ruleName)) continue;
            Entity ent = lvl.m_8791_(e.getKey());
            if (ent != null && ent.m_6084_()) {
                var mgr = DistrictManager.get(lvl);
                var d = mgr.findByPoint(ent.m_20185_(), ent.m_20189_());
                // Position is checked again here, so the count is right between prunes; entries
                // are never removed here.
                if (d != null && d.id.equals(districtId)) n++;
            }
        }
        return n;
    }

    /** Count alive tracked mobs for a district. */
    public static int aliveCountDistrict(ServerLevel lvl, String districtId) {
        int n = 0;
        for (var e : TRACKED.entrySet()) {
            var r = e.getValue();
            if (!r.districtId.equals(districtId)) continue;
            Entity ent = lvl.m_8791_(e.getKey());
            if (ent != null && ent.m_6084_()) {
                var mgr = DistrictManager.get(lvl);
                var d = mgr.findByPoint(ent.m_20185_(), ent.m_20189_());
                if (d != null && d.id.equals(districtId)) n++;
            }
        }
        return n;
    }
}
