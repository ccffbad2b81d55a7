/*
 * Each server tick at the START phase, for a player whose technique is Charles Bernard, this
 * handler settles the selected slot, zeroes costOrgin on the two custom slots, advances blood
 * decay and counter stance, runs the prediction preview and, on even game ticks, pushes HUD values
 * to the client. The preview path calls flatLook, then optionally flips or snaps the direction,
 * then smoothDir, and sends the target and destination positions. The smoothed direction lives in
 * the player's persistent data between ticks. Two hurt listeners add blood when the player deals
 * damage and turn incoming damage into a counter while counter stance is active.
 */
package com.renteren.fenleno.techniques.charlesbernard;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CharlesBernardEventHandler {

	// Persistent data key for the selected slot
	private static final String SELECTED_SLOT_TAG = "charles_selected_slot";
	/**
	 * Smoothed aim direction saved between ticks; clearPreviewAndAim removes both keys, so the
	 * next activation starts again from the raw desired direction.
	 */
	private static final String PRED_DIR_X = "charles_pred_dir_x";
	private static final String PRED_DIR_Z = "charles_pred_dir_z";

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// PlayerTickEvent fires in two phases, so filtering to START runs this logic once per
		// tick.
		if (event.phase != TickEvent.Phase.START)
			return;
		if (!(event.player instanceof ServerPlayer player))
			return;
		if (!(player.m_9236_() instanceof ServerLevel world))
			return;

		CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
		if (technique == null || technique.getTechniqueId() != CharlesBernardTechnique.TECHNIQUE_ID)
			return;

		// --- Selected slot ---
		int currentSlot = player.getPersistentData().m_128451_(SELECTED_SLOT_TAG);

		// When the vars object exists, its selected technique overrides the stored slot and is
		// written back; without it, the last stored value is used, or 0 if none was ever stored.
		Object vars = CustomTechniqueHelper.getPlayerVars(player);
		if (vars != null) {
			currentSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(vars);
			player.getPersistentData().m_128405_(SELECTED_SLOT_TAG, currentSlot);
		}

		// Se o slot for Custom (3 ou 4) e a variável costOrgin não for 0,
		// força para 0.
		clearJCCostOrginIfOnCustomSlot(player, vars, currentSlot);

		CharlesBernardState.tickBloodDecay(player);
		CharlesBernardState.tickCounterStance(player);

		boolean previewOnThisTick = tickPassivePredictionPreview(world, player, currentSlot);

		// Syncing on even game ticks only halves the HUD packets; the preview flag from this tick
		// goes along so the client knows whether the preview is showing.
		if (world.m_46467_() % 2L == 0L) {
			syncHUDData(player, previewOnThisTick, currentSlot);
		}
	}

	private static void clearJCCostOrginIfOnCustomSlot(ServerPlayer player, Object playerVars, int slot) {
		if (!CustomTechniqueHelper.isJCAvailable())
			return;
		if (playerVars == null)
			return;
		if (slot != CharlesBernardTechnique.BLOOD_COUNTER_SLOT && slot != CharlesBernardTechnique.PREDICTION_LOCK_SLOT)
			return;

		double costOrgin = CustomTechniqueHelper.getPlayerSelectCurseTechniqueCostOrgin(playerVars);
		if (costOrgin != 0.0) {
			CustomTechniqueHelper.setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0.0);
			CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
		}
	}

	/**
	 * @return true se o preview estiver ativo neste tick.
	 */
	private static boolean tickPassivePredictionPreview(ServerLevel world, ServerPlayer player, int currentSlot) {
		int charges = CharlesBernardState.getCounterCharges(player);

		// Ativa a previsão apenas se o slot for 4 (Prediction) E tiver carga total (3)
		if (currentSlot == CharlesBernardTechnique.PREDICTION_LOCK_SLOT && charges >= CharlesBernardTechnique.COUNTER_CHARGES_REQUIRED) {
			// The preview needs the prediction slot and at least COUNTER_CHARGES_REQUIRED charges;
			// losing the target, the slot or the charges clears the preview and resets smoothing.
			LivingEntity target = CharlesBernardState.selectPredictionTarget(world, player, CharlesBernardTechnique.PREDICTION_LOCK_RANGE);
			if (target == null) {
				clearPreviewAndAim(player);
				return false;
			}

			// The destination is recomputed and sent only on even ticks, yet true is still
			// returned on odd ticks, so the HUD keeps reporting the preview as active.
			if (world.m_46467_() % 2L == 0L) {
				Vec3 desired = CharlesBernardState.flatLook(player);

				// When m_6047_ holds, x and z are negated to aim the opposite way; when m_20142_
				// holds, the direction is snapped to 16 headings before smoothing, so smoothing
				// always acts on the final choice.
				if (player.m_6047_())
					desired = new Vec3(-desired.f_82479_, 0.0D, -desired.f_82481_);
				if (player.m_20142_())
					desired = snapDir16(desired.f_82479_, desired.f_82481_);
				desired = smoothDir(player, desired.f_82479_, desired.f_82481_);

				Vec3 dest = CharlesBernardState.computeDest(world, target, desired, CharlesBernardTechnique.PREDICTION_PUSH_DISTANCE);
				CharlesBernardNetwork.sendPreviewPos(player, target.m_20185_(), target.m_20186_(), target.m_20189_(),
						dest.f_82479_, dest.f_82480_, dest.f_82481_);
			}
			return true;
		} else {
			clearPreviewAndAim(player);
			return false;
		}
	}

	private static void clearPreviewAndAim(ServerPlayer player) {
		CharlesBernardNetwork.sendClearPreview(player);
		// Reseta a suavização ao sair do modo
		player.getPersistentData().m_128473_(PRED_DIR_X);
		player.getPersistentData().m_128473_(PRED_DIR_Z);
	}

	// ============================================================================
	// AIM / MOVEMENT LOGIC
	// ============================================================================

	// --- Suavização de direção (anti-tremida) ---

	private static Vec3 smoothDir(ServerPlayer player, double desiredX, double desiredZ) {
		CompoundTag nbt = player.getPersistentData();

		// With no stored direction, old equals desired, the dot is 1 and the early return fires,
		// storing the desired direction as the starting point.
		double oldX = nbt.m_128441_(PRED_DIR_X) ? nbt.m_128459_(PRED_DIR_X) : desiredX;
		double oldZ = nbt.m_128441_(PRED_DIR_Z) ? nbt.m_128459_(PRED_DIR_Z) : desiredZ;

		double oldLen = Math.sqrt(oldX * oldX + oldZ * oldZ);
		// A stored vector of near-zero length cannot be normalised, so the desired direction
		// replaces it.
		if (oldLen < 1.0E-6D) {
			oldX = desiredX;
			oldZ = desiredZ;
			oldLen = Math.sqrt(oldX * oldX + oldZ * oldZ);
		}
		oldX /= oldLen;
		oldZ /= oldLen;

		double dLen = Math.sqrt(desiredX * desiredX + desiredZ * desiredZ);
		// A near-zero desired vector is left unscaled rather than divided by a tiny length.
		if (dLen < 1.0E-6D)
			dLen = 1.0D;
		desiredX /= dLen;
		desiredZ /= dLen;

		double dot = oldX * desiredX + oldZ * desiredZ;
		// The dead zone of 0.995 is about 5.7 degrees; within it the old direction is stored and
		// returned.
		if (dot > 0.995D) {
			nbt.m_128347_(PRED_DIR_X, oldX);
			nbt.m_128347_(PRED_DIR_Z, oldZ);
			return new Vec3(oldX, 0.0D, oldZ);
		}

		// Each step moves 18% toward the target. Example: old (1,0) and desired (0,1) give a dot
		// of 0, so n = (0.82, 0.18); this normalises to about (0.977, 0.214), a turn of roughly
		// 12.4 degrees per update.
		double blend = 0.18D;
		double nx = oldX * (1.0D - blend) + desiredX * blend;
		double nz = oldZ * (1.0D - blend) + desiredZ * blend;

		double nLen = Math.sqrt(nx * nx + nz * nz);
		if (nLen < 1.0E-6D) {
			nx = desiredX;
			nz = desiredZ;
			nLen = Math.sqrt(nx * nx + nz * nz);
		}
		nx /= nLen;
		nz /= nLen;

		nbt.m_128347_(PRED_DIR_X, nx);
		nbt.m_128347_(PRED_DIR_Z, nz);
		return new Vec3(nx, 0.0D, nz);
	}

	// --- Ajusta a direção para uma de 16 direções ---
	private static Vec3 snapDir16(double x, double z) {
		double len = Math.sqrt(x * x + z * z);
		if (len < 1.0E-6D)
			return new Vec3(1.0D, 0.0D, 0.0D);
		x /= len;
		z /= len;

		// Headings are 22.5 degrees apart. Example: 30 degrees gives 30/22.5 ≈ 1.33, which rounds
		// to 1, so the result is (cos 22.5°, 0, sin 22.5°); a zero vector returns (1,0,0).
		double ang = Math.atan2(z, x);
		double step = (Math.PI * 2.0D) / 16.0D;
		double snapped = Math.round(ang / step) * step;

		return new Vec3(Math.cos(snapped), 0.0D, Math.sin(snapped));
	}

	private static void syncHUDData(ServerPlayer player, boolean previewActive, int currentSlot) {
		int blood = CharlesBernardState.getBloodBar(player);
		int charges = CharlesBernardState.getCounterCharges(player);
		boolean counterActive = CharlesBernardState.isCounterStanceActive(player);

		// Stays 0.0 when the vars object is unavailable, so the client gets a defined value.
		double costOrgin = 0.0;
		boolean onCustomCooldown = CustomTechniqueHelper.isOnCustomCooldown(player);

		Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
		if (playerVars != null) {
			costOrgin = CustomTechniqueHelper.getPlayerSelectCurseTechniqueCostOrgin(playerVars);
		}

		CharlesBernardNetwork.syncToPlayer(player, blood, charges, counterActive, previewActive, currentSlot,
				costOrgin, onCustomCooldown);
	}

	/**
	 * At LOWEST priority this sees only hurt events that earlier listeners left uncanceled.
	 * Blocked hits therefore give no blood, and each remaining hit by this player adds 1 unless
	 * counter stance is active.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDealsDamage(LivingHurtEvent event) {
		if (!(event.getSource().m_7639_() instanceof ServerPlayer player))
			return;
		CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
		if (technique == null || technique.getTechniqueId() != CharlesBernardTechnique.TECHNIQUE_ID)
			return;
		if (CharlesBernardState.isCounterStanceActive(player))
			return;
		CharlesBernardState.addBlood(player, 1);
	}

	/**
	 * HIGH priority cancels the hit before normal-priority listeners act on it. Only damage whose
	 * source entity is living triggers the counter; other damage passes through unchanged.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onPlayerTakesDamage(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
		if (technique == null || technique.getTechniqueId() != CharlesBernardTechnique.TECHNIQUE_ID)
			return;
		if (!CharlesBernardState.isCounterStanceActive(player))
			return;

		if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
			event.setCanceled(true);
			CharlesBernardState.triggerCounter(player, attacker);
		}
	}
}
