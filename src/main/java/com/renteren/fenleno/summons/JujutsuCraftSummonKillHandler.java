package com.renteren.fenleno.summons;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Kill detection handler for JujutsuCraft technique summons.
 * 
 * Listens for LivingDeathEvent and credits player stats when:
 * - The attacking entity is NOT a player
 * - The attacking entity has persistent data "OWNER_UUID" pointing to a player
 * 
 * Uses the string literal "OWNER_UUID" (not JujutsuCraft classes) so it works
 * when JujutsuCraft is absent.
 * 
 * Correctness:
 * - Credits owner.awardStat() for mob_kills or player_kills, plus the per-type killed stat
 * - Sets lastHurtByPlayer for death loot drops (via reflection)
 * - Fires custom SummonKillEvent for other systems
 * 
 * No JujutsuCraft dependency: purely reactive based on attacker's NBT + server level.
 * Offline owners get no kill credit.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class JujutsuCraftSummonKillHandler {
	
	/**
	 * Debug output here is tagged "[SummonKills]"; nothing on this path logs above debug except
	 * the reflection failure below.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();
	
	/**
	 * Persistent data key for owner UUID string (JujutsuCraft summon marker).
	 */
	private static final String OWNER_UUID_KEY = "OWNER_UUID";
	
	/**
	 * Handles entity death events.
	 * 
	 * Detection flow:
	 * 1. Check if damage was dealt by a non-player entity
	 * 2. Read attacker's NBT to see if owner marker exists and is valid
	 * 3. If owner is online, credit kill stats & set lastHurtByPlayer
	 * 4. If owner is offline, log at debug level and give no credit
	 * 
	 * @param event LivingDeathEvent containing the killed entity and damage source
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onLivingDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		
		// Only handle on the server side
		if (victim.m_9236_().f_46443_) {
			return;
		}
		
		DamageSource damageSrc = event.getSource();
		if (damageSrc == null) {
			return;
		}
		
		// Entity responsible for the damage (for technique kills, the summon entity)
		Entity attacker = damageSrc.m_7639_();
		if (attacker == null) {
			return;  // No attacker (environmental death)
		}
		
		// If attacker is a player directly, skip (normal player kill)
		if (attacker instanceof Player) {
			// Kills made directly by a player are left to the game's own stat handling, so
			// crediting them here would count them twice.
			return;
		}
		
		// Check if attacker is a JujutsuCraft summon with owner marker
		UUID ownerUUID = getJujutsuCraftOwner(attacker);
		// Any non-player entity whose persistent data holds a parseable "OWNER_UUID" string
		// qualifies here, not only summons.
		if (ownerUUID == null) {
			return;  // Not a JC summon or owner marker missing
		}
		
		// Try to get the owner player
		ServerPlayer owner = victim.m_20194_().m_6846_().m_11259_(ownerUUID);
		
		// If owner is offline, no kill credit
		if (owner == null) {
			// Credit is never queued: a kill made while the owner is offline is lost for good.
			LOGGER.debug("[SummonKills] Owner {} is offline, cannot credit kill", ownerUUID);
			return;
		}
		
		// Owner is online: credit the kill
		creditKillToOwner(owner, victim, attacker);
	}
	
	/**
	 * Extracts owner UUID from entity's persistent data.
	 * 
	 * Uses raw string literal "OWNER_UUID" (NOT JujutsuCraft class reference).
	 * 
	 * @param entity The entity to check (JujutsuCraft summon attacker)
	 * @return UUID if valid marker found, null otherwise
	 */
	public static UUID getJujutsuCraftOwner(Entity entity) {
		if (entity == null) return null;
		
		try {
			// Get persistent data from entity
			CompoundTag persistentData = entity.getPersistentData();
			if (persistentData == null) return null;
			
			// Check if OWNER_UUID key exists
			if (!persistentData.m_128441_(OWNER_UUID_KEY)) {
				return null;
			}
			
			// Get owner UUID string and parse
			String ownerUUIDStr = persistentData.m_128461_(OWNER_UUID_KEY);
			if (ownerUUIDStr == null || ownerUUIDStr.isEmpty()) {
				return null;
			}
			
			// A malformed string throws IllegalArgumentException, caught below, so a bad tag only
			// skips crediting and never breaks death handling.
			return UUID.fromString(ownerUUIDStr);
		} catch (IllegalArgumentException e) {
			// Invalid UUID format
			LOGGER.debug("[SummonKills] Invalid OWNER_UUID format in entity {}", entity);
			return null;
		} catch (Exception e) {
			// Any other failure also yields null, so the death goes on uncredited.
			LOGGER.debug("[SummonKills] Error reading OWNER_UUID from entity {}: {}", entity, e.getMessage());
			return null;
		}
	}
	
	/**
	 * Credits a kill to the owner player.
	 * 
	 * Updates:
	 * 1. Player Statistics (awardStat for mob_kills or player_kills)
	 * 2. Per-type killed statistic for the victim's entity type
	 * 3. Entity's lastHurtByPlayer field (for death loot drops)
	 * 4. Custom event (SummonKillEvent) for extensibility
	 * 
	 * @param owner ServerPlayer who owns the summon
	 * @param victim LivingEntity that was killed
	 * @param attacker Entity that caused the death (the summon)
	 */
	private static void creditKillToOwner(ServerPlayer owner, LivingEntity victim, Entity attacker) {
		// 1) Update player stats (mob_kills or player_kills)
		if (victim instanceof Player) {
			// A player victim takes the PvP branch; every other living victim counts as a mob
			// kill.
			owner.m_36220_(Stats.f_12938_);
			LOGGER.debug("[SummonKills] Credited PvP kill to {} via summon {} killing {}", 
				owner.m_7755_().getString(),
				attacker.m_6095_().m_20675_(),
				victim.m_7755_().getString()
			);
		} else {
			owner.m_36220_(Stats.f_12936_);
			LOGGER.debug("[SummonKills] Credited mob kill to {} via summon {} killing {}", 
				owner.m_7755_().getString(),
				attacker.m_6095_().m_20675_(),
				victim.m_6095_().m_20675_()
			);
		}
		
		// 2) Update per-type killed statistic
		owner.m_36246_(Stats.f_12986_.m_12902_(victim.m_6095_()));
		
		// 3) Update victim's lastHurtByPlayer for loot drops (set via reflection)
		setLastHurtByPlayer(victim, owner);
		
		// 4) Fire custom event for extensibility (optional listeners)
		MinecraftForge.EVENT_BUS.post(new SummonKillEvent(owner, victim, attacker));
	}
	
	/**
	 * Sets the lastHurtByPlayer field on the victim for death drop ownership.
	 * 
	 * Looks up the player and time fields by mojmap or srg name on LivingEntity
	 * and its superclasses, then sets them via reflection.
	 * 
	 * @param victim LivingEntity to set lastHurtByPlayer on
	 * @param player Player to set as attacker
	 */
	private static void setLastHurtByPlayer(LivingEntity victim, Player player) {
		// The death event is posted before drops are rolled, so setting these fields here still
		// affects this victim's loot.
		try {
			// Try mojmap name and srg name
			Field playerField = findField(LivingEntity.class, "lastHurtByPlayer", "f_20888_");
			Field timeField = findField(LivingEntity.class, "lastHurtByPlayerTime", "f_20889_");

			// set the player object
			if (playerField != null) {
				// A null result means neither name exists; each field is set independently, so the
				// player may be set without the timer.
				playerField.setAccessible(true);
				playerField.set(victim, player);
			}

			// set the int time
			if (timeField != null) {
				timeField.setAccessible(true);
				// 100 ticks
				timeField.setInt(victim, 100);
			}
		} catch (Exception e) {
			// Reflection failure only warns: the stats are already awarded and the event is still
			// posted.
			LOGGER.warn("[SummonKills] Failed to set lastHurtByPlayer via reflection: {}", e.getMessage());
		}
	}

	/**
	 * Finds a field by candidate names on the given class or any superclass.
	 *
	 * @param root The class to start searching from (usually LivingEntity.class)
	 * @param names Array of candidate field names to try
	 * @return Field if found, null otherwise
	 */
	private static Field findField(Class<?> root, String... names) {
		// Try each candidate name
		for (String name : names) {
			try {
				// The first pass checks only the root class, trying names in the given order.
				return root.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
				// Continue to next candidate
			}
		}
		// Scan up inheritance hierarchy
		Class<?> cur = root;
		// The hierarchy scan returns the first declared field matching any candidate, walking up
		// to but excluding Object.
		while (cur != null && cur != Object.class) {
			for (Field f : cur.getDeclaredFields()) {
				for (String n : names) {
					if (f.getName().equals(n)) return f;
				}
			}
			cur = cur.getSuperclass();
		}
		return null;
	}
}
