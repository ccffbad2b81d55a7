/*
 * Keeps assignment companions fighting only their own assignment's mobs. Every 20 server ticks it
 * walks each active assignment from AssignmentManager. Each living companion is sent after the
 * closest living mission mob or, when none is left, toward the closest participant in the arena
 * who is more than 12 blocks away. Three entity events back this up: when a companion tagged
 * assignment_companion picks, attacks or hurts anything outside its assignment's mob list, its
 * target is cleared and the event is changed or canceled.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentCompanionHandler {

    /** Tick counter so companions are not retargeted every tick. */
    private static int tickCounter = 0;

    /** How often companions retarget or re-pathfind. */
    private static final int RETARGET_INTERVAL = 20;

    /** Squared distance from the closest participant beyond which companions follow them when no mission targets exist. */
    private static final double FOLLOW_DISTANCE_SQ = 12.0 * 12.0;


    // ------------------------------------------------------------------
    //  SERVER TICK HANDLER — ensure companions fight mission enemies
    // ------------------------------------------------------------------
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes each server tick add exactly one, so the interval
        // really is 20 ticks.
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        if (tickCounter < RETARGET_INTERVAL) return;
        // Resetting on reaching 20 runs the body below on every 20th tick; the counter is shared
        // across all assignments.
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        AssignmentManager manager = AssignmentManager.get(server);

        for (AssignmentInstance instance : manager.getActiveAssignments()) {
            tickCompanions(server, instance);
        }
    }

    /**
     * Forces the assignment's companions to aggro assignment mobs.
     */
    private static void tickCompanions(MinecraftServer server, AssignmentInstance inst) {
        // Companions are looked up only in the arena level, so one that has left that dimension is
        // not found and is left alone.
        ServerLevel arena = server.m_129880_(inst.getArenaLevel());
        if (arena == null) return;

        for (UUID companionId : inst.getCompanionIds()) {
            Entity raw = arena.m_8791_(companionId);
            // Only present, living Mob entities can be steered; anything else is skipped.
            if (!(raw instanceof Mob companion) || !companion.m_6084_()) continue;

            // Find closest mission enemy
            LivingEntity enemy = findClosestMissionEnemy(arena, companion, inst);
            // A mission enemy always takes priority over following, and the loop moves on to the
            // next companion.
            if (enemy != null) {
                applyTargeting(companion, enemy);
                continue;
            }

            // If no mission enemies exist, follow the closest participating player instead
            ServerPlayer p = findClosestParticipant(server, arena, companion, inst);
            // Only beyond 12 blocks (squared distance over 144) does the companion drop its target
            // and path toward the player at speed 1.15; closer companions keep their own
            // behaviour.
            if (p != null && companion.m_20280_(p) > FOLLOW_DISTANCE_SQ) {
                companion.m_6710_(null);
                if (companion.m_21573_() != null) {
                    companion.m_21573_().m_5624_(p, 1.15);
                }
                companion.m_21563_().m_24960_(p, 30f, 30f);
            }
        }
    }

    private static LivingEntity findClosestMissionEnemy(ServerLevel level,
                                                        Mob companion,
                                                        AssignmentInstance inst) {
        LivingEntity closest = null;
        double bestDist = Double.MAX_VALUE;

        // Only mobs registered on the instance count, and only those present and alive in the
        // arena level; returns null when none are.
        for (UUID id : inst.getMobIds()) {
            Entity raw = level.m_8791_(id);
            if (!(raw instanceof LivingEntity m) || !m.m_6084_()) continue;
            double d = companion.m_20280_(m);
            if (d < bestDist) {
                bestDist = d;
                closest = m;
            }
        }

        return closest;
    }

    private static ServerPlayer findClosestParticipant(MinecraftServer server,
                                                       ServerLevel arena,
                                                       Mob companion,
                                                       AssignmentInstance inst) {
        ServerPlayer closest = null;
        double bestDist = Double.MAX_VALUE;

        for (UUID pid : inst.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(pid);
            if (p == null || !p.m_6084_()) continue;
            // Players in another dimension are ignored, so companions follow only players inside
            // the arena level.
            if (p.m_9236_() != arena) continue;

            double d = companion.m_20280_(p);
            if (d < bestDist) {
                bestDist = d;
                closest = p;
            }
        }

        return closest;
    }

    private static void applyTargeting(Mob companion, LivingEntity target) {
        if (companion.m_5448_() != target) {
            companion.m_6710_(target);
        }
        // The target is also recorded as the companion's last attacker, on top of the direct
        // target set above.
        companion.m_6703_(target);

        // Neutral mobs get persistent anger at the target with the largest possible duration, so
        // it does not time out during the fight.
        if (companion instanceof NeutralMob nm) {
            nm.m_7870_(Integer.MAX_VALUE);
            nm.m_6925_(target.m_20148_());
        }

        if (companion.m_21573_() != null) {
            // Paths at speed 1.2, slightly faster than the 1.15 used for following players.
            companion.m_21573_().m_5624_(target, 1.2);
        }

        companion.m_21563_().m_24960_(target, 30f, 30f);
    }


    // ------------------------------------------------------------------
    //  EVENTS TO RESTRICT ATTACKS OUTSIDE THE ASSIGNMENT
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent e) {
        LivingEntity attacker = e.getEntity();
        if (attacker.m_9236_().m_5776_()) return;
        // Only entities carrying the assignment_companion tag are restricted; all other mobs keep
        // targeting freely.
        if (!attacker.m_19880_().contains("assignment_companion")) return;

        LivingEntity newTarget = e.getNewTarget();
        if (newTarget == null) return;

        AssignmentManager manager = AssignmentManager.get(attacker.m_20194_());
        AssignmentInstance inst = manager.getAssignmentForCompanion(attacker.m_20148_());
        // A tagged entity that is not a companion of any active assignment is left unrestricted.
        if (inst == null) return;

        // Any target outside the assignment's mob list, players included, is replaced with no
        // target.
        if (!inst.getMobIds().contains(newTarget.m_20148_())) {
            e.setNewTarget(null);
            if (attacker instanceof Mob mob) mob.m_6710_(null);
        }
    }

    /**
     * Cancels a companion's attack on anything that is not one of its assignment's mobs. The
     * attacker is the damage source's causing entity, so damage a companion causes indirectly is
     * checked the same way.
     */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        LivingEntity target = e.getEntity();
        if (target.m_9236_().m_5776_()) return;

        LivingEntity attacker = sourceAttacker(e);
        if (attacker == null) return;
        if (!attacker.m_19880_().contains("assignment_companion")) return;

        AssignmentManager manager = AssignmentManager.get(attacker.m_20194_());
        AssignmentInstance inst = manager.getAssignmentForCompanion(attacker.m_20148_());
        if (inst == null) return;

        if (!inst.getMobIds().contains(target.m_20148_())) {
            e.setCanceled(true);
            if (attacker instanceof Mob mob) mob.m_6710_(null);
        }
    }

    /**
     * Applies the same rule as onAttack to the hurt event, canceling damage a companion deals
     * outside its mob list.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity target = e.getEntity();
        if (target.m_9236_().m_5776_()) return;

        Entity raw = e.getSource().m_7639_();
        if (!(raw instanceof LivingEntity attacker)) return;
        if (!attacker.m_19880_().contains("assignment_companion")) return;

        AssignmentManager manager = AssignmentManager.get(attacker.m_20194_());
        AssignmentInstance inst = manager.getAssignmentForCompanion(attacker.m_20148_());
        if (inst == null) return;

        if (!inst.getMobIds().contains(target.m_20148_())) {
            e.setCanceled(true);
            if (attacker instanceof Mob mob) mob.m_6710_(null);
        }
    }

    /**
     * Returns null when the source or its causing entity is missing or not a living entity.
     */
    private static LivingEntity sourceAttacker(LivingAttackEvent e) {
        if (e.getSource() == null) return null;
        Entity src = e.getSource().m_7639_();
        return (src instanceof LivingEntity le) ? le : null;
    }
}
