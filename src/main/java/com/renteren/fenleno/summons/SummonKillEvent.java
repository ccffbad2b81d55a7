package com.renteren.fenleno.summons;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Custom event fired when a player summon kills an entity.
 * 
 * Allows other mods or systems to hook into summon kill events.
 * 
 * Fired by JujutsuCraftSummonKillHandler AFTER stats are updated.
 */
public class SummonKillEvent extends Event {
	/**
	 * The event is not cancelable and is posted after stats and loot ownership are set, so
	 * listeners can react but cannot undo the credit.
	 */
	private final ServerPlayer owner;
	private final LivingEntity victim;
	private final Entity summon;
	
	/**
	 * Constructs a SummonKillEvent.
	 * 
	 * @param owner ServerPlayer who owns the summon
	 * @param victim LivingEntity killed by the summon
	 * @param summon Entity that caused the death
	 */
	public SummonKillEvent(ServerPlayer owner, LivingEntity victim, Entity summon) {
		this.owner = owner;
		this.victim = victim;
		this.summon = summon;
	}
	
	/**
	 * Gets the owner player of the summon that made the kill.
	 * @return ServerPlayer who owns the summon
	 */
	public ServerPlayer getOwner() {
		return owner;
	}
	
	/**
	 * Gets the victim entity that was killed.
	 * @return LivingEntity that died
	 */
	public LivingEntity getVictim() {
		return victim;
	}
	
	/**
	 * Gets the summon entity that caused the kill.
	 * @return Entity that attacked the victim
	 */
	public Entity getSummon() {
		return summon;
	}
}
