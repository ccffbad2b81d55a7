package com.renteren.fenleno.techniques.charlesbernard;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Charles Bernard technique.
 *
 * SLOT LAYOUT:
 *   0-2 = Basic attacks
 *   3 = Blood Counter – Defensive counterattack stance
 *   4 = Prediction Lock – Move target 5 blocks in facing direction
 *
 * BLOOD BAR:
 *   - Passive decay: loses 1 point every 1s if no attack performed for 10s
 *   - Full bar (10/10): must wait 12s without attacks before decay resumes
 *   - Consumed to 0 when Blood Counter ends or triggers
 *
 * BLOOD COUNTER:
 *   - Requires full blood bar
 *   - Enters 2s stun/defense stance
 *   - When hit: teleport behind attacker, backstab + 1 Counter Charge
 *   - 15s cooldown when the stance ends or triggers
 *
 * PREDICTION LOCK:
 *   - Requires 3 Counter Charges, consumed on activation
 *   - Targets best available entity, preferring entity aligned with player facing direction
 *   - Moves target 5 blocks in facing direction
 */
public class CharlesBernardTechnique implements CustomTechnique {
    /**
     * Must equal the literal returned by getTechniqueId.
     */
    public static final double TECHNIQUE_ID = 2003.0;
    public static final int BLOOD_COUNTER_SLOT = 3;   // Defensive counterattack
    public static final int PREDICTION_LOCK_SLOT = 4; // Targeted launch
    public static final int BLOOD_COUNTER_COOLDOWN = 300; // 15 seconds
    public static final double BLOOD_COUNTER_COST = 200.0;
    public static final int COUNTER_STANCE_DURATION = 40; // 2 seconds
    public static final int BLOOD_BAR_MAX = 10;
    public static final int BLOOD_DECAY_DELAY = 200; // 10 seconds without attack before decay starts
    public static final int BLOOD_DECAY_RATE = 20;    // 1 point per second
    public static final int PREDICTION_LOCK_COOLDOWN = 400; // 20 seconds
    public static final double PREDICTION_LOCK_COST = 250.0;
    public static final int PREDICTION_LOCK_RANGE = 20;
    public static final double PREDICTION_PUSH_DISTANCE = 5.0;
    public static final int COUNTER_CHARGES_REQUIRED = 3;

    @Override
    public double getTechniqueId() {
        return 2003.0;
    }

    @Override
    public String getTechniqueName() {
        return "Charles Bernard";
    }

    @Override
    public int getMinSlot() {
        return 0;
    }

    @Override
    public int getMaxSlot() {
        // Slots 0 through 4 are valid; any other slot shows "Unknown", costs 0 and does nothing.
        return PREDICTION_LOCK_SLOT;
    }

    @Override
    public String getSlotDisplayName(int slot) {
        return switch (slot) {
            case 0 -> Component.m_237115_("jujutsu.technique.attack1").getString();
            case 1 -> Component.m_237115_("jujutsu.technique.attack2").getString();
            case 2 -> Component.m_237115_("jujutsu.technique.attack3").getString();
            case BLOOD_COUNTER_SLOT -> "Blood Counter";
            case PREDICTION_LOCK_SLOT -> "Prediction Lock";
            default -> "Unknown";
        };
    }

    @Override
    public double getSlotCost(int slot) {
        return switch (slot) {
            case BLOOD_COUNTER_SLOT -> BLOOD_COUNTER_COST;
            case PREDICTION_LOCK_SLOT -> PREDICTION_LOCK_COST;
            // Basic attacks cost no curse power here.
            default -> 0;
        };
    }

    @Override
    public boolean isBasicAttack(int slot) {
        return slot >= 0 && slot <= 2;
    }

    @Override
    public boolean isCustomAbility(int slot) {
        return slot == BLOOD_COUNTER_SLOT || slot == PREDICTION_LOCK_SLOT;
    }

    @Override
    public int getCooldownTicks(int slot) {
        // Returns 0 because each ability applies the cooldown itself, and only when it succeeds,
        // so failed attempts don't start a cooldown.
        return 0; // Cooldowns are applied by the abilities themselves
    }

    @Override
    public boolean executeAbility(int slot, ServerLevel world, Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        // There is one shared custom cooldown. After Blood Counter ends or triggers, Prediction
        // Lock is also blocked for 300 ticks, and the reverse holds as well.
        if (CustomTechniqueHelper.isOnCustomCooldown(sp)) return false;

        return switch (slot) {
            case BLOOD_COUNTER_SLOT -> CharlesBernardState.activateBloodCounter(world, sp);
            case PREDICTION_LOCK_SLOT -> CharlesBernardState.executePredictionLock(world, sp);
            default -> false;
        };
    }
}
