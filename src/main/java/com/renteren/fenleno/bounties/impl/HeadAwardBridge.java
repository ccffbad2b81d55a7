package com.renteren.fenleno.bounties.impl;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Bounties–Heads bridge for the FenleNo mod.
 *
 * Invoked when a head is awarded for a kill; confirms the hook to the killer
 * and tags the head with bounty metadata.
 *
 * Current responsibilities:
 * - Sends a chat message to the killer confirming the hook was received.
 * - Writes bounty metadata into the ItemStack NBT (targetName, targetId, awardedAt).
 * - Supports both online and offline (null) victims.
 */
public final class HeadAwardBridge {

    /**
     * victim may be null for an offline target. Then the message says "offline victim", targetName
     * is empty, and targetId holds the killer's id instead.
     */
    public static void onHeadAwarded(ServerPlayer killer, ServerPlayer victim, ItemStack head) {
        // Confirm the hook was called
        killer.m_5661_(Component.m_237113_("\u00a7a[Bounties] Hook received for "
                + (victim != null ? victim.m_36316_().getName() : "offline victim")
                + " \u2192 tagged head."), false);

        // NBT enrichment
        var tag = head.m_41784_();
        var bounty = tag.m_128469_("Bounty");
        bounty.m_128359_("targetName", victim != null ? victim.m_36316_().getName() : "");
        bounty.m_128362_("targetId", victim != null ? victim.m_20148_() : killer.m_20148_());
        // awardedAt uses the same server clock value that the kill listeners pass to
        // BountyManager.
        bounty.m_128356_("awardedAt", killer.f_8924_.m_129921_());
        tag.m_128365_("Bounty", bounty);
    }
    private HeadAwardBridge() {}
}
