/*
 * Describes the six-slot Panda technique to the shared technique framework: slot names, flat
 * costs, cooldown ticks and which slots are basic or custom. Slots 0–2 resolve to translated
 * basic-attack labels, while slots 3–5 are custom abilities whose work is handed to PandaState.
 * executeAbility runs its gates in a fixed order before dispatching: slot-5 expiry, then universal
 * cooldown, then the rotation lock. The names for slots 4 and 5 depend on the player's current
 * core and come from the static helpers.
 */
package com.renteren.fenleno.techniques.panda;

import com.renteren.fenleno.techniques.core.CustomTechnique;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class PandaTechnique implements CustomTechnique {

    /**
     * Returned by getTechniqueId as a double, the type the interface uses for technique ids.
     */
    public static final double TECHNIQUE_ID = 2002;

    public static final int CORE_ROTATION_SLOT   = 3;
    public static final int CORE_TECHNIQUE_SLOT  = 4;
    public static final int CORE_SPECIAL_SLOT    = 5;

    // ------------------------------------------------------------------ //
    //  COOLDOWN CONSTANTS
    // ------------------------------------------------------------------ //

    public static final int REBALANCE_COOLDOWN    = 1200;  // 60s
    public static final int KILLING_RHYTHM_COOLDOWN = 600; // 30s
    public static final int STAMPEDE_VECTOR_COOLDOWN = 600;
    public static final int CORE_ROTATION_COOLDOWN  = 40;  // 2s
    public static final int CORE_TECHNIQUE_COOLDOWN = 200; // 10s

    public static final int UNIVERSAL_AFTER_PANDA = 1200; // 60s
    public static final int UNIVERSAL_AFTER_OTHER = 600;  // 30s

    // ------------------------------------------------------------------ //
    //  CE COST CONSTANTS
    // ------------------------------------------------------------------ //

    public static final double CORE_ROTATION_COST  = 10.0;

    // Slot 4 costs (per core)
    public static final double MEASURED_STRIKE_COST  = 80.0;
    public static final double DRUMMING_BEAT_COST    = 120.0;
    public static final double HORN_BREAK_COST       = 100.0;

    // Slot 5 costs (per core)
    public static final double REBALANCE_COST        = 350.0;
    public static final double KILLING_RHYTHM_COST   = 300.0;
    public static final double STAMPEDE_VECTOR_COST  = 300.0;

    @Override
    public double getTechniqueId() {
        return TECHNIQUE_ID;
    }

    @Override
    public String getTechniqueName() {
        return "Panda";
    }

    @Override
    public int getMinSlot() {
        return 0;
    }

    @Override
    public int getMaxSlot() {
        return 5;
    }

    @Override
    public String getSlotDisplayName(int slot) {
        if (slot >= 0 && slot <= 2) {
            // slot + 1 maps slots 0–2 onto keys attack1–attack3; for example slot 2 looks up
            // jujutsu.technique.attack3 and returns its resolved text.
            return Component.m_237115_("jujutsu.technique.attack" + (slot + 1)).getString();
        }
        return switch (slot) {
            case CORE_ROTATION_SLOT   -> "Core Rotation";
            case CORE_TECHNIQUE_SLOT  -> "Core-Bound Technique";
            case CORE_SPECIAL_SLOT    -> "Core Special";
            default -> "Unknown";
        };
    }

    /**
     * The switch expression over the enum has no default, so each Core constant needs its own
     * case, and a null core throws NullPointerException.
     */
    public static String getSlot4Name(PandaState.Core core) {
        return switch (core) {
            case PANDA     -> "Measured Strike";
            case GORILLA   -> "Drumming Beat";
            case TRICERATOPS -> "Horn Break";
        };
    }

    public static String getSlot5Name(PandaState.Core core) {
        return switch (core) {
            case PANDA       -> "Rebalance";
            case GORILLA     -> "Killing Rhythm";
            case TRICERATOPS -> "Stampede Vector";
        };
    }

    @Override
    public double getSlotCost(int slot) {
        return switch (slot) {
            case CORE_ROTATION_SLOT -> CORE_ROTATION_COST;
            case CORE_TECHNIQUE_SLOT -> 120.0;
            case CORE_SPECIAL_SLOT -> REBALANCE_COST;
            default -> 0.0;
        };
    }

    @Override
    public boolean isBasicAttack(int slot) {
        return slot >= 0 && slot <= 2;
    }

    @Override
    public boolean isCustomAbility(int slot) {
        // Covers slots 3 through 5 inclusive; together with isBasicAttack this accounts for every
        // slot from getMinSlot to getMaxSlot.
        return slot >= CORE_ROTATION_SLOT && slot <= CORE_SPECIAL_SLOT;
    }

    @Override
    public int getCooldownTicks(int slot) {
        return switch (slot) {
            case CORE_ROTATION_SLOT  -> CORE_ROTATION_COOLDOWN;
            case CORE_TECHNIQUE_SLOT -> CORE_TECHNIQUE_COOLDOWN;
            // Slot 5 returns 0 like the default, so this table adds no cooldown for it.
            case CORE_SPECIAL_SLOT   -> 0;
            default -> 0;
        };
    }

    @Override
    public boolean executeAbility(int slot, ServerLevel world, Player player) {
        // The gates run in order: non-server players fail, then the slot-5 expiry check runs
        // before isSlot5Active is read, then the universal cooldown rejects slots 3–5, and finally
        // Core Rotation is refused while slot 5 is active.
        if (!(player instanceof ServerPlayer sp)) return false;

        // Check slot-5 expiry on every ability use
        PandaState.checkAndEndExpiredSlot5(sp);

        // Universal cooldown blocks every custom slot, Core Rotation included
        if (slot >= CORE_ROTATION_SLOT && PandaState.isUniversalCooldownActive(sp)) return false;

        // Slot3 (Core Rotation) blocked during any active slot-5 transformation
        if (slot == CORE_ROTATION_SLOT && PandaState.isSlot5Active(sp)) return false;

        // Slots 0–2 reach the default and return false here; slots 3–5 each hand off to one
        // PandaState entry point and return its result.
        return switch (slot) {
            case CORE_ROTATION_SLOT -> PandaState.rotateCore(world, sp);
            case CORE_TECHNIQUE_SLOT -> PandaState.executeSlot4(world, sp);
            case CORE_SPECIAL_SLOT -> PandaState.activateSlot5(world, sp);
            default -> false;
        };
    }
}
