package com.renteren.fenleno.assignments;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Assignment mobs never target, attack or damage other assignment mobs.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AssignmentMobRulesEvents {

    /**
     * Membership is decided solely by this entity tag. A non-Mob carrying the tag is never treated
     * as an assignment mob.
     */
    private static final String TAG = "assignment_mob";

    private static boolean isAssignmentMob(LivingEntity e) {
        return e instanceof Mob && e.m_19880_().contains(TAG);
    }

    /**
     * Prevent assignment mobs from selecting other assignment mobs as targets.
     * This catches goal-based targeting and prevents retaliation between mobs.
     */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        // Levels where m_5776_ is true are ignored, so these rules run only where that check is
        // false.
        if (attacker.m_9236_().m_5776_()) return;
        if (!isAssignmentMob(attacker)) return;

        LivingEntity target = event.getNewTarget();
        if (target == null) return;

        // If the target is also an assignment mob, cancel the targeting
        if (isAssignmentMob(target)) {
            // Both the event's new target and the mob's stored target are cleared, so the mob is
            // left with no target.
            event.setNewTarget(null);
            if (attacker instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }

    /**
     * Cancel attacks from assignment mobs against other assignment mobs.
     * This prevents accidental damage and retaliation loops.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        EntitySourceUtil src = EntitySourceUtil.from(event);
        LivingEntity attacker = src.attacker;
        if (attacker == null) return;

        if (!isAssignmentMob(attacker)) return;

        // If attacker is assignment mob and target is NOT an assignment mob (player) — allow as-is
        if (isAssignmentMob(target)) {
            // Prevent assignment mob <-> assignment mob damage/combat
            event.setCanceled(true);
            if (attacker instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }

    /**
     * Cancel damage from assignment mobs to other assignment mobs.
     * This is a secondary safety net.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().m_5776_()) return;

        if (!isAssignmentMob(target)) return;

        // Who dealt the damage?
        if (event.getSource().m_7639_() instanceof LivingEntity src && isAssignmentMob(src)) {
            event.setCanceled(true);
            if (src instanceof Mob mob) {
                mob.m_6710_(null);
            }
            return;
        }

        // Direct damage dealer
        if (event.getSource().m_7640_() instanceof LivingEntity direct && isAssignmentMob(direct)) {
            event.setCanceled(true);
            if (direct instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }

    // Extracts the living attacker from an attack event's damage source
    private static class EntitySourceUtil {
        final LivingEntity attacker;
        private EntitySourceUtil(LivingEntity attacker) { this.attacker = attacker; }

        static EntitySourceUtil from(LivingAttackEvent event) {
            // A null source, or a non-living m_7639_ entity, yields a null attacker, and onAttack
            // then returns early.
            if (event.getSource() == null) return new EntitySourceUtil(null);
            if (event.getSource().m_7639_() instanceof LivingEntity le) return new EntitySourceUtil(le);
            return new EntitySourceUtil(null);
        }
    }
}
