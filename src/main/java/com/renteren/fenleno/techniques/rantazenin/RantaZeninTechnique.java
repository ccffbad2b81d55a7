/*
 * Registers Ranta Zenin with the technique framework as five slots: basic attacks 0–2 with
 * translated labels, Paralyzing Gaze on 3 and Frame Collapse on 4. Both custom slots forward to
 * RantaZeninState. The gaze reports no cost or cooldown here, because the state class drains CE
 * per tick and applies its own cooldowns, while Frame Collapse uses a flat 150 cost and a 300-tick
 * cooldown from this class.
 */
package com.renteren.fenleno.techniques.rantazenin;

import com.renteren.fenleno.techniques.core.CustomTechnique;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public class RantaZeninTechnique implements CustomTechnique {

    /**
     * RantaZeninEventHandler compares this against the registered technique's id to decide whether
     * the gaze tick runs.
     */
    public static final double TECHNIQUE_ID = 2001;

    public static final int PARALYZING_GAZE_SLOT = 3;
    public static final int FRAME_COLLAPSE_SLOT  = 4;

    public static final int FRAME_COLLAPSE_COOLDOWN = 300;

    public static final double FRAME_COLLAPSE_COST = 150;

    @Override
    public double getTechniqueId() { return TECHNIQUE_ID; }

    @Override
    public String getTechniqueName() { return "Ranta Zenin"; }

    @Override public int getMinSlot() { return 0; }
    @Override public int getMaxSlot() { return 4; }

    @Override
    public String getSlotDisplayName(int slot) {
        return switch (slot) {
            case 0 -> Component.m_237115_("jujutsu.technique.attack1").getString();
            case 1 -> Component.m_237115_("jujutsu.technique.attack2").getString();
            case 2 -> Component.m_237115_("jujutsu.technique.attack3").getString();
            case PARALYZING_GAZE_SLOT -> "Paralyzing Gaze";
            case FRAME_COLLAPSE_SLOT  -> "Frame Collapse";
            default -> "Unknown";
        };
    }

    @Override
    public double getSlotCost(int slot) {
        return switch (slot) {
            // Zero because the gaze pays 3.75 CE per tick inside RantaZeninState.tickGaze instead
            // of an upfront cost.
            case PARALYZING_GAZE_SLOT -> 0.0;
            case FRAME_COLLAPSE_SLOT  -> FRAME_COLLAPSE_COST;
            default -> 0;
        };
    }

    @Override public boolean isBasicAttack(int slot)     { return slot >= 0 && slot <= 2; }
    @Override public boolean isCustomAbility(int slot)   { return slot == PARALYZING_GAZE_SLOT || slot == FRAME_COLLAPSE_SLOT; }

    @Override
    public int getCooldownTicks(int slot) {
        return switch (slot) {
            // Gaze cooldown is applied by RantaZeninState itself (on stop or whiff)
            case PARALYZING_GAZE_SLOT -> 0;
            case FRAME_COLLAPSE_SLOT  -> FRAME_COLLAPSE_COOLDOWN;
            default -> 0;
        };
    }

    @Override
    public boolean executeAbility(int slot, ServerLevel world, Player player) {
        return switch (slot) {
            // A press on slot 3 toggles, so it returns false when it ends an active gaze; slot 4
            // returns true for any server player.
            case PARALYZING_GAZE_SLOT -> RantaZeninState.toggleParalyzingGaze(world, player);
            case FRAME_COLLAPSE_SLOT  -> RantaZeninState.executeFrameCollapse(world, player);
            default -> false;
        };
    }
}
