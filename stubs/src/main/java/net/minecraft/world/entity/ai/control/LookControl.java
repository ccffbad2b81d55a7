// Stand-in for Minecraft (where a mob looks): only the members the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    /** setLookAt: turns the mob's head and body towards the entity at once. */
    public void m_24960_(Entity e, float maxYaw, float maxPitch) {
        double dx = e.m_20185_() - mob.m_20185_(), dz = e.m_20189_() - mob.m_20189_();
        if (dx == 0 && dz == 0) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        mob.m_146922_(yaw); mob.m_5616_(yaw); mob.m_5618_(yaw);
    }
}
