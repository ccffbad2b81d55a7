package com.renteren.fenleno.techniques.panda;

import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.divinedog.DivineDogTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Panda technique state: the current core, the universal cooldown between
 * slot 4/5 activations, and the three slot 5 variants.
 */
public final class PandaState {
    /**
     * These keys live in the player's persistent data. Renaming one loses the value already stored
     * under the old key.
     */
    private static final String CORE_TAG = "panda_current_core";
    /**
     * Holds an absolute game-time tick, not a remaining count.
     */
    private static final String UNIVERSAL_CD_END_TAG = "panda_universal_cd_end";
    private static final String SLOT5_ACTIVE_TAG = "panda_slot5_active";
    private static final String SLOT5_END_TAG = "panda_slot5_end";
    private static final String SLOT5_TYPE_TAG = "panda_slot5_type";
    private static final String REBALANCE_CE_REFUNDED_TAG = "panda_rebalance_ce";
    private static final String REBALANCE_CD_REDUCED_TAG = "panda_rebalance_cd";
    private static final String STAMPEDE_LAST_NUDGE_TAG = "panda_stampede_last_nudge";

    /** Cursed Energy drained per tick while a non-Panda core is active. */
    public static final double CE_DRAIN_PER_TICK = 0.10;

    /** Gorilla core: weapon damage bonus and knockback reduction */
    public static final float GORILLA_DAMAGE_BONUS = 2.0f;
    public static final double GORILLA_KNOCKBACK_REDUCTION = 0.50;

    // ======================== Core enumeration ========================
    public enum Core {
        /**
         * The ordinal is what gets saved, so reordering these constants changes the meaning of
         * stored data. Add new cores only at the end.
         */
        PANDA,      // True Panda moveset (Rebalance slot 5)
        GORILLA,    // Gorilla core (Killing Rhythm slot 5)
        TRICERATOPS // Triceratops core (Stampede Vector slot 5)
    }

    // — Slot 4 constants
    public static final double MEASURED_STRIKE_RANGE = 4.0;
    public static final double DRUMMING_BEAT_RADIUS  = 4.0;
    public static final double HORN_BREAK_DISTANCE   = 6.0;

    // — Resonance constants
    public static final int   RESONANCE_DELAY_TICKS         = 40;
    public static final int   RESONANCE_DELAY_KILLING_RHYTHM = 20;
    public static final float RESONANCE_DAMAGE_MULT         = 0.30f;
    public static final float RESONANCE_DAMAGE_MULT_KILLING = 0.50f;

    // — Rebalance (True Panda slot 5) constants
    public static final int    REBALANCE_DURATION             = 120;
    public static final double REBALANCE_CE_PER_HIT           = 10.0;
    public static final int    REBALANCE_CD_REDUCTION_PER_HIT = 20;

    // — Killing Rhythm (Gorilla slot 5) constants
    public static final int   KILLING_RHYTHM_DURATION        = 300;
    public static final float KILLING_RHYTHM_DAMAGE_MULT     = 1.50f;
    public static final float KILLING_RHYTHM_DAMAGE_TAKEN_MULT = 1.20f;

    // — Stampede Vector (Triceratops slot 5) constants
    public static final int    STAMPEDE_VECTOR_DURATION        = 300;
    public static final float  STAMPEDE_DAMAGE_DEALT_MULT      = 0.90f;
    public static final double STAMPEDE_KNOCKBACK_REDUCTION    = 0.20;
    public static final double STAMPEDE_FORWARD_NUDGE          = 0.40;
    public static final int    STAMPEDE_NUDGE_COOLDOWN         = 10;

    private PandaState() {
    }

    // ======================== Core state getters/setters ========================

    /**
     * Get current core from persistent data. Defaults to PANDA.
     */
    public static Core getCurrentCore(Player player) {
        if (!player.getPersistentData().m_128441_(CORE_TAG)) {
            return Core.PANDA;
        }
        int coreId = player.getPersistentData().m_128451_(CORE_TAG);
        // Clamps a stored id that is out of range instead of letting the array index throw.
        // Negative ids read as PANDA, and ids that are too large read as TRICERATOPS.
        coreId = Math.max(0, Math.min(coreId, Core.values().length - 1));
        return Core.values()[coreId];
    }

    /**
     * Set current core in persistent data.
     */
    public static void setCurrentCore(Player player, Core core) {
        // Stores the ordinal; getCurrentCore clamps it back when reading.
        player.getPersistentData().m_128405_(CORE_TAG, core.ordinal());
    }

    /**
     * Rotate to the next core in sequence: PANDA -> GORILLA -> TRICERATOPS -> PANDA.
     */
    public static boolean rotateCore(ServerLevel world, ServerPlayer player) {
        // Rotation checks neither slot 5 nor the universal cooldown, and it always reports
        // success.
        Core current = getCurrentCore(player);
        Core next = switch (current) {
            case PANDA -> Core.GORILLA;
            case GORILLA -> Core.TRICERATOPS;
            case TRICERATOPS -> Core.PANDA;
        };

        setCurrentCore(player, next);

        world.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.5f);
        world.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                10, 0.3, 0.2, 0.3, 0.02);

        return true;
    }

    // ======================== Universal Cooldown ========================

    /**
     * Check if the player is on universal cooldown.
     */
    public static boolean isUniversalCooldownActive(Player player) {
        if (!player.getPersistentData().m_128441_(UNIVERSAL_CD_END_TAG)) {
            return false;
        }
        long endTime = player.getPersistentData().m_128454_(UNIVERSAL_CD_END_TAG);
        // The cooldown is over once the game time reaches the stored end tick. A zero-tick
        // cooldown has already expired when set.
        return player.m_9236_().m_46467_() < endTime;
    }

    /**
     * Apply universal cooldown for the given number of ticks.
     */
    public static void applyUniversalCooldown(ServerPlayer player, int ticks) {
        // For example, at game time 1000 with 600 ticks, the end is 1600. This overwrites any
        // longer cooldown already running.
        long endTime = player.m_9236_().m_46467_() + ticks;
        player.getPersistentData().m_128356_(UNIVERSAL_CD_END_TAG, endTime);

        // Clear the default cooldown tag and effects, then apply the custom cooldown instead
        player.getPersistentData().m_128473_("COOLDOWN_TICKS");
        CustomTechniqueHelper.removeJcCooldownEffects(player);
        // The same tick count also drives the custom cooldown display.
        CustomTechniqueHelper.applyCustomCooldown(player, ticks);
    }

    /**
     * Get remaining universal cooldown ticks.
     */
    public static int getUniversalCooldownRemaining(Player player) {
        if (!player.getPersistentData().m_128441_(UNIVERSAL_CD_END_TAG)) {
            return 0;
        }
        long endTime = player.getPersistentData().m_128454_(UNIVERSAL_CD_END_TAG);
        long remaining = endTime - player.m_9236_().m_46467_();
        // Once the end tick has passed, this returns 0 rather than a negative number.
        return remaining > 0 ? (int) remaining : 0;
    }

    /**
     * Reduce universal cooldown by a specific number of ticks.
     */
    public static void reduceUniversalCooldown(Player player, int ticks) {
        if (!player.getPersistentData().m_128441_(UNIVERSAL_CD_END_TAG)) {
            return;
        }
        long current = player.getPersistentData().m_128454_(UNIVERSAL_CD_END_TAG);
        // The new end is never set earlier than now. For example, at now = 1000 and end = 1030,
        // reducing by 50 stores 1000, which counts as expired.
        long newEnd = Math.max(player.m_9236_().m_46467_(), current - ticks);
        player.getPersistentData().m_128356_(UNIVERSAL_CD_END_TAG, newEnd);
    }

    // ======================== Slot 5 Active State ========================

    /**
     * Check if a slot 5 variant is currently active.
     */
    public static boolean isSlot5Active(Player player) {
        if (!player.getPersistentData().m_128471_(SLOT5_ACTIVE_TAG)) {
            return false;
        }
        // An expired variant whose flag is still set reads as inactive here. Only
        // checkAndEndExpiredSlot5 or endSlot5 clear the flags.
        long endTime = player.getPersistentData().m_128454_(SLOT5_END_TAG);
        return player.m_9236_().m_46467_() < endTime;
    }

    /**
     * Get the type of active slot 5 variant, or null if none active.
     */
    public static Core getActiveSlot5Type(Player player) {
        if (!isSlot5Active(player)) {
            return null;
        }
        int typeId = player.getPersistentData().m_128451_(SLOT5_TYPE_TAG);
        typeId = Math.max(0, Math.min(typeId, Core.values().length - 1));
        return Core.values()[typeId];
    }

    /**
     * Check if slot 5 has expired and if so, end it.
     * Returns true if it was expired and ended.
     */
    public static boolean checkAndEndExpiredSlot5(ServerPlayer player) {
        // This reads the raw flag rather than isSlot5Active. isSlot5Active already returns false
        // after expiry, so using it here would mean an expired variant never gets ended.
        if (!player.getPersistentData().m_128471_(SLOT5_ACTIVE_TAG)) {
            return false;
        }
        long endTime = player.getPersistentData().m_128454_(SLOT5_END_TAG);
        if (player.m_9236_().m_46467_() >= endTime) {
            endSlot5(player);
            return true;
        }
        return false;
    }

    /**
     * Start slot 5 variant.
     */
    private static void startSlot5(ServerPlayer player, Core type, int duration) {
        // This does not check for an existing variant, so each activate method must check
        // isSlot5Active first.
        player.getPersistentData().m_128379_(SLOT5_ACTIVE_TAG, true);
        player.getPersistentData().m_128356_(SLOT5_END_TAG, player.m_9236_().m_46467_() + duration);
        player.getPersistentData().m_128405_(SLOT5_TYPE_TAG, type.ordinal());
    }

    /**
     * End the slot 5 variant, revert to the Panda core and apply cooldowns.
     * The Rebalance cooldown reduction is read before the flags are cleared.
     */
    public static void endSlot5(ServerPlayer player) {
        // The type comes from the raw flag, so an expired but uncleared variant still gets its
        // cooldowns. If no variant was flagged, the core still reverts below, but no cooldowns are
        // applied.
        Core activeType = null;
        if (player.getPersistentData().m_128471_(SLOT5_ACTIVE_TAG)) {
            int typeId = player.getPersistentData().m_128451_(SLOT5_TYPE_TAG);
            typeId = Math.max(0, Math.min(typeId, Core.values().length - 1));
            activeType = Core.values()[typeId];
        }

        // Read Rebalance accumulators BEFORE clearing
        int rebalanceCDReduced = player.getPersistentData().m_128451_(REBALANCE_CD_REDUCED_TAG);

        // Clear all slot 5 flags
        player.getPersistentData().m_128473_(SLOT5_ACTIVE_TAG);
        player.getPersistentData().m_128473_(SLOT5_END_TAG);
        player.getPersistentData().m_128473_(SLOT5_TYPE_TAG);
        player.getPersistentData().m_128473_(REBALANCE_CE_REFUNDED_TAG);
        player.getPersistentData().m_128473_(REBALANCE_CD_REDUCED_TAG);

        // Clear the default cooldown tag and effects
        player.getPersistentData().m_128473_("COOLDOWN_TICKS");
        CustomTechniqueHelper.removeJcCooldownEffects(player);

        // Revert to Panda core after any Slot 5 ends
        setCurrentCore(player, Core.PANDA);

        // With no variant flagged, the method returns after reverting the core and clearing tags.
        if (activeType == null) {
            return;
        }

        // Apply ability cooldown (1200 for Panda, 600 otherwise)
        int abilityCooldown = switch (activeType) {
            case PANDA -> PandaTechnique.REBALANCE_COOLDOWN;
            case GORILLA -> PandaTechnique.KILLING_RHYTHM_COOLDOWN;
            case TRICERATOPS -> PandaTechnique.STAMPEDE_VECTOR_COOLDOWN;
        };
        CustomTechniqueHelper.applyCustomCooldown(player, abilityCooldown);

        // Apply universal cooldown: base minus accumulated Rebalance CD reduction
        int baseUniversal = (activeType == Core.PANDA) ? PandaTechnique.UNIVERSAL_AFTER_PANDA : PandaTechnique.UNIVERSAL_AFTER_OTHER;
        // For example, a Rebalance that landed 5 hits gives 1200 - 100 = 1100 ticks. After 60 or
        // more hits, the result clamps to 0.
        int universalCD = Math.max(0, baseUniversal - rebalanceCDReduced);
        // applyUniversalCooldown clears the default tag again and reapplies the custom cooldown
        // with universalCD. It runs after the ability cooldown call above.
        applyUniversalCooldown(player, universalCD);

        if (player.m_9236_() instanceof ServerLevel world) {
            world.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    // ======================== Slot 4 Moves ========================

    /**
     * Execute slot 4 move based on current core.
     * Caller is responsible for checking universal cooldown first.
     */
    public static boolean executeSlot4(ServerLevel world, ServerPlayer player) {
        return switch (getCurrentCore(player)) {
            case PANDA -> executeMeasuredStrike(world, player);
            case GORILLA -> executeDrummingBeat(world, player);
            case TRICERATOPS -> executeHornBreak(world, player);
        };
    }

    /**
     * Activate slot 5 move based on current core.
     * Caller is responsible for checking universal cooldown first.
     */
    public static boolean activateSlot5(ServerLevel world, ServerPlayer player) {
        return switch (getCurrentCore(player)) {
            case PANDA -> activateRebalance(world, player);
            case GORILLA -> activateKillingRhythm(world, player);
            case TRICERATOPS -> activateStampedeVector(world, player);
        };
    }

    // ======================== Slot 4 Implementations ========================

    /**
     * Panda Core — Measured Strike (Slot 4).
     * Hits every target in a forward cone within range for baseDamage*0.8.
     */
    public static boolean executeMeasuredStrike(ServerLevel world, ServerPlayer player) {
        var eye = player.m_146892_();
        var look = player.m_20154_();
        float baseDamage = DivineDogTechnique.getGradeScaledDamage(player) * 0.8f;

        var end = eye.m_82549_(look.m_82490_(MEASURED_STRIKE_RANGE));
        // The box covers the segment from the eye to the range end, widened by 1.5 on every side.
        // It only narrows the search; the range and cone tests below decide who is hit.
        var hitBox = new AABB(eye, end).m_82400_(1.5D);
        for (var target : world.m_6443_(LivingEntity.class, hitBox,
                e -> e != player && e.m_6084_())) {
            var toTarget = target.m_20182_().m_82546_(player.m_20182_());
            if (toTarget.m_82553_() > MEASURED_STRIKE_RANGE) continue;
            // A dot product of at least 0.5 between the unit look vector and the unit direction
            // keeps targets within about 60 degrees of the look. The direction runs from the
            // player's position, not from the eye.
            if (look.m_82526_(toTarget.m_82541_()) < 0.5) continue;

            target.m_6469_(world.m_269111_().m_269075_(player), baseDamage);
            // The look components are negated so that the push goes along the player's look
            // direction.
            target.m_147240_(0.4, -look.f_82479_, -look.f_82481_);
            world.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                    10, 0.2, 0.2, 0.2, 0.1);
        }

        // Single sweep particle in front of the player
        world.m_8767_(ParticleTypes.f_123766_, eye.f_82479_ + look.f_82479_ * 2.0, eye.f_82480_ + look.f_82480_ * 2.0, eye.f_82481_ + look.f_82481_ * 2.0,
                1, 0.0, 0.0, 0.0, 0.0);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    /**
     * Gorilla Core — Drumming Beat (Slot 4): Wide AoE ground slam.
     * Full baseDamage, adds 0.9 upward velocity and queues a resonance echo.
     */
    public static boolean executeDrummingBeat(ServerLevel world, ServerPlayer player) {
        float baseDamage = DivineDogTechnique.getGradeScaledDamage(player);

        // The box is widened by the radius vertically as well, so entities up to 4 blocks above or
        // below are hit.
        var impactBox = player.m_20191_().m_82400_(DRUMMING_BEAT_RADIUS);
        for (var target : world.m_6443_(LivingEntity.class, impactBox,
                e -> e != player && e.m_6084_())) {
            target.m_6469_(world.m_269111_().m_269075_(player), baseDamage);
            // Launch upward
            target.m_20256_(target.m_20184_().m_82520_(0, 0.9, 0));
            // Marks the velocity change so it reaches the client.
            target.f_19864_ = true;

            // Resonance
            applyResonance(player, target, baseDamage);

            world.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(),
                    15, 0.3, 0.3, 0.3, 0.15);
        }

        // Wide shockwave ring
        world.m_8767_(ParticleTypes.f_123777_, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                25, DRUMMING_BEAT_RADIUS * 0.5, 0.1, DRUMMING_BEAT_RADIUS * 0.5, 0.02);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.7f, 0.6f);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 0.5f);
        return true;
    }

    /**
     * Triceratops Core — Horn Break (Slot 4): Forward dash.
     * Dash up to 6.0 blocks, stop at the first entity caught, baseDamage*0.8.
     */
    public static boolean executeHornBreak(ServerLevel world, ServerPlayer player) {
        var startPos = player.m_20182_();
        var look = player.m_20154_();
        // Only the horizontal look is used. Looking straight up or down leaves no horizontal
        // component, so the dash covers no distance.
        var dashDir = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        float baseDamage = DivineDogTechnique.getGradeScaledDamage(player) * 0.8f;

        // Dash in increments, checking for entities
        LivingEntity caughtTarget = null;
        Vec3 finalPos = startPos.m_82549_(dashDir.m_82490_(HORN_BREAK_DISTANCE));

        // 12 steps of 0.5 equal HORN_BREAK_DISTANCE (6.0). If the distance changes, the step count
        // must change with it.
        for (int step = 1; step <= 12; step++) {
            var checkPos = startPos.m_82549_(dashDir.m_82490_(step * 0.5));
            // Stop at the last free sample point once the player's box would enter blocks.
            if (!world.m_45756_(player, player.m_20191_().m_82383_(checkPos.m_82546_(startPos)))) {
                finalPos = startPos.m_82549_(dashDir.m_82490_((step - 1) * 0.5));
                break;
            }
            // The box is 1.6 wide and 1.8 tall, starting at foot level around each sample point.
            var checkBox = new AABB(
                    checkPos.f_82479_ - 0.8, checkPos.f_82480_, checkPos.f_82481_ - 0.8,
                    checkPos.f_82479_ + 0.8, checkPos.f_82480_ + 1.8, checkPos.f_82481_ + 0.8);

            var entities = world.m_6443_(LivingEntity.class, checkBox,
                    e -> e != player && e.m_6084_());
            if (!entities.isEmpty()) {
                // Takes the first entity the query returns, not necessarily the closest one. The
                // player lands on that sample point, overlapping the target.
                caughtTarget = entities.get(0);
                finalPos = checkPos;
            }
            if (caughtTarget != null) break;
        }

        // Move player to final position
        player.m_6021_(finalPos.f_82479_, finalPos.f_82480_, finalPos.f_82481_);
        // Replaces the player's velocity instead of adding to it.
        player.m_20256_(dashDir.m_82490_(0.3)); // Slight forward momentum after
        player.f_19864_ = true;

        if (caughtTarget != null) {
            caughtTarget.m_6469_(world.m_269111_().m_269075_(player), baseDamage);
            // Pushes the target along the dash direction, using the same negation as Measured
            // Strike.
            caughtTarget.m_147240_(1.2, -dashDir.f_82479_, -dashDir.f_82481_);
            world.m_8767_(ParticleTypes.f_123797_, caughtTarget.m_20185_(), caughtTarget.m_20186_() + 1.0, caughtTarget.m_20189_(),
                    20, 0.3, 0.3, 0.3, 0.2);
            world.m_5594_(null, caughtTarget.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 0.6f);
        }

        world.m_5594_(null, player.m_20183_(), SoundEvents.f_12361_, SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    // ======================== Slot 4 Resonance ========================

    /** Internal class to hold pending resonance data. */
    private static class ResonanceHit {
        final UUID attackerUUID;
        final float damage;
        final long triggerTime;

        ResonanceHit(UUID attacker, float damage, long triggerTime) {
            this.attackerUUID = attacker;
            this.damage = damage;
            this.triggerTime = triggerTime;
        }
    }

    /**
     * Keyed by target UUID and shared across every level and attacker. One target can collect
     * several pending echoes.
     */
    private static final Map<UUID, List<ResonanceHit>> PENDING_RESONANCE = new ConcurrentHashMap<>();

    /**
     * Register a resonance echo for Slot 4 Drumming Beat.
     * 40 ticks delay, 30% of original damage. With Killing Rhythm: 20 ticks, 50%.
     */
    public static void applyResonance(Player attacker, LivingEntity target, float originalDamage) {
        int delay = RESONANCE_DELAY_TICKS;
        float mult = RESONANCE_DAMAGE_MULT;
        if (attacker instanceof ServerPlayer sp && isKillingRhythmActive(sp)) {
            delay = RESONANCE_DELAY_KILLING_RHYTHM;
            mult = RESONANCE_DAMAGE_MULT_KILLING;
        }
        float echoDamage = originalDamage * mult;
        // The trigger uses the target's level time, which tickResonance compares against its own
        // level's time.
        long triggerTime = target.m_9236_().m_46467_() + delay;
        UUID targetUUID = target.m_20148_();
        PENDING_RESONANCE.computeIfAbsent(targetUUID, k -> new ArrayList<>())
                .add(new ResonanceHit(attacker.m_20148_(), echoDamage, triggerTime));
    }

    /**
     * Tick pending resonance hits of targets in this level, dropping entries whose target is dead.
     */
    public static void tickResonance(ServerLevel world) {
        long currentTime = world.m_46467_();
        var iterator = PENDING_RESONANCE.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            UUID targetUUID = entry.getKey();
            List<ResonanceHit> hits = entry.getValue();

            LivingEntity target = null;
            // Searches only this level's entities, once per pending target. A target in another
            // level is not found here and is skipped; its own level's tick handles it.
            for (var entity : world.m_8583_()) {
                if (entity.m_20148_().equals(targetUUID) && entity instanceof LivingEntity le) {
                    target = le;
                    break;
                }
            }

            if (target == null) continue;
            // Echoes pending on a dead target are discarded without firing.
            if (!target.m_6084_()) {
                iterator.remove();
                continue;
            }

            var hitIterator = hits.iterator();
            while (hitIterator.hasNext()) {
                ResonanceHit hit = hitIterator.next();
                if (currentTime >= hit.triggerTime) {
                    // If the attacker is no longer found in this level, the echo still lands, but
                    // without an attacker as its source.
                    Player attacker = world.m_46003_(hit.attackerUUID);
                    if (attacker != null) {
                        target.m_6469_(world.m_269111_().m_269075_(attacker), hit.damage);
                    } else {
                        target.m_6469_(world.m_269111_().m_269425_(), hit.damage);
                    }
                    hitIterator.remove();
                }
            }

            // Empty lists are removed so the map only holds targets with pending echoes.
            if (hits.isEmpty()) {
                iterator.remove();
            }
        }
    }

    // ======================== Slot 5 Implementations ========================

    /**
     * Panda Core — Rebalance (Slot 5). Lasts 120 ticks.
     * Each hit refunds 10 CE and reduces the following universal cooldown by 20 ticks.
     */
    public static boolean activateRebalance(ServerLevel world, ServerPlayer player) {
        // No variant can restart or replace another while any slot 5 variant is active.
        if (isSlot5Active(player)) return false;
        startSlot5(player, Core.PANDA, REBALANCE_DURATION);
        // Track accumulated refund/reduction
        player.getPersistentData().m_128347_(REBALANCE_CE_REFUNDED_TAG, 0.0);
        player.getPersistentData().m_128405_(REBALANCE_CD_REDUCED_TAG, 0);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 1.5f);
        return true;
    }

    /**
     * Called when Rebalance user deals a hit. Refunds CE and tracks cooldown reduction.
     */
    public static void onRebalanceHit(ServerPlayer player, float damage) {
        var vars = CustomTechniqueHelper.getPlayerVars(player);
        // Without player variables, neither the refund nor the cooldown reduction is counted for
        // this hit.
        if (vars == null) return;

        // Cursed Energy refund
        double refunded = player.getPersistentData().m_128459_(REBALANCE_CE_REFUNDED_TAG);
        double currentCE = CustomTechniqueHelper.getPlayerCursePower(vars);
        // No upper bound on Cursed Energy is applied here.
        currentCE += REBALANCE_CE_PER_HIT;
        refunded += REBALANCE_CE_PER_HIT;
        CustomTechniqueHelper.setPlayerCursePower(vars, currentCE);
        CustomTechniqueHelper.syncPlayerVariables(vars, player);
        player.getPersistentData().m_128347_(REBALANCE_CE_REFUNDED_TAG, refunded);

        // CD reduction tracking
        int cdReduced = player.getPersistentData().m_128451_(REBALANCE_CD_REDUCED_TAG);
        // Each hit takes 20 ticks off the universal cooldown set when Rebalance ends. For example,
        // 5 hits take off 100 ticks.
        cdReduced += REBALANCE_CD_REDUCTION_PER_HIT;
        player.getPersistentData().m_128405_(REBALANCE_CD_REDUCED_TAG, cdReduced);
    }

    /**
     * Prepared Guard: if Rebalance is active and the damage would be lethal,
     * set HP to 1.0 and end Rebalance.
     * Returns true if the guard triggered.
     */
    public static boolean checkPreparedGuard(ServerPlayer player, float damage) {
        if (!isSlot5Active(player)) return false;
        if (getActiveSlot5Type(player) != Core.PANDA) return false;

        float currentHealth = player.m_21223_();
        // Damage exactly equal to current health also triggers the guard. Ending Rebalance here
        // starts its cooldowns straight away.
        if (damage >= currentHealth) {
            player.m_21153_(1.0f);
            endSlot5(player);
            if (player.m_9236_() instanceof ServerLevel world) {
                world.m_8767_(ParticleTypes.f_123767_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                        35, 0.5, 1.0, 0.5, 0.4);
                world.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return true;
        }
        return false;
    }

    /**
     * Gorilla Core — Killing Rhythm (Slot 5). Lasts 300 ticks.
     */
    public static boolean activateKillingRhythm(ServerLevel world, ServerPlayer player) {
        if (isSlot5Active(player)) return false;
        startSlot5(player, Core.GORILLA, KILLING_RHYTHM_DURATION);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    /**
     * Check if Killing Rhythm is active.
     */
    public static boolean isKillingRhythmActive(Player player) {
        return isSlot5Active(player) && getActiveSlot5Type(player) == Core.GORILLA;
    }

    /**
     * Triceratops Core — Stampede Vector (Slot 5). Lasts 300 ticks.
     */
    public static boolean activateStampedeVector(ServerLevel world, ServerPlayer player) {
        if (isSlot5Active(player)) return false;
        startSlot5(player, Core.TRICERATOPS, STAMPEDE_VECTOR_DURATION);
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 0.5f, 1.5f);
        return true;
    }

    /**
     * Check if Stampede Vector is active.
     */
    public static boolean isStampedeVectorActive(Player player) {
        return isSlot5Active(player) && getActiveSlot5Type(player) == Core.TRICERATOPS;
    }

    /**
     * Stampede forward nudge, at most once per 10 ticks.
     * On receiving knockback: push forward by 0.4 in the horizontal look direction.
     */
    public static void handleStampedeKnockback(ServerPlayer player, Vec3 knockback) {
        if (!isStampedeVectorActive(player)) return;
        long lastNudge = player.getPersistentData().m_128454_(STAMPEDE_LAST_NUDGE_TAG);
        // A missing tag reads as tick 0, so the first nudge is allowed. Nudges closer together
        // than 10 ticks are ignored.
        if (player.m_9236_().m_46467_() - lastNudge < STAMPEDE_NUDGE_COOLDOWN) return;

        var look = player.m_20154_();
        var forward = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
        // The nudge adds to the current velocity along the horizontal look. It is not aimed
        // against the knockback.
        player.m_20256_(player.m_20184_().m_82549_(forward.m_82490_(STAMPEDE_FORWARD_NUDGE)));
        player.f_19864_ = true;
        player.getPersistentData().m_128356_(STAMPEDE_LAST_NUDGE_TAG, player.m_9236_().m_46467_());
    }

    // ======================== CE Passive Drain ========================

    /**
     * Tick CE passive drain for non-Panda cores.
     * Drains 0.1 CE/tick. When CE hits zero, auto-reverts to Panda.
     * Returns true if CE is still available.
     */
    public static boolean tickCEDrain(ServerPlayer player) {
        Core core = getCurrentCore(player);
        // The Panda core never drains and always reports that Cursed Energy is available.
        if (core == Core.PANDA) return true; // Panda is passive, no drain

        var vars = CustomTechniqueHelper.getPlayerVars(player);
        // Without player variables, nothing drains and the core stays as it is.
        if (vars == null) return true; // Graceful no-op

        double ce = CustomTechniqueHelper.getPlayerCursePower(vars);
        ce -= CE_DRAIN_PER_TICK;

        // On the tick the reserve runs out, CE is clamped to 0, the core reverts to Panda, and the
        // method returns false. For example, 5 CE lasts about 50 ticks.
        if (ce <= 0) {
            ce = 0;
            // Auto-revert to Panda when CE runs out
            setCurrentCore(player, Core.PANDA);
            if (player.m_9236_() instanceof ServerLevel world) {
                world.m_5594_(null, player.m_20183_(), SoundEvents.f_12018_, SoundSource.PLAYERS, 0.5f, 1.0f);
            }
        }

        CustomTechniqueHelper.setPlayerCursePower(vars, ce);
        CustomTechniqueHelper.syncPlayerVariables(vars, player);
        return ce > 0;
    }
}
