/*
 * Keeps, for each player and trainer, the game tick at which a fail cooldown ends, and stores it
 * in the overworld's saved data under the name contract_player_data. get loads or creates the
 * shared object, and applyFailCooldown writes an expiry. isOnCooldown and getRemainingSeconds
 * compare that expiry with the current tick, and clearCooldown removes it. Expired entries stay in
 * the map until cleared or overwritten; they simply stop counting once the current tick reaches
 * them. The map is saved as a compound of player UUID strings, each holding trainer IDs mapped to
 * long ticks, and load reads back that same shape.
 */
package com.renteren.fenleno.assignments;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-player contract data stored in SavedData. */
public class ContractPlayerData extends SavedData {
    
    // Map of player UUID -> trainer ID -> cooldown expiry time (world game time in ticks)
    private final Map<UUID, Map<String, Long>> trainerCooldowns = new HashMap<>();
    
    /**
     * Rebuilds the map from a tag written by m_7176_; a tag without the trainerCooldowns key gives
     * empty data.
     */
    public static ContractPlayerData load(CompoundTag tag) {
        ContractPlayerData data = new ContractPlayerData();
        
        if (tag.m_128441_("trainerCooldowns")) {
            CompoundTag cooldownsTag = tag.m_128469_("trainerCooldowns");
            
            for (String playerIdStr : cooldownsTag.m_128431_()) {
                UUID playerId = UUID.fromString(playerIdStr);
                CompoundTag playerTag = cooldownsTag.m_128469_(playerIdStr);
                Map<String, Long> trainerMap = new HashMap<>();
                
                for (String trainerId : playerTag.m_128431_()) {
                    long expiryTick = playerTag.m_128454_(trainerId);
                    trainerMap.put(trainerId, expiryTick);
                }
                
                data.trainerCooldowns.put(playerId, trainerMap);
            }
        }
        
        return data;
    }
    
    /**
     * Writes the whole nested map into the given tag and returns it; an empty map still writes an
     * empty trainerCooldowns compound.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag cooldownsTag = new CompoundTag();
        
        for (Map.Entry<UUID, Map<String, Long>> entry : trainerCooldowns.entrySet()) {
            UUID playerId = entry.getKey();
            Map<String, Long> trainerMap = entry.getValue();
            
            CompoundTag playerTag = new CompoundTag();
            for (Map.Entry<String, Long> trainerEntry : trainerMap.entrySet()) {
                playerTag.m_128356_(trainerEntry.getKey(), trainerEntry.getValue());
            }
            
            cooldownsTag.m_128365_(playerId.toString(), playerTag);
        }
        
        tag.m_128365_("trainerCooldowns", cooldownsTag);
        return tag;
    }
    
    /**
     * Every caller gets the one object held by the overworld's data storage, so cooldowns are
     * shared across dimensions; load handles existing saved data and the no-arg constructor
     * supplies a fresh object.
     */
    public static ContractPlayerData get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().<ContractPlayerData>m_164861_(
            ContractPlayerData::load,
            ContractPlayerData::new,
            "contract_player_data"
        );
    }
    
    /** Check if a player is on cooldown for a specific trainer. */
    public boolean isOnCooldown(UUID playerId, String trainerId, long currentTick) {
        Map<String, Long> trainerMap = trainerCooldowns.get(playerId);
        if (trainerMap == null) {
            return false;
        }
        
        Long expiryTick = trainerMap.get(trainerId);
        if (expiryTick == null) {
            return false;
        }
        
        // The expiry tick itself is free: with an expiry of 1600, tick 1599 is on cooldown and
        // tick 1600 is not.
        return currentTick < expiryTick;
    }
    
    /** Get remaining cooldown time in seconds. */
    public long getRemainingSeconds(UUID playerId, String trainerId, long currentTick) {
        Map<String, Long> trainerMap = trainerCooldowns.get(playerId);
        if (trainerMap == null) {
            return 0;
        }
        
        Long expiryTick = trainerMap.get(trainerId);
        if (expiryTick == null) {
            return 0;
        }
        
        if (currentTick >= expiryTick) {
            return 0;
        }
        
        long ticksLeft = expiryTick - currentTick;
        // Integer division rounds down, so 39 ticks left reports 1 second, and 19 ticks left
        // reports 0 while isOnCooldown still returns true.
        return ticksLeft / 20L; // Convert ticks to seconds
    }
    
    /** Apply a fail cooldown. */
    public void applyFailCooldown(UUID playerId, String trainerId, int cooldownSeconds, long currentTick) {
        // Zero or negative durations change nothing and leave any existing cooldown as it was.
        if (cooldownSeconds <= 0) return;
        
        // The new expiry replaces the old one for that trainer, even if the old one ended later.
        long expiryTick = currentTick + (cooldownSeconds * 20L); // 20 ticks per second
        
        Map<String, Long> trainerMap = trainerCooldowns.computeIfAbsent(playerId, k -> new HashMap<>());
        trainerMap.put(trainerId, expiryTick);
        
        m_77762_();
    }
    
    /** Clear a cooldown. */
    public void clearCooldown(UUID playerId, String trainerId) {
        Map<String, Long> trainerMap = trainerCooldowns.get(playerId);
        if (trainerMap != null) {
            trainerMap.remove(trainerId);
            // A player left with no trainer entries is dropped, so nothing is written for them on
            // save.
            if (trainerMap.isEmpty()) {
                trainerCooldowns.remove(playerId);
            }
            // This runs even when the trainer had no entry, because only the player lookup is
            // checked.
            m_77762_();
        }
    }
}
