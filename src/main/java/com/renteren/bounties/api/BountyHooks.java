package com.renteren.bounties.api;

import com.renteren.fenleno.core.BountyManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Bridge from kill events to bounty tracking.
 * Bounty progression is recorded by BountyManager.
 */
public final class BountyHooks {
    private BountyHooks() {}

    /** Records an elimination kill with the bounty manager. */
    public static void onElimination(ServerPlayer killer, ServerPlayer victim) {
        // This cast requires the victim to be in a ServerLevel. The timestamp, dimension and
        // position passed to the manager are all taken from the victim.
        ServerLevel lvl = (ServerLevel) victim.m_9236_();
        long now = lvl.m_7654_().m_129921_();
        ResourceKey<Level> dim = lvl.m_46472_();
        BlockPos pos = victim.m_20183_();
        BountyManager.get(lvl).onPlayerKill(lvl, killer, victim, now, dim, pos);
    }

    /** Overload for killer UUID when ServerPlayer instance may not be present. */
    public static void onElimination(ServerLevel lvl, UUID killerId, ServerPlayer victim) {
        ServerPlayer killer = lvl.m_7654_().m_6846_().m_11259_(killerId);
        // If the UUID lookup returns null, the kill is not recorded and no bounty credit is given.
        if (killer == null) return;
        long now = lvl.m_7654_().m_129921_();
        BountyManager.get(lvl).onPlayerKill(lvl, killer, victim, now, victim.m_9236_().m_46472_(), victim.m_20183_());
    }

    /** Called when a player dies from bleed out (counts as elimination kill if the last attacker is online). */
    public static void onBleedOut(ServerPlayer victim, @Nullable UUID lastAttackerUuid) {
        // With no last attacker there is nobody to credit, so the bleed-out is not recorded as a
        // kill.
        if (lastAttackerUuid == null) return;
        ServerLevel lvl = (ServerLevel) victim.m_9236_();
        ServerPlayer killer = lvl.m_7654_().m_6846_().m_11259_(lastAttackerUuid);
        // An attacker who cannot be resolved from the UUID gets no credit.
        if (killer == null) return;
        long now = lvl.m_7654_().m_129921_();
        BountyManager.get(lvl).onPlayerKill(lvl, killer, victim, now, victim.m_9236_().m_46472_(), victim.m_20183_());
    }

    /** Head awards do not grant bounty credit. */
    public static void onHeadAwarded(ServerPlayer killer, @Nullable ServerPlayer victim, ItemStack head) {
    }
}
