/*
 * Keeps the active contract instances for the whole server in save data stored on the overworld,
 * so every caller of get shares one copy. Two maps are kept in step: instances by their own id,
 * and each participant's player id pointing to the instance they are in. The load method rebuilds
 * both maps from the saved Instances list, while the save hook writes only the instances, since
 * the player index can be rebuilt from their participants. Adding and removing an instance go
 * through addInstance and removeInstance, which update both maps and mark the data dirty.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class ActiveContractManager extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Primary store, keyed by each instance's contract instance id; only this map is persisted.
     */
    private final Map<UUID, ActiveContractInstance> activeInstances = new HashMap<>();
    /**
     * Each player maps to at most one instance id, so adding a second instance that includes the
     * same player silently moves that player to the newer one.
     */
    private final Map<UUID, UUID> playerToInstance = new HashMap<>();

    // Get instance from server
    public static ActiveContractManager get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalStateException("Server is null!");
        }

        ServerLevel overworld =
                server.m_129880_(Level.f_46428_);

        if (overworld == null) {
            throw new IllegalStateException("Overworld is null!");
        }

        net.minecraft.world.level.storage.DimensionDataStorage storage = overworld.m_8895_();

        // Returns the already loaded data under the name active_contracts, or reads it through
        // load, or creates an empty manager when nothing is saved yet.
        return storage.m_164861_(
                ActiveContractManager::load,
                ActiveContractManager::new,
                "active_contracts"
        );
    }
    // Load instances
    public static ActiveContractManager load(CompoundTag tag) {
        ActiveContractManager manager = new ActiveContractManager();
        // Reads the Instances entry as a list of compound tags, so a missing entry yields an empty
        // list and no instances.
        ListTag instancesList = tag.m_128437_("Instances", 10);

        for (int i = 0; i < instancesList.size(); i++) {
            // A malformed entry, such as one with an unparseable contract id or dimension, is
            // logged and skipped so the remaining instances still load.
            try {
                ActiveContractInstance instance = ActiveContractInstance.fromNBT(instancesList.m_128728_(i));
                manager.activeInstances.put(instance.getContractInstanceId(), instance);

                // Add player mappings
                for (UUID participant : instance.getAllParticipantIds()) {
                    manager.playerToInstance.put(participant, instance.getContractInstanceId());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load active contract instance at index {}. Skipping.", i, e);
            }
        }

        LOGGER.info("Loaded {} active contract instances", manager.activeInstances.size());
        return manager;
    }

    // Save instances
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {

        // Instances are written in HashMap iteration order, so their order in the save is not
        // stable.
        ListTag instancesList = new ListTag();
        for (ActiveContractInstance instance : activeInstances.values()) {
            instancesList.add(instance.toNBT());
        }
        tag.m_128365_("Instances", instancesList);

        return tag;
    }

    // Add new instance
    public void addInstance(ActiveContractInstance instance) {
        activeInstances.put(instance.getContractInstanceId(), instance);

        // Map all participants to instance
        for (UUID participant : instance.getAllParticipantIds()) {
            // The host and deduplicated party members all point at this instance, replacing any
            // earlier mapping they had.
            playerToInstance.put(participant, instance.getContractInstanceId());
        }

        this.m_77762_(); // Mark dirty for saving
        LOGGER.info("Started active contract instance: {}", instance.getContractId());
    }

    // Remove instance
    public void removeInstance(UUID instanceId) {
        // An unknown id leaves both maps unchanged and does not mark the data dirty.
        ActiveContractInstance instance = activeInstances.remove(instanceId);

        if (instance != null) {
            // Remove player mappings
            for (UUID participant : instance.getAllParticipantIds()) {
                // After this, hasActiveContract is false for every participant still mapped to the
                // removed instance.
                playerToInstance.remove(participant, instanceId);
            }

            this.m_77762_(); // Mark dirty for saving
            LOGGER.info("Removed active contract instance: {}", instance.getContractId());
        }
    }

    // Get instance by ID
    public ActiveContractInstance getInstance(UUID instanceId) {
        return activeInstances.get(instanceId);
    }

    // Get instance by player UUID
    public ActiveContractInstance getInstanceForPlayer(UUID playerId) {
        UUID instanceId = playerToInstance.get(playerId);
        // Returns null when the player has no mapping or when the mapping points to an id no
        // longer stored.
        return instanceId != null ? activeInstances.get(instanceId) : null;
    }

    public Collection<ActiveContractInstance> getAllInstances() {
        // This is the map's live values view rather than a copy, so removing instances while
        // iterating over it can fail.
        return activeInstances.values();
    }

    public boolean hasActiveContract(UUID playerId) {
        // Reflects only the player index, not whether the mapped instance still exists.
        return playerToInstance.containsKey(playerId);
    }
}
