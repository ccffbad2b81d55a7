/*
 * Implements a three-ability technique, numbered 2000, on slots 3 to 5; slots 0 to 2 are reported
 * as basic attacks with no cost or cooldown. A caller runs an ability through executeAbility on
 * the server level and then asks getCooldownTicks for the same slot. Howl writes a fear mark (an
 * end tick plus the owner's UUID) into the persistent data of each entity it catches. Pounce reads
 * that mark, and when it strikes a mark owned by its user it sets a thread-local flag that
 * shortens the next pounce cooldown query. Totality stores its own end tick on the player and
 * sends it through DivineDogNetwork. The static helpers let other code test and clear both kinds
 * of timed state, which are removed only when they are read after expiry.
 */
package com.renteren.fenleno.techniques.divinedog;

import com.renteren.fenleno.techniques.core.CustomTechnique;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has no instance fields, so every method depends only on its arguments, the entity persistent
 * data it reads and writes, and the thread-local pounce flag.
 */
public class DivineDogTechnique implements CustomTechnique {

    public static final double TECHNIQUE_ID = 2000.0;

    // === slot definitions ===
    private static final int POUNCE_SLOT = 3;
    /**
     * Slots 3 to 5 are the custom abilities. getMaxSlot returns TOTALITY_SLOT, so adding a slot
     * past 5 means moving that bound and the range in isCustomAbility as well.
     */
    private static final int HOWL_SLOT = 4;
    private static final int TOTALITY_SLOT = 5;

    // === cooldowns (ticks) ===
    private static final int POUNCE_COOLDOWN = 200; // 10 seconds
    /**
     * Returned in place of POUNCE_COOLDOWN only once, after a pounce that struck a mark owned by
     * its user. At 20 ticks per second this halves the wait from 10 to 5 seconds.
     */
    private static final int POUNCE_COOLDOWN_MARKED = 100; // 5s reduced when hitting marked target
    private static final int HOWL_COOLDOWN = 500; // 25 seconds
    private static final int TOTALITY_COOLDOWN = 800; // 40 seconds

    // === costs ===
    private static final double POUNCE_COST = 170;
    /**
     * Only reported through getSlotCost; nothing in this class deducts the cost, so charging it is
     * left to the caller.
     */
    private static final double HOWL_COST = 250;
    private static final double TOTALITY_COST = 500;

    // === fear mark ===
    private static final int FEAR_MARK_DURATION = 300; // 15 seconds

    /**
     * Used both as the offset for the stored end tick and as the length of the three self effects,
     * so the tag and the effects both last 600 ticks from activation.
     */
    private static final int TOTALITY_BUFF_DURATION = 600; // 30 seconds

    /**
     * Length of both effects that Totality puts on every entity inside TOTALITY_BLIND_RANGE.
     */
    private static final int TOTALITY_BLIND_DURATION = 200;
    /**
     * Length of the dash path that is sampled for hits; with 16 steps the samples are 0.5 blocks
     * apart.
     */
    private static final double POUNCE_DISTANCE = 8.0;
    /**
     * Range is checked twice: the search box is the player's box grown by 18 on each side, and
     * entities whose mid-height point is more than 18 blocks from the eyes are then dropped.
     */
    private static final double HOWL_RANGE = 18.0;
    /**
     * Used as a half-angle. minDot is cos 75° ≈ 0.259, so the cone is 150 degrees across.
     */
    private static final double HOWL_CONE_ANGLE = 75.0;
    /**
     * Grows the player's bounding box by 3 on each side with no distance or angle filter
     * afterwards, so entities in the box corners are affected too.
     */
    private static final double TOTALITY_BLIND_RANGE = 3.0;

    // index 0 = no grade, 1 = grade 4 ... 7 = special grade
    private static final float[] GRADE_DAMAGE = { 26.0F, 32.0F, 44.0F, 62.0F, 73.9F, 85.9F, 97.9F, 139.9F };

    // NBT keys
    private static final String FEAR_MARK_END_TAG = "divinedog_fear_mark_end";
    /**
     * Stored beside the end tick. applyFearMark overwrites both keys, so the player who howled
     * most recently owns the mark.
     */
    private static final String FEAR_MARK_OWNER_TAG = "divinedog_fear_mark_owner";
    /**
     * Public so other code can read it. The value is an absolute game-time tick, not a duration.
     */
    public static final String TOTALITY_ACTIVE_TAG = "divinedog_totality_end";

    // track if pounce hit a marked target (for reduced cooldown)
    private static final ThreadLocal<Boolean> POUNCE_HIT_MARKED = ThreadLocal.withInitial(() -> false);

    @Override
    public double getTechniqueId() {
        return TECHNIQUE_ID;
    }

    @Override
    public String getTechniqueName() {
        return "Divine Dog";
    }

    @Override
    public int getMinSlot() {
        return 0;
    }

    @Override
    public int getMaxSlot() {
        return TOTALITY_SLOT;
    }

    @Override
    public String getSlotDisplayName(int slot) {
        return switch (slot) {
            // Basic attack slots resolve translation keys to their current text, while the ability
            // slots use fixed English names.
            case 0 -> Component.m_237115_("jujutsu.technique.attack1").getString();
            case 1 -> Component.m_237115_("jujutsu.technique.attack2").getString();
            case 2 -> Component.m_237115_("jujutsu.technique.attack3").getString();
            case 3 -> "Divine Dog: Pounce";
            case 4 -> "Divine Dog: Howl";
            case 5 -> "Divine Dog: Totality";
            default -> "Unknown";
        };
    }

    @Override
    public double getSlotCost(int slot) {
        return switch (slot) {
            case 3 -> POUNCE_COST;
            case 4 -> HOWL_COST;
            case 5 -> TOTALITY_COST;
            // Basic attack slots and any slot outside 3 to 5 cost 0.
            default -> 0;
        };
    }

    @Override
    public boolean isBasicAttack(int slot) {
        return slot >= 0 && slot <= 2;
    }

    @Override
    public boolean isCustomAbility(int slot) {
        return slot >= POUNCE_SLOT && slot <= TOTALITY_SLOT;
    }

    @Override
    public int getCooldownTicks(int slot) {
        // if pounce hit a marked target, cooldown was reduced
        if (slot == POUNCE_SLOT && POUNCE_HIT_MARKED.get()) {
            // Cleared before returning, so a second query falls back to 200 ticks. The flag only
            // reaches here if executeAbility and this call run on the same thread, in that order.
            POUNCE_HIT_MARKED.set(false);
            return POUNCE_COOLDOWN_MARKED;
        }
        return switch (slot) {
            case POUNCE_SLOT -> POUNCE_COOLDOWN;
            case HOWL_SLOT -> HOWL_COOLDOWN;
            case TOTALITY_SLOT -> TOTALITY_COOLDOWN;
            default -> 0;
        };
    }

    @Override
    public boolean executeAbility(int slot, ServerLevel world, Player player) {
        // Reset first so a flag left over from an earlier call on this thread cannot shorten the
        // cooldown of any ability; only executePounce sets it again.
        POUNCE_HIT_MARKED.set(false);
        return switch (slot) {
            case POUNCE_SLOT -> executePounce(world, player);
            case HOWL_SLOT -> executeHowl(world, player);
            case TOTALITY_SLOT -> executeTotality(world, player);
            default -> false;
        };
    }

    @Override
    public boolean isCombatAbility(int slot) {
        // Only Pounce counts as a combat ability; Howl and Totality return false.
        return slot == POUNCE_SLOT;
    }

    // ========================================
    // pounce: dash forward through multiple targets
    // ========================================

    private boolean executePounce(ServerLevel world, Player player) {
        Vec3 startPos = player.m_20182_();
        // Worked example of the flattening below: a look of (0, 0.6, 0.8) becomes (0, 0.18, 0.8),
        // which renormalizes to about (0, 0.22, 0.98).
        Vec3 lookVec = player.m_20154_().m_82541_();
        // flatten the vertical component of the dash
        Vec3 dashDirection = new Vec3(lookVec.f_82479_, lookVec.f_82480_ * 0.3, lookVec.f_82481_).m_82541_();

        // Read once per dash. Every target takes the same amount, marked or not; a mark only
        // changes the effects and the cooldown flag.
        float baseDamage = getGradeScaledDamage(player);
        boolean hitMarkedTarget = false;
        // Entity ids that have already been struck. Samples are 0.5 apart but the box is 1.8 wide,
        // so one target usually falls in several samples and would otherwise be hit several times.
        Set<Integer> hitEntities = new HashSet<>();

        // sample the dash path at increments to find entities along the way
        int steps = 16;
        // 8.0 / 16 = 0.5 blocks per step.
        double stepDistance = POUNCE_DISTANCE / steps;
        Vec3 currentPos = startPos;

        // The inclusive bound gives 17 samples, at 0, 0.5, … 8.0 blocks along the path. All of
        // them are checked from the start position before the player is given any velocity.
        for (int i = 0; i <= steps; i++) {
            // check for entities near the current position
            AABB playerHitbox = new AABB(
                    currentPos.f_82479_ - 0.9, currentPos.f_82480_, currentPos.f_82481_ - 0.9,
                    currentPos.f_82479_ + 0.9, currentPos.f_82480_ + 1.8, currentPos.f_82481_ + 0.9);

            // The player is passed as the entity to leave out, and the predicate keeps only
            // LivingEntity instances, so the cast below cannot fail.
            var nearbyEntities = world.m_6249_(player, playerHitbox,
                    e -> e instanceof LivingEntity && e.m_6084_());

            for (var entity : nearbyEntities) {
                if (hitEntities.contains(entity.m_19879_()))
                    continue;

                LivingEntity target = (LivingEntity) entity;
                hitEntities.add(entity.m_19879_());

                // check if this player owns the target's fear mark
                boolean isMarked = isFearMarkOwner(target, player);

                // A new damage source is built from the player for each target.
                DamageSource damageSource = world.m_269111_().m_269075_(player);
                target.m_6469_(damageSource, baseDamage);

                // knockback along the dash direction
                target.m_147240_(0.4, -dashDirection.f_82479_, -dashDirection.f_82481_);

                // hit effects
                world.m_8767_(ParticleTypes.f_123797_,
                        target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                        12, 0.2, 0.2, 0.2, 0.15);
                world.m_8767_(ParticleTypes.f_123746_,
                        target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                        6, 0.15, 0.15, 0.15, 0.03);

                if (isMarked) {
                    // One marked hit is enough to earn the reduced cooldown for the whole dash.
                    hitMarkedTarget = true;
                    // extra particles on marked targets
                    world.m_8767_(ParticleTypes.f_123745_,
                            target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                            15, 0.3, 0.3, 0.3, 0.08);
                    world.m_5594_(null, target.m_20183_(),
                            SoundEvents.f_12619_, SoundSource.PLAYERS, 0.8F, 1.3F);
                }
            }

            // dash particle trail
            world.m_8767_(ParticleTypes.f_123745_,
                    currentPos.f_82479_, currentPos.f_82480_ + 0.5, currentPos.f_82481_,
                    2, 0.1, 0.1, 0.1, 0.015);
            world.m_8767_(ParticleTypes.f_123762_,
                    currentPos.f_82479_, currentPos.f_82480_ + 0.3, currentPos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.005);

            // move to next position
            currentPos = currentPos.m_82549_(dashDirection.m_82490_(stepDistance));
        }

        // apply the dash velocity to the player
        player.m_20256_(dashDirection.m_82490_(2.8));
        player.f_19864_ = true;

        // sounds
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12619_, SoundSource.PLAYERS, 1.5F, 0.8F);
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.0F, 0.6F);

        // if marked target was hit, set the reduced cooldown
        if (hitMarkedTarget) {
            // Read and then cleared by getCooldownTicks; nothing else in this class reads it.
            POUNCE_HIT_MARKED.set(true);
            world.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12620_, SoundSource.PLAYERS, 0.6F, 1.5F);
        }

        // Reports success even when nothing was hit.
        return true;
    }

    // ========================================
    // howl: cone-based fear mark
    // ========================================

    private boolean executeHowl(ServerLevel world, Player player) {
        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20154_();
        double halfAngleRad = Math.toRadians(HOWL_CONE_ANGLE);
        double minDot = Math.cos(halfAngleRad);

        // particle cone visualization
        for (int distance = 1; distance <= (int) HOWL_RANGE; distance++) {
            // Ring n holds 5n particles, so the 18 rings draw 855 in total.
            int particlesAtDistance = distance * 5;
            // tan 75° ≈ 3.73; with the 0.4 factor below, the drawn radius grows by about 1.49
            // blocks per block of distance. The drawing is for display only, and the dot test
            // below alone decides who is marked.
            double spreadAtDistance = distance * Math.tan(halfAngleRad);
            for (int i = 0; i < particlesAtDistance; i++) {
                double angle = 2 * Math.PI * i / particlesAtDistance;
                Vec3 up = new Vec3(0, 1, 0);
                // Rebuilt for every particle, yet it depends only on lookVec. right and actualUp
                // are both perpendicular to the look direction and to each other, which makes the
                // ring lie across the view.
                Vec3 right = lookVec.m_82537_(up).m_82541_();
                Vec3 actualUp = right.m_82537_(lookVec).m_82541_();

                Vec3 particlePos = eyePos
                        .m_82549_(lookVec.m_82490_(distance))
                        .m_82549_(right.m_82490_(Math.cos(angle) * spreadAtDistance * 0.4))
                        .m_82549_(actualUp.m_82490_(Math.sin(angle) * spreadAtDistance * 0.4));

                world.m_8767_(ParticleTypes.f_123746_,
                        particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_,
                        1, 0.05, 0.05, 0.05, 0.01);
            }
        }

        // find all entities in range and check if they are in the cone
        AABB searchBox = player.m_20191_().m_82400_(HOWL_RANGE);
        var nearbyEntities = world.m_6443_(LivingEntity.class, searchBox,
                e -> e != player && e.m_6084_());

        int enemiesMarked = 0;
        for (LivingEntity entity : nearbyEntities) {
            Vec3 toEntity = entity.m_20182_().m_82520_(
                    0, entity.m_20206_() / 2.0F, 0)
                    .m_82546_(eyePos);
            // Measured from the eyes to the entity's mid-height; for example, an entity 2 tall
            // with its feet at y 64 is measured to y 65.
            double distance = toEntity.m_82553_();
            if (distance > HOWL_RANGE)
                continue;

            // toEntity is normalized so that the dot can be compared directly with minDot.
            double dot = lookVec.m_82526_(toEntity.m_82541_());
            if (dot >= minDot) {
                // Replaces any existing mark, including one owned by another player, and restarts
                // the 300-tick timer.
                applyFearMark(entity, player, FEAR_MARK_DURATION);

                // visual effect on marked target
                world.m_8767_(ParticleTypes.f_123745_,
                        entity.m_20185_(), entity.m_20186_() + entity.m_20206_() + 0.5, entity.m_20189_(),
                        20, 0.3, 0.3, 0.3, 0.03);

                enemiesMarked++;
            }
        }

        // howl sound
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 2.0F, 0.4F);

        // feedback
        if (enemiesMarked > 0) {
            // This extra sound plays only if at least one entity was marked.
            world.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11894_, SoundSource.PLAYERS, 0.4F, 1.5F);
        }

        return true;
    }

    // ========================================
    // totality: self buffs + blind burst
    // ========================================

    private boolean executeTotality(ServerLevel world, Player player) {
        // --- activate buff ---
        long endTick = world.m_46467_() + TOTALITY_BUFF_DURATION;
        // Stored as absolute game time. isTotalityActive compares the current time with it and
        // removes the tag once that time is reached.
        player.getPersistentData().m_128356_(TOTALITY_ACTIVE_TAG, endTick);
        if (player instanceof ServerPlayer sp) {
            // Only a ServerPlayer has the end tick broadcast; for any other Player the tag is only
            // stored.
            DivineDogNetwork.broadcastTotality(sp, endTick);
        }

        // self buffs
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, TOTALITY_BUFF_DURATION, 2, false, false));
        // This effect and the next are at amplifier 0, below the amplifier 2 effect above. All
        // three are created non-ambient and with their particles hidden.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, TOTALITY_BUFF_DURATION, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, TOTALITY_BUFF_DURATION, 0, false, false));

        // --- ground circle of particles ---
        for (int i = 0; i < 36; i++) {
            // 36 angles 10 degrees apart, each drawn at radii 1 to 4, give 144 ground points; only
            // the outer ring at radius 4 gets the second particle.
            double angle = 2 * Math.PI * i / 36.0;
            for (int r = 1; r <= 4; r++) {
                double x = player.m_20185_() + Math.cos(angle) * r;
                double z = player.m_20189_() + Math.sin(angle) * r;
                world.m_8767_(ParticleTypes.f_123762_, x, player.m_20186_() + 0.1, z,
                        2, 0.1, 0.05, 0.1, 0.02);

                if (r == 4) {
                    world.m_8767_(ParticleTypes.f_123745_, x, player.m_20186_() + 0.2, z,
                            3, 0.1, 0.1, 0.1, 0.03);
                }
            }
        }

        // --- vertical particle pillar ---
        for (int y = 0; y < 8; y++) {
            // Eight layers, from the feet up to 7 blocks above them.
            double yPos = player.m_20186_() + y;
            world.m_8767_(ParticleTypes.f_123745_,
                    player.m_20185_(), yPos, player.m_20189_(), 15, 0.3, 0.1, 0.3, 0.05);
            world.m_8767_(ParticleTypes.f_123746_,
                    player.m_20185_(), yPos, player.m_20189_(), 10, 0.4, 0.1, 0.4, 0.03);
        }

        // --- burst particles at the player ---
        world.m_8767_(ParticleTypes.f_123813_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 3, 0.5, 0.5, 0.5, 0);
        world.m_8767_(ParticleTypes.f_123745_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 50, 1.5, 1.0, 1.5, 0.15);
        world.m_8767_(ParticleTypes.f_123747_,
                player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 1, 0, 0, 0, 0);

        // rising spiral that narrows with height
        for (int i = 0; i < 60; i++) {
            // The angle advances by 1/20 of a turn, so the 60 points make three full turns.
            // Meanwhile the height climbs from 0 to 5.9 and the radius shrinks from 1.5 to 0.91.
            double angle = 2 * Math.PI * i / 20.0;
            double height = i * 0.1;
            double radius = 1.5 - height * 0.1;
            if (radius > 0) {
                double x = player.m_20185_() + Math.cos(angle) * radius;
                double z = player.m_20189_() + Math.sin(angle) * radius;
                world.m_8767_(ParticleTypes.f_123745_, x, player.m_20186_() + height, z,
                        1, 0, 0, 0, 0);
            }
        }

        // --- blind + knockback nearby enemies ---
        AABB blindBox = player.m_20191_().m_82400_(TOTALITY_BLIND_RANGE);
        // Leaves out the user. Unlike Howl there is no facing test, so entities behind the player
        // are caught as well.
        var nearbyEntities = world.m_6443_(LivingEntity.class, blindBox,
                e -> e != player && e.m_6084_());

        for (var entity : nearbyEntities) {
            LivingEntity target = entity;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, TOTALITY_BLIND_DURATION, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, TOTALITY_BLIND_DURATION, 0, false, false));

            // Direction from the user to the target, normalized in 3D; only its x and z parts feed
            // the strength-1.0 knockback.
            Vec3 knockDir = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
            target.m_147240_(1.0, -knockDir.f_82479_, -knockDir.f_82481_);

            world.m_8767_(ParticleTypes.f_123762_,
                    target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), 15, 0.3, 0.3, 0.3, 0.05);
        }

        // --- sounds ---
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12563_, SoundSource.PLAYERS, 0.8F, 1.5F);
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 0.6F);
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 2.5F, 0.2F);
        world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.2F);

        return true;
    }

    // ========================================
    // static helpers
    // ========================================

    public static boolean isTotalityActive(Player player) {
        // False when the tag was never written or has already been removed.
        if (!player.getPersistentData().m_128441_(TOTALITY_ACTIVE_TAG))
            return false;
        long endTime = player.getPersistentData().m_128454_(TOTALITY_ACTIVE_TAG);
        // Expiry is lazy: the tag is removed here on the first check at or after the end tick, so
        // the stored data can hold a past tick until something asks.
        if (player.m_9236_().m_46467_() >= endTime) {
            player.getPersistentData().m_128473_(TOTALITY_ACTIVE_TAG);
            return false;
        }
        return true;
    }

    public static float getGradeScaledDamage(Player player) {
        int gradeIndex = getPlayerGradeIndex(player);
        // Math.min only clamps the upper end. getPlayerGradeIndex returns 0 to 7, matching the
        // eight entries; for example grade_2 gives index 4 and 73.9 damage.
        return GRADE_DAMAGE[Math.min(gradeIndex, GRADE_DAMAGE.length - 1)];
    }

    public static int getPlayerGradeIndex(Player player) {
        // Only server players are graded. Any other Player, a missing server or a thrown exception
        // all give index 0, which is 26.0 damage.
        if (player instanceof ServerPlayer serverPlayer) {
            try {
                var server = serverPlayer.m_20194_();
                if (server == null)
                    return 0;
                var advManager = server.m_129889_();
                var playerAdv = serverPlayer.m_8960_();
                // Checked from the highest grade down, so a player holding several grade
                // advancements gets the highest one.
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_special"))
                    return 7;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_1"))
                    return 6;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_1_semi"))
                    return 5;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_2"))
                    return 4;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_2_semi"))
                    return 3;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_3"))
                    return 2;
                if (hasAdvancement(playerAdv, advManager,
                        "jujutsucraft:sorcerer_grade_4"))
                    return 1;
            } catch (Exception e) {
                // fall back to no grade
            }
        }
        return 0;
    }

    private static boolean hasAdvancement(PlayerAdvancements playerAdv,
            ServerAdvancementManager manager, String advancementId) {
        Advancement advancement = manager
                .m_136041_(new ResourceLocation(advancementId));
        // An id the manager does not know counts as not earned instead of failing.
        if (advancement == null)
            return false;
        return playerAdv.m_135996_(advancement).m_8193_();
    }

    public static void applyFearMark(LivingEntity target, Player owner, int durationTicks) {
        // The end time is absolute game time in the target's own level.
        long endTime = target.m_9236_().m_46467_() + durationTicks;
        target.getPersistentData().m_128356_(FEAR_MARK_END_TAG, endTime);
        target.getPersistentData().m_128362_(FEAR_MARK_OWNER_TAG, owner.m_20148_());
    }

    public static boolean hasFearMark(LivingEntity target) {
        if (!target.getPersistentData().m_128441_(FEAR_MARK_END_TAG))
            return false;
        long endTime = target.getPersistentData().m_128454_(FEAR_MARK_END_TAG);
        // As with the Totality tag, an expired mark is cleared only when read here.
        // isFearMarkOwner and getFearMarkOwner both go through this check first, so neither
        // reports a stale owner.
        if (target.m_9236_().m_46467_() >= endTime) {
            clearFearMark(target);
            return false;
        }
        return true;
    }

    public static boolean isFearMarkOwner(LivingEntity target, Player player) {
        if (!hasFearMark(target))
            return false;
        // Covers an end tag that is present without an owner.
        if (!target.getPersistentData().m_128441_(FEAR_MARK_OWNER_TAG))
            return false;
        UUID ownerUUID = target.getPersistentData().m_128342_(FEAR_MARK_OWNER_TAG);
        return ownerUUID.equals(player.m_20148_());
    }

    public static UUID getFearMarkOwner(LivingEntity target) {
        // Null means either no live mark or no stored owner.
        if (!hasFearMark(target))
            return null;
        if (!target.getPersistentData().m_128441_(FEAR_MARK_OWNER_TAG))
            return null;
        return target.getPersistentData().m_128342_(FEAR_MARK_OWNER_TAG);
    }

    public static void clearFearMark(LivingEntity target) {
        // Both keys are removed together, so the end tick and the owner go as one pair.
        target.getPersistentData().m_128473_(FEAR_MARK_END_TAG);
        target.getPersistentData().m_128473_(FEAR_MARK_OWNER_TAG);
    }

    @Override
    public boolean hasSwitchableTechnique() {
        // Each of the shared technique features below is turned off; the technique offers only its
        // basic attacks and the three custom abilities.
        return false;
    }

    @Override
    public boolean hasMainTechnique() {
        return false;
    }

    @Override
    public boolean hasDomainAmplification() {
        return false;
    }

    @Override
    public boolean hasReverseCursedTechnique() {
        return false;
    }

    @Override
    public boolean hasSimpleDomain() {
        return false;
    }

    @Override
    public boolean hasDomainExpansion() {
        return false;
    }

    @Override
    public String getDomainExpansionName() {
        return "Chimera Shadow Garden";
    }
}
