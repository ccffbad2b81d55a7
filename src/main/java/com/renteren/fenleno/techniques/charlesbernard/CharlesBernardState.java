package com.renteren.fenleno.techniques.charlesbernard;

import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stores per-player runtime state for Charles Bernard technique.
 * Stored in the player's persistent data:
 * - charles_blood_bar: 0-10 (int)
 * - charles_last_attack: game time of last attack (long)
 * - charles_counter_charges: counter charges (int)
 * - charles_last_countered: UUID string of last countered entity
 * - charles_counter_active: whether Blood Counter stance is active
 * - charles_counter_end: game time when counter stance ends
 */
public final class CharlesBernardState {
    /**
     * Static helpers only; every per-player value lives in the player's persistent data under the
     * tags below.
     */
    private CharlesBernardState() {
    }

    // === Blood Bar System ===
    private static final String BLOOD_BAR_TAG = "charles_blood_bar";
    private static final String LAST_ATTACK_TIME_TAG = "charles_last_attack";

    // === Blood Counter Stance ===
    private static final String COUNTER_CHARGES_TAG = "charles_counter_charges";
    private static final String LAST_COUNTERED_UUID_TAG = "charles_last_countered";
    private static final String COUNTER_STANCE_ACTIVE_TAG = "charles_counter_active";
    private static final String COUNTER_STANCE_END_TAG = "charles_counter_end";

    // Scaled counter damage by grade index
    private static final float[] COUNTER_DAMAGE = {
            31.0f,  // No grade
            39.0f,  // Grade 4
            54.0f,  // Grade 3
            75.0f,  // Semi-grade 2
            90.0f,  // Grade 2
            105.0f, // Semi-grade 1
            120.0f, // Grade 1
            171.0f  // Special grade
    };

    /**
     * Applies the HUD cooldown effect. Does nothing for zero or negative ticks, or when the effect
     * can't be resolved.
     */
    private static void applyJcHudCooldown(ServerPlayer player, int ticks) {
        if (ticks <= 0) return;
        MobEffect cd = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME");
        if (cd == null) return;
        // Applying the JC cooldown effect has to be explicitly allowed around the call.
        CustomTechniqueHelper.beginAllowJcCooldownApply(player);
        // The finally block ends the permission even if applying the effect throws, so the
        // permission window never stays open.
        try {
            player.m_7292_(new MobEffectInstance(cd, ticks, 0, false, false, true));
        } finally {
            CustomTechniqueHelper.endAllowJcCooldownApply(player);
        }
    }

    // ===================== BLOOD BAR =====================

    public static int getBloodBar(Player player) {
        return player.getPersistentData().m_128451_(BLOOD_BAR_TAG);
    }

    public static void setBloodBar(Player player, int value) {
        // Clamped to 0..10. This 10 must stay equal to BLOOD_BAR_MAX, which tickBloodDecay
        // compares against. Example: 8 + 5 stores 10, and -3 stores 0.
        value = Math.max(0, Math.min(value, 10));
        player.getPersistentData().m_128405_(BLOOD_BAR_TAG, value);
    }

    public static void addBlood(Player player, int amount) {
        int current = getBloodBar(player);
        setBloodBar(player, current + amount);
        // Each gain also stamps the attack time, so blood gains reset the decay timer.
        player.getPersistentData().m_128356_(LAST_ATTACK_TIME_TAG, player.m_9236_().m_46467_());
    }

    public static boolean isBloodBarFull(Player player) {
        return getBloodBar(player) >= CharlesBernardTechnique.BLOOD_BAR_MAX;
    }

    /**
     * Decay blood bar after no attacks for 10 seconds (200 ticks).
     */
    public static void tickBloodDecay(ServerPlayer player) {
        long lastAttack = player.getPersistentData().m_128454_(LAST_ATTACK_TIME_TAG);
        long currentTime = player.m_9236_().m_46467_();

        // The time reads as 0 until addBlood has stored one, so a player who never gained blood
        // never decays.
        if (lastAttack == 0) return; // No attacks yet

        long timeSinceAttack = currentTime - lastAttack;

        // Only decay after BLOOD_DECAY_DELAY (200 ticks = 10 seconds)
        if (timeSinceAttack < CharlesBernardTechnique.BLOOD_DECAY_DELAY) return;

        int blood = getBloodBar(player);

        // If full, must wait 12 seconds total
        if (blood == CharlesBernardTechnique.BLOOD_BAR_MAX) {
            long gracePeriod = 240; // 12 seconds in ticks
            if (timeSinceAttack < gracePeriod) return;
        }

        // Decay 1 point every BLOOD_DECAY_RATE ticks (1 second)
        long decayTime = timeSinceAttack - CharlesBernardTechnique.BLOOD_DECAY_DELAY;
        // Decay happens only on ticks where (elapsed - 200) is an exact multiple of 20, so this
        // must run every tick. A tick that is skipped on that boundary loses that point's decay.
        if (decayTime % CharlesBernardTechnique.BLOOD_DECAY_RATE == 0 && blood > 0) {
            setBloodBar(player, blood - 1);
        }
    }

    // ===================== COUNTER CHARGES =====================

    public static int getCounterCharges(Player player) {
        return player.getPersistentData().m_128451_(COUNTER_CHARGES_TAG);
    }

    public static void setCounterCharges(Player player, int value) {
        // Only the lower bound is clamped here. Charges stay at 3 or fewer only because
        // activateBloodCounter refuses to start at 3 or more.
        value = Math.max(0, value);
        player.getPersistentData().m_128405_(COUNTER_CHARGES_TAG, value);
    }

    public static void addCounterCharge(Player player) {
        setCounterCharges(player, getCounterCharges(player) + 1);
    }

    public static UUID getLastCounteredEntity(Player player) {
        String uuidStr = player.getPersistentData().m_128461_(LAST_COUNTERED_UUID_TAG);
        // Returns null both when the tag is absent or empty and when it doesn't parse as a UUID.
        if (uuidStr.isEmpty()) return null;
        try {
            return UUID.fromString(uuidStr);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setLastCounteredEntity(Player player, UUID targetUUID) {
        // targetUUID must be non-null.
        player.getPersistentData().m_128359_(LAST_COUNTERED_UUID_TAG, targetUUID.toString());
    }

    // ===================== COUNTER STANCE =====================

    public static boolean isCounterStanceActive(Player player) {
        if (!player.getPersistentData().m_128471_(COUNTER_STANCE_ACTIVE_TAG)) return false;
        long endTime = player.getPersistentData().m_128454_(COUNTER_STANCE_END_TAG);
        // The flag alone isn't enough. An expired stance stays flagged until tickCounterStance
        // clears it, so the end time is checked here too.
        return player.m_9236_().m_46467_() < endTime;
    }

    /**
     * Activate Blood Counter stance.
     *
     * @return true when stance was activated.
     */
    public static boolean activateBloodCounter(ServerLevel world, ServerPlayer player) {
        int charges = getCounterCharges(player);
        boolean inStance = isCounterStanceActive(player);

        // All checks run before curse power is deducted, so a refused activation costs nothing.
        if (charges >= CharlesBernardTechnique.COUNTER_CHARGES_REQUIRED) return false; // Already at max
        if (!isBloodBarFull(player)) return false;
        if (inStance) return false; // Already active

        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null) return false;
        double ce = CustomTechniqueHelper.getPlayerCursePower(vars);
        if (ce < CharlesBernardTechnique.BLOOD_COUNTER_COST) return false;

        CustomTechniqueHelper.setPlayerCursePower(vars, ce - CharlesBernardTechnique.BLOOD_COUNTER_COST);
        CustomTechniqueHelper.syncPlayerVariables(vars, player);

        // Enter counter stance
        player.getPersistentData().m_128379_(COUNTER_STANCE_ACTIVE_TAG, true);
        player.getPersistentData().m_128356_(COUNTER_STANCE_END_TAG, world.m_46467_() + CharlesBernardTechnique.COUNTER_STANCE_DURATION);

        // Effects: stun via slowness + particles
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 255, false, false, false));
        // Visual: particles around player
        world.m_8767_(ParticleTypes.f_123784_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 1.0, 0.5, 0.02);

        world.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 0.8f);

        return true;
    }

    /**
     * End Blood Counter stance (called when stance expires or is broken).
     */
    public static void endCounterStance(ServerPlayer player, boolean wasHit) {
        // Removing both tags makes isCounterStanceActive and tickCounterStance stop at the flag
        // check.
        player.getPersistentData().m_128473_(COUNTER_STANCE_ACTIVE_TAG);
        player.getPersistentData().m_128473_(COUNTER_STANCE_END_TAG);

        // Remove stun effect
        player.m_21195_(MobEffects.f_19597_);

        // Consume blood bar always
        setBloodBar(player, 0);

        // 15 second cooldown
        CustomTechniqueHelper.applyCustomCooldown(player, CharlesBernardTechnique.BLOOD_COUNTER_COOLDOWN);
        applyJcHudCooldown(player, CharlesBernardTechnique.BLOOD_COUNTER_COOLDOWN);


        // The sound plays only when the stance expires. triggerCounter handles hits itself and
        // doesn't call this method.
        if (!wasHit && player.m_9236_() instanceof ServerLevel world) {
            // Expired without hit: play a sound
            world.m_5594_(null, player.m_20183_(), SoundEvents.f_12347_,
                    SoundSource.PLAYERS, 0.5f, 1.2f);
        }
    }

    /**
     * Trigger a counter when attacked during counter stance.
     */
    public static void triggerCounter(ServerPlayer player, LivingEntity attacker) {
        if (!(player.m_9236_() instanceof ServerLevel world)) return;

        // Exit counter stance
        player.getPersistentData().m_128473_(COUNTER_STANCE_ACTIVE_TAG);
        // The stance is cleared before the teleport and damage, so from here on the player no
        // longer reads as in stance.
        player.getPersistentData().m_128473_(COUNTER_STANCE_END_TAG);
        player.m_21195_(MobEffects.f_19597_);
        setBloodBar(player, 0); // Consume blood bar on counter

        // Teleport behind attacker (backstab)
        Vec3 attackerPos = attacker.m_20182_();
        Vec3 attackerLook = attacker.m_20154_();
        // This is 1.5 blocks opposite the attacker's full look vector. Pitch also shifts Y: an
        // attacker looking down puts the player above them.
        Vec3 behindPos = attackerPos.m_82546_(attackerLook.m_82490_(1.5));
        player.m_6021_(behindPos.f_82479_, behindPos.f_82480_, behindPos.f_82481_);

        // Compute yaw to face the attacker and apply it to body and head
        double dxFace = attacker.m_20185_() - player.m_20185_();
        double dzFace = attacker.m_20189_() - player.m_20189_();
        // Converts atan2 to yaw, where 0 faces +Z. Example: an attacker straight at +Z gives
        // atan2(1,0) = 90°, minus 90 = 0.
        float yaw = (float) (Math.atan2(dzFace, dxFace) * (180.0 / Math.PI)) - 90.0f;
        player.m_146922_(yaw);
        player.m_5616_(yaw);

        // Deal damage (grade-scaled)
        float damage = getGradeScaledCounterDamage(player);
        // Damage is computed after the teleport; the damage source is the player.
        attacker.m_6469_(world.m_269111_().m_269075_(player), damage);

        // Apply knockback away from player
        double kx = player.m_20185_() - attacker.m_20185_();
        double kz = player.m_20189_() - attacker.m_20189_();
        // The arguments point from attacker to player. Knockback pushes the opposite way, so the
        // attacker moves away from the player.
        attacker.m_147240_(0.9f, kx, kz);

        // Gain 1 Counter Charge
        addCounterCharge(player);
        setLastCounteredEntity(player, attacker.m_20148_());

        // Visual feedback
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 1.2f);

        // 15 second cooldown on counter hit
        CustomTechniqueHelper.applyCustomCooldown(player, CharlesBernardTechnique.BLOOD_COUNTER_COOLDOWN);
        applyJcHudCooldown(player, CharlesBernardTechnique.BLOOD_COUNTER_COOLDOWN);
    }

    /**
     * Called every tick to update counter stance state.
     */
    public static void tickCounterStance(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(COUNTER_STANCE_ACTIVE_TAG)) return;

        long endTime = player.getPersistentData().m_128454_(COUNTER_STANCE_END_TAG);
        // Reaching the end tick counts as expiry with no hit, which consumes the bar and starts
        // the 300-tick cooldown.
        if (player.m_9236_().m_46467_() >= endTime) {
            endCounterStance(player, false);
        }
    }

    public static Vec3 flatLook(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // When looking straight up or down, the horizontal length is under 0.01. +X is used
        // instead so normalising never divides by zero.
        if (dir.m_82556_() < 0.0001) {
            dir = new Vec3(1.0, 0.0, 0.0);
        }
        return dir.m_82541_();
    }

    public static Vec3 computeDest(ServerLevel world, LivingEntity target, Vec3 pushDir,
                                   double dist) {
        Vec3 desired = target.m_20182_().m_82549_(pushDir.m_82490_(dist));

        // Use world heightmap to find the surface at the destination XZ.
        int x = Mth.m_14107_(desired.f_82479_);
        int z = Mth.m_14107_(desired.f_82481_);
        int surfaceY = world.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x, z);

        // Place the entity just above the surface
        return new Vec3(desired.f_82479_, surfaceY + 0.05, desired.f_82481_);
    }

    // ===================== PREDICTION LOCK =====================

    private static LivingEntity raycastTarget(ServerLevel world, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(range));

        // The search box is swept along the full ray and grown by 1 block, so entities near the
        // line are candidates. The ray test then decides the actual hit.
        AABB box = player.m_20191_()
                .m_82369_(look.m_82490_(range))
                .m_82400_(1.0);

        Predicate<Entity> filter = e -> e instanceof LivingEntity le
                && le.m_6084_()
                && e != player;

        EntityHitResult hit = ProjectileUtil.m_37304_(world, player, eye, end, box, filter);
        if (hit != null && hit.m_82443_() instanceof LivingEntity le) {
            return le;
        }
        return null;
    }

    /**
     * Prefer an entity that is near the crosshair and in front of the camera.
     * This makes the ability usable even if you're slightly off-target vs strict raycast.
     */
    private static LivingEntity findBestTargetInFront(ServerLevel world, ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();

        // A dot of 0.35 accepts entities within about 69.5° of the look direction on each side.
        double minDot = 0.35; // ~70 degrees cone
        // The vertical reach is 0.6 of the range: 12 blocks for range 20. Box corners lie beyond
        // the range, so distance is rechecked below.
        AABB box = player.m_20191_().m_82377_(range, range * 0.6, range);

        LivingEntity best = null;
        double bestScore = -1e9;

        for (LivingEntity le : world.m_6443_(LivingEntity.class, box, e -> e.m_6084_() && e != player)) {
            Vec3 center = le.m_20182_().m_82520_(0.0, le.m_20206_() * 0.5, 0.0);
            Vec3 to = center.m_82546_(eye);
            double dist = to.m_82553_();
            if (dist <= 0.001 || dist > range) continue;

            Vec3 dir = to.m_82490_(1.0 / dist);
            double dot = look.m_82526_(dir);
            if (dot < minDot) continue;

            // Higher dot/closer wins
            double score = (dot * 3.0) - (dist / range);
            if (score > bestScore) {
                bestScore = score;
                best = le;
            }
        }
        return best;
    }

    public static LivingEntity selectPredictionTarget(ServerLevel world, ServerPlayer player, double range) {
        // An exact raycast hit always wins over the cone search. Returns null if neither finds a
        // living entity.
        LivingEntity hit = raycastTarget(world, player, range);
        if (hit != null) return hit;
        return findBestTargetInFront(world, player, range);
    }

    /**
     * Prediction Lock: move the best available target 5 blocks forward along the player's
     * horizontal facing direction, placed on the terrain, and spawn a particle effect there.
     *
     * @return true when the ability was successfully used.
     */
    public static boolean executePredictionLock(ServerLevel world, ServerPlayer player) {
        // Checked before target search and cost, so a failed use keeps charges and curse power.
        if (getCounterCharges(player) < CharlesBernardTechnique.COUNTER_CHARGES_REQUIRED) return false;

        LivingEntity target = selectPredictionTarget(world, player, CharlesBernardTechnique.PREDICTION_LOCK_RANGE);
        if (target == null) return false;

        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null) return false;

        double ce = CustomTechniqueHelper.getPlayerCursePower(vars);
        if (ce < CharlesBernardTechnique.PREDICTION_LOCK_COST) return false;

        CustomTechniqueHelper.setPlayerCursePower(vars, ce - CharlesBernardTechnique.PREDICTION_LOCK_COST);
        CustomTechniqueHelper.syncPlayerVariables(vars, player);

        // Consume all 3 charges
        setCounterCharges(player, getCounterCharges(player) - CharlesBernardTechnique.COUNTER_CHARGES_REQUIRED);

        // Compute horizontal forward direction (flat XZ, normalised)
        Vec3 pushDir = flatLook(player);

        // --- Target launch: 5 blocks in the same direction, placed on terrain ---
        Vec3 dest = computeDest(world, target, pushDir, CharlesBernardTechnique.PREDICTION_PUSH_DISTANCE);

        // Players keep their own yaw and pitch.
        if (target instanceof ServerPlayer tp) {
            // Players are moved through their connection so the client receives the new position.
            tp.f_8906_.m_9774_(
                    dest.f_82479_, dest.f_82480_, dest.f_82481_,
                    tp.m_146908_(), tp.m_146909_()
            );
        } else {
            target.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        }

        // Visual feedback at landing position
        world.m_8767_(ParticleTypes.f_123789_,
                dest.f_82479_,
                dest.f_82480_ + 1.0,
                dest.f_82481_,
                12,
                0.25, 0.35, 0.25, 0.02);

        // The target has already moved, so the sound plays at the landing spot.
        world.m_5594_(null, target.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.6f, 1.2f);

        CustomTechniqueHelper.applyCustomCooldown(player, CharlesBernardTechnique.PREDICTION_LOCK_COOLDOWN);
        applyJcHudCooldown(player, CharlesBernardTechnique.PREDICTION_LOCK_COOLDOWN);
        return true;
    }

    // ===================== GRADE-SCALED DAMAGE =====================


    /**
     * Get counter damage scaled by player's sorcerer grade.
     * No grade (weakest) = 31, special grade (strongest) = 171
     */
    private static float getGradeScaledCounterDamage(Player player) {
        int idx = getPlayerGradeIndex(player);
        // Indices above 7 are clamped to the last entry. Example: index 7 gives 171.
        return COUNTER_DAMAGE[Math.min(idx, COUNTER_DAMAGE.length - 1)];
    }

    /**
     * Returns 0-7 representing the player's sorcerer grade from advancements
     * (no grade → idx 0, grade 4 → idx 1, special grade → idx 7).
     */
    private static int getPlayerGradeIndex(Player player) {
        // Non-server players and any failure give index 0, which is the lowest damage.
        if (!(player instanceof ServerPlayer serverPlayer)) return 0;
        try {
            MinecraftServer server = serverPlayer.m_20194_();
            if (server == null) return 0;
            ServerAdvancementManager advManager = server.m_129889_();
            PlayerAdvancements playerAdv = serverPlayer.m_8960_();
            // Checked from highest to lowest, so a player holding several grade advancements gets
            // the highest.
            if      (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_special")) return 7;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_1"))       return 6;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_1_semi"))  return 5;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_2"))       return 4;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_2_semi"))  return 3;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_3"))       return 2;
            else if (hasAdvancement(playerAdv, advManager, "jujutsucraft:sorcerer_grade_4"))       return 1;
        } catch (Exception ignored) {}
        return 0;
    }

    private static boolean hasAdvancement(
            PlayerAdvancements playerAdv,
            ServerAdvancementManager manager,
            String advancementId) {
        Advancement advancement =
                manager.m_136041_(new ResourceLocation(advancementId));
        // An advancement id that doesn't exist counts as not earned.
        if (advancement == null) return false;
        return playerAdv.m_135996_(advancement).m_8193_();
    }
}
