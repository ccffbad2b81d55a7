package com.renteren.fenleno.assignments;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles mob retargeting for assignments.
 * 
 * This ensures that mobs summoned for assignments continue to actively
 * target and attack assignment participants.
 * 
 * The handler periodically checks all active assignments and retargets mobs
 * to ensure they're always focused on the correct players.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentMobRetargetHandler {
    
    /**
     * One shared counter drives every assignment in every level, so a retarget pass covers them
     * all at once, every RETARGET_INTERVAL ticks.
     */
    private static int tickCounter = 0;
    private static final int RETARGET_INTERVAL = 40; // Check every 2 seconds (40 ticks)
    
    /**
     * Periodically retarget all assignment mobs to ensure they're actively fighting.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases. Without this check the counter would
        // advance twice per tick and the 40-tick interval would shrink to 20 ticks.
        if (event.phase != TickEvent.Phase.END) return;
        
        MinecraftServer server = event.getServer();
        if (server == null) return;
        
        tickCounter++;
        // The counter runs 1..40, so a pass happens on every 40th END tick. It resets before any
        // assignment work, so the next pass is 40 ticks later however the work goes.
        if (tickCounter < RETARGET_INTERVAL) return;
        tickCounter = 0;
        
        // Get assignment manager
        AssignmentManager assignmentManager = AssignmentManager.get(server);
        if (assignmentManager == null) return;
        
        // Process each active assignment
        for (AssignmentInstance instance : assignmentManager.getActiveAssignments()) {
            retargetMobsForAssignment(server, instance);
        }
    }
    
    /**
     * Retarget all mobs for a specific assignment to ensure they're focused on players.
     */
    private static void retargetMobsForAssignment(MinecraftServer server, AssignmentInstance instance) {
        // Get the arena level
        ServerLevel level = server.m_129880_(instance.getArenaLevel());
        if (level == null) return;
        
        // Get all participant UUIDs
        Set<UUID> participants = instance.getParticipants();
        if (participants.isEmpty()) return;
        
        // Find the participant closest to the arena center
        ServerPlayer closestTarget = null;
        // This center-nearest participant is the fallback target for a mob when the per-mob lookup
        // returns null.
        double closestDistSq = Double.MAX_VALUE;
        
        for (UUID participantId : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            // A participant counts only if it resolves to an online ServerPlayer, passes m_6084_
            // and is in the arena level. Others are skipped but stay in the participant set.
            if (player != null && player.m_6084_() && player.m_9236_() == level) {
                double distSq = player.m_20183_().m_123331_(instance.getCenter());
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closestTarget = player;
                }
            }
        }
        
        // When no participant qualifies, every mob keeps whatever target it already has.
        if (closestTarget == null) return; // No valid targets
        
        // Re-target all assignment mobs
        for (UUID mobId : instance.getMobIds()) {
            Entity entity = level.m_8791_(mobId);
            // Ids that do not resolve in this level, or do not resolve to a Mob, are skipped. The
            // id list is not pruned here.
            if (!(entity instanceof Mob mob)) continue;
            if (!mob.m_6084_()) continue;
            
            // Find the closest participant to this specific mob
            ServerPlayer targetForThisMob = findClosestParticipant(server, level, mob, participants);
            if (targetForThisMob == null) {
                targetForThisMob = closestTarget; // Fallback to general target
            }
            
            // Only retarget if:
            // 1. Mob has no target, OR
            // 2. Mob's target is dead, OR
            // 3. Mob's target is not a participant
            LivingEntity currentTarget = mob.m_5448_();
            // A mob already on a participant that passes m_6084_ keeps that target even if another
            // participant is closer. It switches only when its target is null, fails m_6084_, or
            // is not a participant ServerPlayer.
            if (currentTarget == null || !currentTarget.m_6084_() || !isValidTarget(currentTarget, participants)) {
                applyTargeting(mob, targetForThisMob);
            }
        }
    }
    
    /**
     * Find the closest assignment participant to a mob.
     */
    private static ServerPlayer findClosestParticipant(MinecraftServer server, ServerLevel level, Mob mob, Set<UUID> participants) {
        ServerPlayer closest = null;
        double closestDistSq = Double.MAX_VALUE;
        
        for (UUID participantId : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            if (player != null && player.m_6084_() && player.m_9236_() == level) {
                // Squared distances are compared. On a tie the participant met first in the set's
                // iteration order wins.
                double distSq = mob.m_20280_(player);
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closest = player;
                }
            }
        }
        
        return closest;
    }
    
    /**
     * Check if a target entity is a valid assignment participant.
     */
    private static boolean isValidTarget(LivingEntity target, Set<UUID> participants) {
        if (target == null) return false;
        
        // Only ServerPlayer targets whose UUID is in the participant set are valid. Any other
        // entity type is always invalid.
        if (target instanceof ServerPlayer player) {
            return participants.contains(player.m_20148_());
        }
        
        return false;
    }
    
    /**
     * Apply proper targeting to a mob for an assignment.
     */
    private static void applyTargeting(Mob mob, ServerPlayer target) {
        // Set target
        mob.m_6710_(target);
        mob.m_6703_(target);
        
        // Keep neutral mobs angry at the target
        if (mob instanceof NeutralMob neutralMob) {
            neutralMob.m_7870_(Integer.MAX_VALUE);
            neutralMob.m_6925_(target.m_20148_());
        }
        
        // Redirect navigation that is still in progress
        if (mob.m_21573_() != null && !mob.m_21573_().m_26572_()) {
            mob.m_21573_().m_5624_(target, 1.2);
        }
        
        // Make them look at their target
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
    }
}
