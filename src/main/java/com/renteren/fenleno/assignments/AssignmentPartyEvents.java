/*
 * Takes a player out of their assignment party when they log out. The Forge event bus calls the
 * static handler, which resolves the server and the player's UUID and then asks the shared party
 * manager to remove them.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles party-related events (player disconnect, etc.).
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentPartyEvents {

    /**
     * When a player logs out, remove them from their party.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a ServerPlayer can be in a party, so any other entity type is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        AssignmentPartyManager manager = AssignmentPartyManager.get(server);

        AssignmentParty party = manager.getPartyForPlayer(playerId);
        if (party != null) {
            // Passing false reports this as leaving, not a kick. If the player was the host,
            // removeMember disbands the party.
            manager.removeMember(server, party, playerId, false);
        }
    }
}
