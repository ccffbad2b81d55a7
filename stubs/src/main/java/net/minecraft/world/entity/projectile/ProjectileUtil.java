// Stand-in for Minecraft (hit tests for projectiles and rays): only the members the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ProjectileUtil {
    /** getEntityHitResult: the entity (in box, passing the filter) whose grown box the segment from-to enters first. */
    public static EntityHitResult m_37304_(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        Entity best = null;
        double bestT = Double.MAX_VALUE;
        for (Entity e : level.m_6249_(shooter, box, filter)) {
            double t = enter(e.m_20191_().m_82400_(0.3), from, to);
            if (t >= 0 && t < bestT) { bestT = t; best = e; }
        }
        if (best == null) return null;
        return new EntityHitResult(best, new Vec3(from.f_82479_ + (to.f_82479_ - from.f_82479_) * bestT,
                from.f_82480_ + (to.f_82480_ - from.f_82480_) * bestT, from.f_82481_ + (to.f_82481_ - from.f_82481_) * bestT));
    }

    /** Fraction (0..1) of the segment at which it enters the box (0 when it starts inside), -1 if it misses. */
    private static double enter(AABB b, Vec3 a, Vec3 c) {
        double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_};
        double[] p = {a.f_82479_, a.f_82480_, a.f_82481_}, d = {c.f_82479_ - p[0], c.f_82480_ - p[1], c.f_82481_ - p[2]};
        double t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) { if (p[i] < lo[i] || p[i] > hi[i]) return -1; continue; }
            double u = (lo[i] - p[i]) / d[i], v = (hi[i] - p[i]) / d[i];
            t0 = Math.max(t0, Math.min(u, v)); t1 = Math.min(t1, Math.max(u, v));
            if (t0 > t1) return -1;
        }
        return t0;
    }
}
