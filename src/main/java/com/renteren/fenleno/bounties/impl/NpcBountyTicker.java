package com.renteren.fenleno.bounties.impl;

import com.renteren.fenleno.core.BountyManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bounties–NPC lifecycle integration for the FenleNo mod.
 *
 * Hooks into the server's level-tick loop and ticks the {@link BountyManager}
 * of each server level.
 *
 * Current responsibilities:
 * - Ticks only on server levels, at the end of each level tick.
 * - Passes the server tick count to the BountyManager.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NpcBountyTicker {
    private NpcBountyTicker() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        // Without this check the manager would tick twice per level tick, once at START and once
        // at END.
        if (e.phase != TickEvent.Phase.END) return;

        if (!(e.level instanceof ServerLevel lvl)) return;
        if (lvl.m_5776_()) return; // safety

        // Each ServerLevel ticks its own BountyManager. With several levels loaded, each gets one
        // call per tick.
        BountyManager.get(lvl).tick(lvl, lvl.m_7654_().m_129921_());
    }
}
