/*
 * Defines what a custom technique must supply: an identity, a range of ability slots from
 * getMinSlot to getMaxSlot, and for each slot a name, cost, cooldown and kind, plus executeAbility
 * to run the slot. The optional key actions (switch, main technique, domain amplification, reverse
 * cursed technique, simple domain) each come as an on/has/cost group. Their defaults report the
 * action as not handled, not present and costing 0. onResetKey and the slot-wrapping helpers are
 * default implementations built only on getMinSlot and getMaxSlot, so an implementation gets them
 * by defining its range.
 */
package com.renteren.fenleno.techniques.core;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Interface that custom techniques must implement.
 */
public interface CustomTechnique {

    // ============ IDENTIFIERS ============

    double getTechniqueId();

    String getTechniqueName();

    // ============ ABILITY SLOTS ============

    int getMinSlot();

    int getMaxSlot();

    /**
     * Defaults to false for every slot, so an implementation must override this to mark any slot
     * as a combat ability.
     */
    default boolean isCombatAbility(int slotNumber) {
        return false;
    }

    String getSlotDisplayName(int slotNumber);

    double getSlotCost(int slotNumber);

    boolean isBasicAttack(int slotNumber);

    boolean isCustomAbility(int slotNumber);

    int getCooldownTicks(int slotNumber);

    boolean executeAbility(int slotNumber, ServerLevel level, Player player);

    /**
     * Moves the selection back to the first slot by passing getMinSlot to
     * CustomTechniqueHelper.setAbility. It returns false and changes nothing when getPlayerVars
     * yields null, and true otherwise.
     */
    default boolean onResetKey(ServerLevel level, Player player) {
        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null) return false;
        CustomTechniqueHelper.setAbility(playerVars, this, getMinSlot(), player);
        return true;
    }

    // ============ SWITCH TECHNIQUE ============

    default boolean onSwitchTechnique(ServerLevel level, Player player) {
        return false;
    }

    default boolean hasSwitchableTechnique() {
        return false;
    }

    // ============ MAIN TECHNIQUE ============

    /**
     * Main technique.
     * Returns true if handled.
     */
    default boolean onMainTechnique(ServerLevel level, Player player) {
        return false;
    }

    default boolean hasMainTechnique() {
        return false;
    }

    default double getMainTechniqueCost() {
        return 0;
    }

    // ============ DOMAIN AMPLIFICATION ============

    default boolean onDomainAmplification(ServerLevel level, Player player) {
        return false;
    }

    default boolean hasDomainAmplification() {
        return false;
    }

    default double getDomainAmplificationCost() {
        return 0;
    }

    // ============ REVERSE CURSED TECHNIQUE ============

    default boolean onReverseCursedTechnique(ServerLevel level, Player player) {
        return false;
    }

    default boolean hasReverseCursedTechnique() {
        return false;
    }

    default double getReverseCursedTechniqueCost() {
        return 0;
    }

    // ============ SIMPLE DOMAIN ============

    default boolean onSimpleDomain(ServerLevel level, Player player) {
        return false;
    }

    default boolean hasSimpleDomain() {
        return false;
    }

    default double getSimpleDomainCost() {
        return 0;
    }

    // ============ DOMAIN EXPANSION ============

    default boolean hasDomainExpansion() {
        return false;
    }

    /**
     * The null default goes with hasDomainExpansion returning false, so callers should check
     * hasDomainExpansion before using the name.
     */
    default String getDomainExpansionName() {
        return null;
    }

    // ============ UTILITY METHODS ============

    default int getNextSlot(int currentSlot) {
        // Wraps past the top of the range. With slots 1 to 5, current 2 gives 3, while current 5
        // gives 6, which is above 5, so the result becomes 1.
        int next = currentSlot + 1;
        if (next > getMaxSlot()) next = getMinSlot();
        return next;
    }

    default int getPreviousSlot(int currentSlot) {
        // Mirror of getNextSlot. With slots 1 to 5, current 1 gives 0, which is below 1, so the
        // result wraps to 5.
        int prev = currentSlot - 1;
        if (prev < getMinSlot()) prev = getMaxSlot();
        return prev;
    }
}
