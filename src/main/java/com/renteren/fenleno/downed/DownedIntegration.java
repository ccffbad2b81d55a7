package com.renteren.fenleno.downed;

import com.renteren.bounties.api.BountyHooks;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Forwards downed-state outcomes to the Bounties hooks. */
public final class DownedIntegration {
    /**
     * Only static forwarders live here, so the class is never instantiated.
     */
    private DownedIntegration() {}

    /** Call when a player is eliminated by another player. */
    public static void finalizeKill(ServerPlayer killerPlayer, ServerPlayer victimPlayer) {
        BountyHooks.onElimination(killerPlayer, victimPlayer);
    }

    /** Call when a player is eliminated by a killer known only by UUID. */
    public static void finalizeKill(ServerLevel level, UUID killerUuid, ServerPlayer victimPlayer) {
        // Overload for a killer known only by UUID: the level is forwarded together with that
        // UUID.
        BountyHooks.onElimination(level, killerUuid, victimPlayer);
    }

    /** Call when a downed player bleeds out. */
    public static void handleBleedOut(ServerPlayer victimPlayer, UUID lastAttackerUuid) {
        // lastAttackerUuid is passed through as given; no null check happens here.
        BountyHooks.onBleedOut(victimPlayer, lastAttackerUuid);
    }
}
