// Stand-in for Minecraft (mob navigation: a straight walk to a point or an entity): only the members the mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    private final Mob mob;
    private Entity targetEntity;
    private double tx, ty, tz, speed;
    private boolean moving;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean m_26519_(double x, double y, double z, double speed) {
        targetEntity = null; tx = x; ty = y; tz = z; this.speed = speed; moving = true; return true;
    }
    public boolean m_5624_(Entity e, double speed) {
        if (e == null) return false;
        targetEntity = e; this.speed = speed; moving = true; return true;
    }
    /** isDone */
    public boolean m_26572_() { return !moving; }
    public void m_26573_() { moving = false; targetEntity = null; }

    /** tick: one step (0.25 blocks times speed) towards the goal; done when within one block. */
    public void m_7638_() {
        if (!moving) return;
        if (targetEntity != null) {
            if (!targetEntity.m_6084_()) { m_26573_(); return; }
            tx = targetEntity.m_20185_(); ty = targetEntity.m_20186_(); tz = targetEntity.m_20189_();
        }
        double dx = tx - mob.m_20185_(), dy = ty - mob.m_20186_(), dz = tz - mob.m_20189_();
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1.0) { if (targetEntity == null) moving = false; return; }
        double step = Math.min(d, 0.25 * speed);
        mob.m_6034_(mob.m_20185_() + dx / d * step, mob.m_20186_() + dy / d * step, mob.m_20189_() + dz / d * step);
    }
}
