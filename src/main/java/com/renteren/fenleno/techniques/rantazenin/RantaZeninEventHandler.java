/*
 * Drives the per-tick upkeep of an active Paralyzing Gaze on the server. On each player tick it
 * keeps only server players whose registered technique id matches Ranta Zenin. It then ends the
 * gaze if the selected technique slot is no longer 3, or otherwise lets RantaZeninState.tickGaze
 * drain CE and refresh the effects.
 */
package com.renteren.fenleno.techniques.rantazenin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RantaZeninEventHandler {

    /**
     * Ticks an active Paralyzing Gaze every player tick.
     * RantaZeninState.tickGaze() is called here so the drain is server-authoritative.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the START phase passes, so the gaze logic runs once per player tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.START) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!(player.m_9236_() instanceof ServerLevel world)) return;

        CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
        if (technique == null || technique.getTechniqueId() != RantaZeninTechnique.TECHNIQUE_ID) return;

        if (RantaZeninState.isGazeActive(player)) {
            // If player switched away from slot 3, stop the gaze
            Object vars = CustomTechniqueHelper.getPlayerVars(player);
            if (vars != null) {
                // The selected slot is read as a number and truncated to int before it is compared
                // with slot 3; when vars is null this check is skipped and the gaze keeps ticking.
                int currentSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(vars);
                if (currentSlot != RantaZeninTechnique.PARALYZING_GAZE_SLOT) {
                    RantaZeninState.stopGaze(player, RantaZeninState.StopReason.MANUAL);
                    return;
                }
            }
            RantaZeninState.tickGaze(world, player);
        }
    }
}
