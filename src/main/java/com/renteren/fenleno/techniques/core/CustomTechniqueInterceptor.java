package com.renteren.fenleno.techniques.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Interceptor principal para técnicas personalizadas.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class CustomTechniqueInterceptor {
    
    // ========================================================================
    // WORLD TICK HANDLER
    // ========================================================================
    
    /**
     * Llamado al final de cada tick del mundo.
     * Actualmente no realiza ninguna acción.
     */
    @SubscribeEvent
    public static void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Past these guards nothing runs. The handler only filters down to the server END phase.
        if (!(event.level instanceof ServerLevel world)) return;
    }
    
    // ========================================================================
    // PLAYER TICK - mantiene el slot y el nombre de la habilidad seleccionada
    // ========================================================================
    
    /**
     * Llamado al inicio de cada tick del jugador (servidor).
     * Corrige el slot seleccionado y el nombre visible si no son válidos.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onServerPlayerTick(TickEvent.PlayerTickEvent event) {
        // START phase with HIGH priority lets the slot be repaired before normal-priority handlers
        // of the same tick read it.
        if (event.phase != TickEvent.Phase.START) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        
        if (!CustomTechniqueHelper.isJCAvailable()) return;
        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null) return;
        
        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
        CustomTechnique technique = CustomTechniqueRegistry.getById(techniqueId);
        if (technique == null) return;
        
        // Verificar que el slot seleccionado sea válido para la técnica actual
        double currentSlot = CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);
        // The comparison is done on the raw double. A fractional slot such as 2.5 inside the range
        // passes and is later truncated to 2.
        if (currentSlot < technique.getMinSlot() || currentSlot > technique.getMaxSlot()) {
            // Slot inválido, resetear al slot básico
            CustomTechniqueHelper.setAbility(playerVars, technique, technique.getMinSlot(), player);
        }
        
        // Best-effort: ensure the visible name matches the selected slot (including custom overrides)
        String displayName = CustomTechniqueHelper.getPlayerSelectCurseTechniqueName(playerVars);
        // An empty name and "-----" are handled the same as a missing one.
        if (displayName == null || displayName.isEmpty() || displayName.equals("-----")) {
            // currentSlot is the value read before any reset above. An out-of-range value fails
            // the check below, so no second setAbility call happens.
            int slot = (int) currentSlot;
            if (slot >= technique.getMinSlot() && slot <= technique.getMaxSlot()) {
                CustomTechniqueHelper.setAbility(playerVars, technique, slot, player);
            }
        }
    }
}
