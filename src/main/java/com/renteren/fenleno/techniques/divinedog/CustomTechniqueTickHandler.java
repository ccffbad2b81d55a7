/*
 * Watches every online player each server tick and, when a player whose reflected technique value
 * equals the Divine Dog id presses Z with slot 3, 4 or 5 selected, sends that slot's chat message
 * once per press under a 100-tick per-player cooldown. Key state arrives from outside through
 * setZKeyPressed, and a key release is what re-arms a player for the next press. Technique and
 * slot are read by reflection from another mod's player capability. All per-player state lives in
 * static concurrent maps keyed by UUID, and entries are never removed.
 */
package com.renteren.fenleno.techniques.divinedog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Server tick handler for the Divine Dog technique.
 * Runs the special abilities for slots 3-5 when the Z key is pressed, with a per-player cooldown.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CustomTechniqueTickHandler {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    // Track Z key state per player
    private static final Map<UUID, Boolean> zKeyPressed = new ConcurrentHashMap<>();
    
    // Track cooldowns
    private static final Map<UUID, Long> lastAbilityTime = new ConcurrentHashMap<>();
    /**
     * Written together with lastAbilityTime, and the cooldown check only applies when both entries
     * exist for the player.
     */
    private static final Map<UUID, Integer> cooldownDuration = new ConcurrentHashMap<>();
    
    // Track if ability was already handled for this key press
    private static final Map<UUID, Boolean> handledThisPress = new ConcurrentHashMap<>();
    
    /**
     * Compared with exact equality against the double read by reflection, so a value of 2000.0 is
     * required.
     */
    private static final double DIVINE_DOG_ID = 2000.0;
    private static int debugCounter = 0;
    
    /**
     * A release (pressed false) is the only place handledThisPress is cleared, so holding Z down
     * fires an ability at most once.
     */
    public static void setZKeyPressed(UUID playerId, boolean pressed) {
        LOGGER.info("[CustomTechHandler] setZKeyPressed: {} = {}", playerId, pressed);
        zKeyPressed.put(playerId, pressed);
        if (!pressed) {
            handledThisPress.put(playerId, false); // Reset for next press
        }
    }
    
    /**
     * An absent entry counts as not pressed, so players who never sent key state are ignored.
     */
    public static boolean isZKeyPressed(UUID playerId) {
        return Boolean.TRUE.equals(zKeyPressed.get(playerId));
    }
    
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filters to the END phase so each player is checked once per tick rather than once per
        // phase.
        if (event.phase != TickEvent.Phase.END)
            return;
        
        // Each ServerPlayer in the returned collection is checked independently, and one player's
        // exception is caught inside checkPlayer and does not stop the loop.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            checkPlayer(player);
        }
    }
    
    private static void checkPlayer(ServerPlayer player) {
        try {
            UUID playerId = player.m_20148_();
            boolean pressZ = isZKeyPressed(playerId);
            
            double techniqueId = getPlayerTechniqueId(player);
            int slot = getPlayerSelectedSlot(player);
            
            if (debugCounter % 20 == 0) {
            }
            
            // Lookup failures yield 0, which never matches the Divine Dog id, so those players are
            // skipped.
            if (techniqueId != DIVINE_DOG_ID) {
                return;
            }
            
            // For special ability slots (3-5), clear JC's PRESS_Z and skill flags
            if (slot >= 3 && slot <= 5) {
                player.getPersistentData().m_128471_("PRESS_Z");
                player.getPersistentData().m_128471_("skill");
                player.getPersistentData().m_128473_("PRESS_Z");
                player.getPersistentData().m_128473_("skill");
            }
            
            // Only process on Z key press
            if (!pressZ) {
                return;
            }
            
            // Only handle once per press
            if (Boolean.TRUE.equals(handledThisPress.get(playerId))) {
                return;
            }
            
            LOGGER.info("[CustomTechHandler] Divine Dog Z pressed, slot: {}", slot);
            
            // Handle basic attack slots - let JC handle them
            if (slot < 3 || slot > 5) {
                // Returns before handledThisPress is set, so this line is logged every tick while
                // Z is held on a basic slot.
                LOGGER.info("[CustomTechHandler] Slot {} is basic attack, letting JC handle it", slot);
                return;
            }
            
            ServerLevel level = player.m_284548_();
            // The cooldown compares this value with the stored start time, and the stored length
            // of 100 is in the same units.
            long currentTime = level.m_46467_();
            
            // Check cooldown
            Long lastUse = lastAbilityTime.get(playerId);
            Integer lastCooldown = cooldownDuration.get(playerId);
            
            // On a first use, with neither map entry present, the check is skipped and the ability
            // runs immediately.
            if (lastUse != null && lastCooldown != null) {
                long elapsed = currentTime - lastUse;
                if (elapsed < lastCooldown) {
                    // Integer division truncates: last use 1000, now 1040, elapsed 40, so
                    // (100-40)/20 logs 3.
                    LOGGER.info("[CustomTechHandler] On cooldown: {}s remaining", 
                        (lastCooldown - elapsed) / 20);
                    // Marks the press as consumed so a held key does not re-log the cooldown every
                    // tick.
                    handledThisPress.put(playerId, true);
                    return;
                }
            }
            
            // Execute ability
            LOGGER.info("[CustomTechHandler] EXECUTING slot {}", slot);
            boolean success = executeAbility(player, level, slot);
            
            // The cooldown starts only on success, so a false result leaves the previous timing
            // unchanged.
            if (success) {
                lastAbilityTime.put(playerId, currentTime);
                cooldownDuration.put(playerId, 100); // 5 sec cooldown in ticks
                LOGGER.info("[CustomTechHandler] Ability executed successfully!");
            }
            
            // Set whether or not the ability succeeded, so only a key release can re-arm the
            // player.
            handledThisPress.put(playerId, true);
            
        } catch (Exception e) {
            LOGGER.error("[CustomTechHandler] Error: ", e);
        }
    }
    
    /**
     * Reached only with slot 3, 4 or 5, because checkPlayer returns earlier for any other slot.
     */
    private static boolean executeAbility(ServerPlayer player, ServerLevel level, int slot) {
        switch (slot) {
            case 3:
                LOGGER.info("[CustomTechHandler] Pounce!");
                player.m_213846_(Component.m_237113_("§6Divine Dog: Pounce!"));
                return true;
            case 4:
                LOGGER.info("[CustomTechHandler] Totality!");
                player.m_213846_(Component.m_237113_("§5Divine Dog: Totality!"));
                return true;
            case 5:
                LOGGER.info("[CustomTechHandler] Howl!");
                player.m_213846_(Component.m_237113_("§bDivine Dog: Howl!"));
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Each call repeats the class and field lookups, and any reflective failure (missing class,
     * field, or wrong type) is swallowed and returns 0.
     */
    private static double getPlayerTechniqueId(Player player) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Object capability = capField.get(null);
            
            LazyOptional<?> lazyOptional = player.getCapability((Capability<?>) capability);
            Object playerVars = lazyOptional.orElse(null);
            
            // A player without the capability also yields 0.
            if (playerVars == null) return 0;
            
            Field techField = playerVars.getClass().getDeclaredField("PlayerCurseTechnique");
            techField.setAccessible(true);
            return techField.getDouble(playerVars);
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Shares the lookup pattern of getPlayerTechniqueId, and failure or a missing capability
     * yields 0, which checkPlayer treats as a basic-attack slot.
     */
    private static int getPlayerSelectedSlot(Player player) {
        try {
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            Object capability = capField.get(null);
            
            LazyOptional<?> lazyOptional = player.getCapability((Capability<?>) capability);
            Object playerVars = lazyOptional.orElse(null);
            
            if (playerVars == null) return 0;
            
            Field slotField = playerVars.getClass().getDeclaredField("PlayerSelectCurseTechnique");
            slotField.setAccessible(true);
            // The stored double is truncated toward zero, so 4.9 becomes slot 4.
            return (int) slotField.getDouble(playerVars);
        } catch (Exception e) {
            return 0;
        }
    }
}
