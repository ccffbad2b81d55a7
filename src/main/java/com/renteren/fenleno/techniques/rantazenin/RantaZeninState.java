/*
 * Holds the Ranta Zenin gaze state in two persistent-data tags on the player, an active flag and
 * the target's UUID, and implements both abilities. toggleParalyzingGaze either stops an active
 * gaze or tags the best-scoring living entity in a forward cone. tickGaze, driven each tick by the
 * event handler, re-resolves that UUID, checks CE and line of sight, then drains CE and refreshes
 * effects. Every failure path goes through stopGaze, which clears both tags and applies the normal
 * cooldown. Frame Collapse keeps no state: one cone sweep stuns and slows each hit and darkens the
 * caster.
 */
package com.renteren.fenleno.techniques.rantazenin;

import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Binary state + runtime mechanics for the Ranta Zenin technique.
 *
 * Paralyzing Gaze (slot 3): While the gaze is active, Ranta's gaze maintains
 * a sustained Slowness 6 plus the other gaze effects on the target (effect duration
 * 25 ticks, refreshed by the gaze tick). The instant she breaks gaze or leaves the
 * maintain cone, no further refresh occurs and the effects naturally expire.
 *
 * Toggleable: pressing slot 3 again ends the gaze early.
 *
 * Costs: 3.75 CE/tick (75 CE/s). 5-second whiff cooldown when no target.
 */
public final class RantaZeninState {

    private RantaZeninState() {}

    /**
     * Persistent-data keys; the active flag and the target UUID are written together in startGaze
     * and removed together in stopGaze.
     */
    private static final String GAZE_ACTIVE_TAG = "ranta_gaze_active";
    private static final String GAZE_TARGET_TAG = "ranta_gaze_target";

    /**
     * The start range of 22 is shorter than GAZE_MAINTAIN_RANGE of 28, so a target picked at 20
     * blocks can back off to 28 before the gaze breaks.
     */
    public static final double GAZE_RANGE = 22.0;
    /**
     * These are dot-product thresholds against the direction to the target's mid-height. 0.5 is
     * about a 60° half-angle, used both to start and to maintain.
     */
    public static final double GAZE_AIM_CONE = 0.5;
    public static final double GAZE_MAINTAIN_RANGE = 28.0;
    public static final double GAZE_MAINTAIN_CONE = 0.5;
    public static final int GAZE_SLOWNESS_AMPLIFIER = 6;
    /**
     * Effects last 25 ticks but tickGaze refreshes them every 5 game ticks, so they hold while the
     * gaze holds and run out within 25 ticks after it stops.
     */
    public static final int GAZE_EFFECT_DURATION = 25;
    /**
     * Subtracted once per tick and clamped at zero; the gaze stops on the first tick that finds CE
     * at or below zero.
     */
    public static final double GAZE_CE_DRAIN_PER_TICK = 3.75; // 75 CE/s

    public static final int COOLDOWN_NORMAL = 400;  // 20s
    public static final int COOLDOWN_WHIFF  = 100;  // 5s
    public static final int SELF_BLIND_TICKS = 60;  // 3s

    /**
     * Returns false both when an active gaze is toggled off and when starting fails, so true means
     * only that a new gaze began.
     */
    public static boolean toggleParalyzingGaze(ServerLevel world, Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (isGazeActive(sp)) { stopGaze(sp, StopReason.MANUAL); return false; }
        return startGaze(world, sp);
    }

    private static boolean startGaze(ServerLevel world, ServerPlayer player) {
        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null) return false;
        double ce = CustomTechniqueHelper.getPlayerCursePower(vars);
        // With no CE the attempt still costs the 100-tick whiff cooldown.
        if (ce <= 0) { applyWhiffCooldown(player); return false; }

        // Target selection uses the start range and cone; a miss plays a low sound and applies the
        // whiff cooldown rather than the normal one.
        LivingEntity target = findBestTarget(world, player, GAZE_RANGE, GAZE_AIM_CONE);
        if (target == null) {
            applyWhiffCooldown(player);
            world.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                    SoundSource.PLAYERS, 0.3f, 0.5f);
            return false;
        }
        // Both tags are set only after a target is found; from here tickGaze takes over each tick.
        player.getPersistentData().m_128379_(GAZE_ACTIVE_TAG, true);
        player.getPersistentData().m_128362_(GAZE_TARGET_TAG, target.m_20148_());
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_11851_,
            SoundSource.PLAYERS, 0.7f, 1.3f);
        // The effects go on at once, so the target is held before the first periodic refresh.
        applyGazeEffects(target);
        return true;
    }

    /**
     * Gathers living entities in the box around the player, excluding the player, keeps those
     * within range and at least minDot toward the aim, and returns the highest score dot*2 + (1 -
     * dist/range). With range 22, dot 0.9 at 11 blocks scores 1.8 + 0.5 = 2.3, while dot 0.7 at 2
     * blocks scores 1.4 + 0.91 ≈ 2.31, so the nearer one wins narrowly.
     */
    private static LivingEntity findBestTarget(ServerLevel world, ServerPlayer player, double range, double minDot) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> candidates = world.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e != player);

        LivingEntity best = null;
        // With minDot 0.5, any candidate that passes scores at least 1.0, which is above the -1
        // start.
        double bestScore = -1;
        for (LivingEntity target : candidates) {
            // Aims at the target's mid-height rather than its feet.
            Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0).m_82546_(eye);
            double dist = toTarget.m_82553_();
            // The box corners reach beyond range, so distance is checked again; targets closer
            // than 0.5 are skipped.
            if (dist > range || dist < 0.5) continue;
            double dot = look.m_82526_(toTarget.m_82541_());
            if (dot < minDot) continue;
            double score = dot * 2.0 + (1.0 - dist / range);
            if (score > bestScore) { bestScore = score; best = target; }
        }
        return best;
    }

    /**
     * Puts the 100-tick whiff cooldown into the helper's custom cooldown and, when the
     * COOLDOWN_TIME effect exists, also adds a matching effect on the player.
     */
    private static void applyWhiffCooldown(ServerPlayer player) {
        CustomTechniqueHelper.applyCustomCooldown(player, COOLDOWN_WHIFF);
        MobEffect cd = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME");
        if (cd != null) {
            // The allow window is opened only around adding the effect and closed in finally, so
            // it ends even if adding the effect throws.
            CustomTechniqueHelper.beginAllowJcCooldownApply(player);
            try { player.m_7292_(new MobEffectInstance(cd, COOLDOWN_WHIFF, 0, false, false, true)); }
            finally { CustomTechniqueHelper.endAllowJcCooldownApply(player); }
        }
    }

    public enum StopReason { MANUAL, LOOK_AWAY, OUT_OF_CE, TARGET_GONE }

    public static void stopGaze(ServerPlayer player, StopReason reason) {
        // Returns early when no gaze is active, so a second stop does not reapply the 400-tick
        // cooldown or replay the sound.
        if (!isGazeActive(player)) return;
        ServerLevel world = (ServerLevel) player.m_9236_();
        player.getPersistentData().m_128473_(GAZE_ACTIVE_TAG);
        player.getPersistentData().m_128473_(GAZE_TARGET_TAG);

        // Normal cooldown after any stop regardless of reason
        CustomTechniqueHelper.applyCustomCooldown(player, COOLDOWN_NORMAL);
        net.minecraft.world.effect.MobEffect cd = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME");
        if (cd != null) {
            CustomTechniqueHelper.beginAllowJcCooldownApply(player);
            try { player.m_7292_(new MobEffectInstance(cd, COOLDOWN_NORMAL, 0, false, false, true)); }
            finally { CustomTechniqueHelper.endAllowJcCooldownApply(player); }
        }

        // Running out of CE plays a low 0.5 pitch and blinds Ranta for 60 ticks; every other
        // reason gives a higher 1.4 pitch and no blindness.
        float pitch = (reason == StopReason.OUT_OF_CE) ? 0.5f : 1.4f;
        world.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.5f, pitch);
        if (reason == StopReason.OUT_OF_CE) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, SELF_BLIND_TICKS, 0, false, false, true));
        }
    }

    public static boolean isGazeActive(Player player) {
        // An absent tag reads as false, so a player who never gazed counts as inactive.
        return player.getPersistentData().m_128471_(GAZE_ACTIVE_TAG);
    }

    public static UUID getGazeTargetUUID(Player player) {
        // Checks for the key first and returns null when it is missing.
        if (!player.getPersistentData().m_128441_(GAZE_TARGET_TAG)) return null;
        return player.getPersistentData().m_128342_(GAZE_TARGET_TAG);
    }

    /**
     * Per-tick gaze maintenance. Called from RantaZeninEventHandler with world context.
     * Drains CE, refreshes the gaze effects on the target, breaks gaze if the
     * target moves out of the cone or CE runs dry.
     */
    public static void tickGaze(ServerLevel world, ServerPlayer player) {
        // The checks run in order and each failure ends the gaze with its own reason. Missing
        // vars, a missing UUID, or a dead or unresolved target report TARGET_GONE; empty CE
        // reports OUT_OF_CE; a broken line of sight reports LOOK_AWAY. CE is drained only once all
        // checks pass.
        if (!isGazeActive(player)) return;

        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null) { stopGaze(player, StopReason.TARGET_GONE); return; }

        double ce = CustomTechniqueHelper.getPlayerCursePower(vars);
        if (ce <= 0) { stopGaze(player, StopReason.OUT_OF_CE); return; }

        UUID targetUUID = getGazeTargetUUID(player);
        if (targetUUID == null) { stopGaze(player, StopReason.TARGET_GONE); return; }

        LivingEntity target = resolveTarget(world, targetUUID);
        if (target == null || !target.m_6084_()) { stopGaze(player, StopReason.TARGET_GONE); return; }

        if (!isLookingAt(player, target)) { stopGaze(player, StopReason.LOOK_AWAY); return; }

        // Drain CE directly
        double newCE = Math.max(0, ce - GAZE_CE_DRAIN_PER_TICK);
        // Example: 5.0 CE becomes 1.25 this tick and 0 the next, and the tick after that stops the
        // gaze as OUT_OF_CE.
        CustomTechniqueHelper.setPlayerCursePower(vars, newCE);
        // The new value is pushed to the player's synced variables right after it is set.
        CustomTechniqueHelper.syncPlayerVariables(vars, player);

        // Timing uses absolute game time, so the first refresh, marker or sound after a start may
        // land on any of the next few ticks; the 5-tick refresh stays well inside the 25-tick
        // effect duration.
        if (world.m_46467_() % 5 == 0) applyGazeEffects(target);
        if (world.m_46467_() % 3 == 0) sendGazeMarker(player, target);
        if (world.m_46467_() % 30 == 0) {
            world.m_5594_(null, player.m_20183_(), SoundEvents.f_11737_,
                    SoundSource.PLAYERS, 0.2f, 1.8f);
        }
    }

    /**
     * Applies slowness, a second vanilla effect and, when they are registered, the external
     * backstep-cooldown and stun effects, all for 25 ticks with particles hidden and the icon
     * shown.
     */
    private static void applyGazeEffects(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, GAZE_EFFECT_DURATION, GAZE_SLOWNESS_AMPLIFIER, false, false, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, GAZE_EFFECT_DURATION, 0, false, false, true));
        
        MobEffect backstep = getEffect(RL_BACKSTEP_CD);
        if (backstep != null) target.m_7292_(new MobEffectInstance(backstep, GAZE_EFFECT_DURATION, 0, false, false, true));
        
        MobEffect stun = getEffect(RL_STUN);
        if (stun != null) target.m_7292_(new MobEffectInstance(stun, GAZE_EFFECT_DURATION, 0, false, false, true));
    }

    private static void sendGazeMarker(ServerPlayer caster, LivingEntity target) {
        double x = target.m_20185_();
        double y = target.m_20186_() + target.m_20206_() + 0.3;
        double z = target.m_20189_();
        // The particle packet goes only to the caster's own connection, as one particle 0.3 above
        // the target's head, so other players don't see the marker.
        caster.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(
                ParticleTypes.f_175834_, false,
                x, y, z, 0, 0, 0, 0f,
                1));
    }

    /**
     * The maintain check allows distance up to 28 and needs a dot strictly above 0.5, while the
     * start check also accepts exactly 0.5.
     */
    private static boolean isLookingAt(Player player, LivingEntity target) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_()/2, 0).m_82546_(eye);
        double dist = toTarget.m_82553_();
        if (dist > GAZE_MAINTAIN_RANGE) return false;
        double dot = look.m_82526_(toTarget.m_82541_());
        return dot > GAZE_MAINTAIN_CONE;
    }

    private static LivingEntity resolveTarget(ServerLevel world, UUID uuid) {
        // Players are looked up first, then any entity by UUID; a non-living entity or no match
        // yields null, which tickGaze treats as TARGET_GONE.
        Player p = world.m_46003_(uuid);
        if (p != null) return p;
        Entity e = world.m_8791_(uuid);
        if (e instanceof LivingEntity le) return le;
        return null;
    }

    /**
     * Concussion cone strike (slot 4).
     * Applies long stun + Slowness 6 + Backstep CD to all entities in a wide
     * forward cone (85° half-angle), and gives Ranta Darkness for 6s.
     */
    public static final double FRAME_RANGE      = 25.0;
    public static final double FRAME_CONE_ANGLE = 85.0; // degrees from forward axis
    /**
     * Frame Collapse effects run 120 ticks, much longer than the gaze's 25.
     */
    public static final int   FRAME_EFFECT_DURATION    = 120; // slowness/stun
    public static final int   FRAME_SELF_DARKNESS_TICKS = 120; // 6s self-darkness after cast

    // Effect IDs
    private static final ResourceLocation RL_BACKSTEP_CD = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "cooldown_time_back_step");
    /**
     * Both ids are resolved through getEffect at use time, so an effect the registry lacks is
     * simply skipped.
     */
    private static final ResourceLocation RL_STUN        = ResourceLocation.fromNamespaceAndPath("jujutsucraft", "stun");

    /**
     * Executes Frame Collapse. Applies a heavy slowdown AOE in a cone and
     * gives Ranta Darkness for 6 seconds (self-drawback).
     * Returns true on cast (always succeeds — there's no whiff for FC).
     */
    public static boolean executeFrameCollapse(ServerLevel world, Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;

        MobEffect stun     = getEffect(RL_STUN);
        MobEffect backstep = getEffect(RL_BACKSTEP_CD);

        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_().m_82541_();
        // cos(85°) is about 0.087, so the cone accepts anything within 85 degrees of the look
        // direction, nearly the whole space in front.
        double minDot = Math.cos(Math.toRadians(FRAME_CONE_ANGLE));

        // Draw cone visual before applying effects
        spawnConeVisual(world, eye, look);

        AABB box = sp.m_20191_().m_82400_(FRAME_RANGE);
        int hits = 0;
        // Each living entity other than the caster whose mid-height lies within 25 blocks and
        // inside the cone gets slowness amplifier 6 and, when registered, backstep cooldown and
        // stun, all for 120 ticks.
        for (LivingEntity target : world.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e != sp)) {
            Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_()/2, 0).m_82546_(eye);
            if (to.m_82553_() > FRAME_RANGE) continue;
            double dot = look.m_82526_(to.m_82541_());
            if (dot < minDot) continue;

            // Apply to hit: stun + heavy slow + long backstep CD
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, FRAME_EFFECT_DURATION, 6, false, false, true));
            // Long backstep CD — match stun duration so they really can't dodge
            if (backstep != null) {
                target.m_7292_(new MobEffectInstance(backstep, FRAME_EFFECT_DURATION, 0, false, false, true));
            }
            if (stun != null) {
                target.m_7292_(new MobEffectInstance(stun, FRAME_EFFECT_DURATION, 0, false, false, true));
            }
            hits++;

            // Impact particles on each target
            world.m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_()/2, target.m_20189_(),
                    12, 0.2, 0.2, 0.2, 0.15);
            world.m_8767_(ParticleTypes.f_123810_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_()/2, target.m_20189_(),
                    5, 0.15, 0.15, 0.15, 0.02);
        }

        // Darkness self-drawback — 6 seconds
        sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, FRAME_SELF_DARKNESS_TICKS, 0, false, false, true));

        world.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_,
                SoundSource.PLAYERS, 0.35f, 1.7f);
        // Extra heavy impact sound
        world.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 0.8f, 0.9f);
        return true;
    }

    /**
     * Draws a ring at each whole block d from 1 to 25 along the look axis. Each ring has 12 + 3d
     * points on an ellipse with half-widths 0.3·spread sideways and 0.15·spread upward, where
     * spread = d·tan(85°) ≈ 11.43·d. For d = 2 that gives 18 points with half-widths of about 6.9
     * and 3.4 blocks.
     */
    private static void spawnConeVisual(ServerLevel world, Vec3 eye, Vec3 look) {
        // Sample rings of points along the cone axis and scatter particles there
        Vec3 up = new Vec3(0, 1, 0);
        // right and actualUp form a frame perpendicular to look, so ring points sit around the aim
        // axis instead of along the world axes.
        Vec3 right = look.m_82537_(up).m_82541_();
        Vec3 actualUp = right.m_82537_(look).m_82541_();

        for (int d = 1; d <= (int)FRAME_RANGE; d++) {
            int pointsAtDist = 12 + d * 3; // more points farther out
            double spread = d * Math.tan(Math.toRadians(FRAME_CONE_ANGLE));
            for (int i = 0; i < pointsAtDist; i++) {
                double angle = (double) i / pointsAtDist * Math.PI * 2;
                Vec3 p = eye.m_82549_(look.m_82490_(d))
                    .m_82549_(right.m_82490_(Math.cos(angle) * spread * 0.3))
                    .m_82549_(actualUp.m_82490_(Math.sin(angle) * spread * 0.15));
                world.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0.001);
                // Every third point also gets a second particle type.
                if (i % 3 == 0) {
                    world.m_8767_(ParticleTypes.f_123747_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Any exception from the registry lookup becomes null; every caller here null-checks the
     * result.
     */
    private static MobEffect getEffect(ResourceLocation id) {
        try { return ForgeRegistries.MOB_EFFECTS.getValue(id); }
        catch (Throwable t) { return null; }
    }
}
