package com.renteren.fenleno.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * ClientNightEnforcer
 *
 * Purpose
 * - Overrides the visual day/night cycle on the client. Keeps the world locked to night
 *   (mode 1) or day (mode 2) as set by the server; mode 0 leaves the time alone.
 * - Applies the time at client tick start/end, render tick start and after sky/weather
 *   rendering so other changes to the time are overwritten.
 *
 * Usage
 * - Self-registers via @Mod.EventBusSubscriber (client).
 * - Call applyRemoteFlag(boolean) or applyRemoteMode(byte) when the server syncs the mode.
 * - The mode is reset when the player logs out.
 */
@Mod.EventBusSubscriber(modid = "fenleno", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientNightEnforcer {

    // 0=none, 1=enforce night, 2=enforce day
    private static byte mode = 0;

    private ClientNightEnforcer() {}

    // === CD sync API ===
    /** true enforces night, false disables enforcement. */
    public static void applyRemoteFlag(boolean active) {
        // The flag can only select night or none; day needs applyRemoteMode.
        mode = active ? (byte)1 : (byte)0;
    }

    // === Combat lock API ===
    /** 0=none, 1=night, 2=day. */
    public static void applyRemoteMode(byte newMode) {
        // Any value outside 0..2 turns enforcement off.
        if (newMode < 0 || newMode > 2) newMode = 0; // sanitize
        mode = newMode;
    }

    /** Read-only view for overlays/UI. */
    public static byte getMode() { return mode; }

    // === Night target windows ===
    // Base anchors + window lengths.
    private static final long NIGHT_TIME_BASE = 18000L; // night
    private static final long NIGHT_WINDOW    =  6000L; // 18000 → 24000
    private static final long DAY_TIME_BASE   =  1000L; // morning
    private static final long DAY_WINDOW      =  6000L; // 1000 → 7000

    // Advances one step every 4 game ticks within the target window, wrapping back to the base.
    private static long windowedTime(ClientLevel level, long base, long window) {
        long gameTime = level.m_46467_();
        // Time advances one step per 4 game ticks, so one pass through a 6000 window takes 24000
        // game ticks and never reaches base + window. Game time 100000 gives 25000 % 6000 = 1000,
        // so night time 19000.
        long offset = (gameTime / 4L) % window;
        return base + offset;
    }

    // === Enforcement hook ===
    private static void enforceTime() {
        // Mode 0 leaves the time alone.
        if (mode == 0) return;

        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        if (mode == 1) {
            level.m_104746_(windowedTime(level, NIGHT_TIME_BASE, NIGHT_WINDOW));
        } else if (mode == 2) {
            level.m_104746_(windowedTime(level, DAY_TIME_BASE, DAY_WINDOW));
        }
    }

    // === Event hooks ===
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTickStart(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        enforceTime();
    }

    /**
     * Highest priority at tick start and lowest at tick end, so the locked time is written both
     * before and after other handlers of the client tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClientTickEnd(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        enforceTime();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderTickStart(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        enforceTime();
    }

    /**
     * The time is set again right after sky and weather render, so both draw with the locked time
     * even if something changed it during the frame.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLevelStage(RenderLevelStageEvent e) {
        // Early stages for sky
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            enforceTime();
        }
        // Late stages for weather
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            enforceTime();
        }
    }

    /**
     * Clearing the mode on logout keeps a night or day lock from carrying into the next world.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Reset on world exit
        mode = 0;
    }
}
