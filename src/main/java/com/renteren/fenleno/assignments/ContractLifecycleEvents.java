package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Global listener for Contract Lifecycle events.
 * Monitors death of mobs and players to trigger contract completion or failure.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractLifecycleEvents {

    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        Entity dead = event.getEntity();
        // Beyond the server-side check, this also ensures the server lookup below applies.
        if (dead.m_9236_().m_5776_()) return; // Server side only

        MinecraftServer server = dead.m_9236_().m_7654_();
        if (server == null) return;

        // 1. Check Mob Death
        if (dead instanceof Mob) {
            ActiveContractManager activeManager = ActiveContractManager.get(server);
            
            // Find the active instance that spawned this mob
            UUID mobId = dead.m_20148_();
            
            // Only the first instance tracking this mob is updated, and the method returns right
            // after, so a death counts once.
            for (ActiveContractInstance instance : activeManager.getAllInstances()) {
                if (instance.areMobsSpawned() && instance.getSpawnedMobIds().contains(mobId)) {
                    instance.removeSpawnedMob(mobId);
                    // Drops and XP fire after this death event; the tag keeps ContractMobRulesEvents applying.
                    dead.m_20049_(ContractMobRulesEvents.KILLED_IN_CONTRACT_TAG);
                    // The instance's mob list changed, so the manager is marked for saving.
                    activeManager.m_77762_(); // Mark dirty
                    
                    // Completion fires only when the last tracked mob is removed.
                    if (instance.getSpawnedMobIds().isEmpty()) {
                        LOGGER.info("[Contracts] All mobs dead for contract {}, completing now.", instance.getContractId());
                        // Waypoints are cleared for online participants before completeContract
                        // runs.
                        clearWaypointForAll(server, instance);
                        
                        ContractTickHandler.completeContract(server, instance);
                    }
                    return; // Done
                }
            }
        }
        // 2. Check Player Death (Host or Participant DEATH)
        else if (dead instanceof ServerPlayer sp) {
            ActiveContractManager activeManager = ActiveContractManager.get(server);
            ActiveContractInstance instance = activeManager.getInstanceForPlayer(sp.m_20148_());
            
            if (instance == null) return; // Not an active contract participant

            // Death Logic:
            // 1. If HOST dies -> Contract FAILS immediately.
            // 2. If a GUEST dies and no other participant is online and alive -> Contract FAILS (Party Wipe).
            
            String failureReason = null;
            
            // A host death fails the contract whatever the other participants' state.
            if (sp.m_20148_().equals(instance.getHostPlayerId())) {
                failureReason = "The host was defeated!";
            } else {
                // Count remaining participants that are online and alive
                int aliveOnline = 0;
                
                for (UUID pid : instance.getAllParticipantIds()) {
                    // The dying player is excluded explicitly instead of relying on their alive
                    // state during the event.
                    if (pid.equals(sp.m_20148_())) continue; // The one dying
                    
                    // Offline participants count as gone, the same as dead ones.
                    ServerPlayer p = server.m_6846_().m_11259_(pid);
                    if (p != null && p.m_6084_()) {
                        aliveOnline++;
                    }
                }
                
                // If everyone else is dead/offline, we wipe.
                if (aliveOnline <= 0) {
                     failureReason = "Party wiped out!";
                }
            }
            
            if (failureReason != null) {
                // FIRST: Mark all players for cleanup so their waypoints are cleared on respawn
                ContractRespawnHandler.markAllForCleanup(instance, failureReason);
                
                for (UUID pid : instance.getAllParticipantIds()) {
                    if (pid.equals(sp.m_20148_())) continue; // Dying player is covered by the cleanup mark above
                    
                    ServerPlayer p = server.m_6846_().m_11259_(pid);
                    if (p != null && p.m_6084_()) {
                        // Only online, living participants other than the dying player get their
                        // waypoint cleared and the message here.
                        com.renteren.fenleno.assignments.ContractWaypointHandler.clearWaypoint(p);
                        p.m_213846_(Component.m_237113_("Contract Failed: " + failureReason)
                                .m_130938_(st -> st.m_178520_(0xFF5555).m_131136_(true)));
                    }
                }
                
                // Fail the contract
                ContractTickHandler.failContract(server, instance, failureReason);
            }
        }
    }

    /**
     * Skips offline participants. Unlike the failure path, dead but online players are included.
     */
    private static void clearWaypointForAll(MinecraftServer server, ActiveContractInstance instance) {
        for (UUID pid : instance.getAllParticipantIds()) {
            ServerPlayer p = server.m_6846_().m_11259_(pid);
            if (p != null) {
                com.renteren.fenleno.assignments.ContractWaypointHandler.clearWaypoint(p);
            }
        }
    }
}
