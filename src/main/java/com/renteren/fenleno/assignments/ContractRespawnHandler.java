/*
 * Holds contract-failure feedback until the player respawns. markForCleanup or markAllForCleanup
 * records a reason for each player in a concurrent map, and the respawn handler removes that
 * entry, clears the player's waypoint and sends the styled message. Since the entry is removed on
 * the first respawn, each mark gives feedback once. Marking the same player again before that
 * replaces the earlier reason.
 */
package com.renteren.fenleno.assignments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** On respawn, clear waypoint + send failure feedback for contracts. */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractRespawnHandler {
    
    // Track players who need cleanup on respawn
    private static final Map<UUID, String> pendingCleanup = new ConcurrentHashMap<>();
    
    /** Mark a player for cleanup on respawn. */
    public static void markForCleanup(UUID playerId, String failureReason) {
        if (playerId == null) return;
        
        // A null reason is stored as the default text, so a null from the map in the respawn
        // handler only ever means the player was not marked.
        pendingCleanup.put(playerId, failureReason != null ? failureReason : "Contract failed");
    }
    
    /** Mark all participants for cleanup. */
    public static void markAllForCleanup(ActiveContractInstance instance, String failureReason) {
        if (instance == null) return;
        
        // This uses all participants of the instance, not just the party members.
        for (UUID participantId : instance.getAllParticipantIds()) {
            markForCleanup(participantId, failureReason);
        }
    }
    
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        
        UUID playerId = player.m_20148_();
        // remove both reads and clears the mark, so a later respawn without a new mark sends
        // nothing.
        String failureReason = pendingCleanup.remove(playerId);
        
        if (failureReason == null) return;
        
        // Clear waypoint
        ContractWaypointHandler.clearWaypoint(player);
        
        // Send failure feedback
        Component message = Component.m_237113_("Contract Failed: " + failureReason)
            .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true));
        player.m_213846_(message);
    }
}
