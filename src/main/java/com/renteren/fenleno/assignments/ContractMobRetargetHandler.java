/*
 * Every fortieth server tick, walks all active contract instances whose mobs have spawned and
 * steers each living spawned mob toward a participant. For each instance it finds the level of the
 * instance's dimension and gives every mob the nearest living participant in that level, with the
 * participant nearest the spawn point as a fallback. A mob is reassigned only when its target is
 * missing, dead or not a participant. The tick counter is a static field shared by every server in
 * the process.
 */
package com.renteren.fenleno.assignments;

import java.util.List;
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

@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractMobRetargetHandler {
    
    private static int tickCounter = 0;
    private static final int RETARGET_INTERVAL = 40; // Retarget every 2 seconds
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase advances the counter once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        MinecraftServer server = event.getServer();
        if (server == null) return;
        
        tickCounter++;
        if (tickCounter < RETARGET_INTERVAL) return;
        // Resetting to 0 after reaching 40 means the body runs on every fortieth tick.
        tickCounter = 0;
        
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        
        for (ActiveContractInstance instance : activeManager.getAllInstances()) {
            if (!instance.areMobsSpawned()) continue;
            
            retargetMobsForContract(server, instance);
        }
    }
    
    private static void retargetMobsForContract(MinecraftServer server, ActiveContractInstance instance) {
        ServerLevel level = server.m_129880_(instance.getDimension());
        if (level == null) return;
        
        // Get all participants
        List<UUID> participants = instance.getAllParticipantIds();
        if (participants.isEmpty()) return;
        
        // Find the alive participant closest to the spawn location
        ServerPlayer closestTarget = null;
        double closestDistSq = Double.MAX_VALUE;
        
        for (UUID participantId : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            // Only players who are online, alive and in the instance's level can be targets.
            if (player != null && player.m_6084_() && player.m_9236_() == level) {
                double distSq = player.m_20183_().m_123331_(instance.getSpawnLocation());
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closestTarget = player;
                }
            }
        }
        
        // With no qualifying participant, mobs keep whatever targets they have.
        if (closestTarget == null) return;
        
        // Retarget all spawned mobs still alive
        for (UUID mobId : instance.getSpawnedMobIds()) {
            Entity entity = level.m_8791_(mobId);
            if (entity instanceof Mob mob && mob.m_6084_()) {
                // Find the closest participant to this specific mob
                ServerPlayer targetForThisMob = findClosestParticipant(server, level, mob, participants);
                if (targetForThisMob == null) {
                    targetForThisMob = closestTarget;
                }
                
                // Only retarget if current target is missing, dead or not a participant
                if (mob.m_5448_() == null || !mob.m_5448_().m_6084_() || !isValidTarget(mob.m_5448_(), participants)) {
                    applyTargeting(mob, targetForThisMob);
                }
            }
        }
    }
    
    private static ServerPlayer findClosestParticipant(MinecraftServer server, ServerLevel level, Mob mob, List<UUID> participants) {
        ServerPlayer closest = null;
        double closestDistSq = Double.MAX_VALUE;
        
        for (UUID participantId : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            if (player != null && player.m_6084_() && player.m_9236_() == level) {
                // Use squared distance between player and mob
                double distSq = mob.m_20280_(player);
                if (distSq < closestDistSq) {
                    closestDistSq = distSq;
                    closest = player;
                }
            }
        }
        
        return closest;
    }
    
    private static boolean isValidTarget(LivingEntity target, List<UUID> participants) {
        if (target == null) return false;
        // Only a ServerPlayer on the participant list counts, so a mob fighting any other entity
        // is redirected.
        if (!(target instanceof ServerPlayer player)) return false;
        return participants.contains(player.m_20148_());
    }
    
    private static void applyTargeting(Mob mob, ServerPlayer target) {
        // Set the target
        mob.m_6710_(target);
        mob.m_6703_(target);
        
        // Force aggression
        if (mob instanceof NeutralMob neutralMob) {
            // Neutral mobs get the maximum anger time and the target's UUID as their anger target,
            // which keeps them hostile to that player.
            neutralMob.m_7870_(Integer.MAX_VALUE);
            neutralMob.m_6925_(target.m_20148_());
        }
        
        // Redirect an active path toward the target
        if (mob.m_21573_() != null && !mob.m_21573_().m_26572_()) {
            mob.m_21573_().m_5624_(target, 1.2D);
        }
        
        // Look at the target
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
    }
}
