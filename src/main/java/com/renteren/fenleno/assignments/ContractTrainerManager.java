/*
 * Keeps a server-wide registry mapping trainer ids to a block position and a display name, stored
 * as saved data on the overworld under the key "contract_trainers". load rebuilds both maps from a
 * "Trainers" list of compounds, and m_7176_ writes them back in the same field layout. The
 * mutators call m_77762_ after changing the maps, and the accessors hand out new collections
 * rather than the internal maps.
 */
package com.renteren.fenleno.assignments;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ContractTrainerManager extends SavedData {

    /**
     * The key set of trainerLocations is the authoritative id list: saving and existence checks go
     * through it, and display names sit in a parallel map under the same ids.
     */
    private final Map<String, BlockPos> trainerLocations = new HashMap<>();
    private final Map<String, String> trainerDisplayNames = new HashMap<>();

    /**
     * Each list entry supplies an id, a name and X/Y/Z; if two entries share an id, the later one
     * overwrites the earlier.
     */
    public static ContractTrainerManager load(CompoundTag tag) {
        ContractTrainerManager manager = new ContractTrainerManager();

        ListTag trainersList = tag.m_128437_("Trainers", 10);
        for (int i = 0; i < trainersList.size(); i++) {
            CompoundTag trainerTag = trainersList.m_128728_(i);

            String trainerId = trainerTag.m_128461_("TrainerId");
            String displayName = trainerTag.m_128461_("DisplayName");
            BlockPos location = new BlockPos(
                    trainerTag.m_128451_("X"),
                    trainerTag.m_128451_("Y"),
                    trainerTag.m_128451_("Z")
            );

            manager.trainerLocations.put(trainerId, location);
            manager.trainerDisplayNames.put(trainerId, displayName);
        }

        return manager;
    }

    /**
     * Iterates the location map, so a name without a location is not saved. A missing name is
     * written as the id itself.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag trainersList = new ListTag();

        for (Map.Entry<String, BlockPos> entry : trainerLocations.entrySet()) {
            String trainerId = entry.getKey();
            BlockPos location = entry.getValue();
            String displayName = trainerDisplayNames.getOrDefault(trainerId, trainerId);

            CompoundTag trainerTag = new CompoundTag();
            trainerTag.m_128359_("TrainerId", trainerId);
            trainerTag.m_128359_("DisplayName", displayName);
            trainerTag.m_128405_("X", location.m_123341_());
            trainerTag.m_128405_("Y", location.m_123342_());
            trainerTag.m_128405_("Z", location.m_123343_());

            trainersList.add(trainerTag);
        }

        tag.m_128365_("Trainers", trainersList);
        return tag;
    }

    /**
     * Fetches the manager from overworld storage, using load when saved data exists and the
     * no-argument constructor otherwise, so a fresh world starts empty.
     */
    public static ContractTrainerManager get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return overworld.m_8895_().m_164861_(
                ContractTrainerManager::load,
                ContractTrainerManager::new,
                "contract_trainers"
        );
    }

    /**
     * Re-registering an existing id overwrites both its position and its name.
     */
    public void registerTrainer(String trainerId, BlockPos location, String displayName) {
        trainerLocations.put(trainerId, location);
        trainerDisplayNames.put(trainerId, displayName);
        m_77762_();
    }

    /**
     * Removing an unknown id leaves the maps unchanged but still calls m_77762_.
     */
    public void removeTrainer(String trainerId) {
        trainerLocations.remove(trainerId);
        trainerDisplayNames.remove(trainerId);
        m_77762_();
    }

    public boolean trainerExists(String trainerId) {
        return trainerLocations.containsKey(trainerId);
    }

    /**
     * Returns a new set, so callers can change it without affecting the registry.
     */
    public Set<String> getAllTrainerIds() {
        return new HashSet<>(trainerLocations.keySet());
    }

    public BlockPos getTrainerLocation(String trainerId) {
        return trainerLocations.get(trainerId);
    }

    /**
     * Falls back to the id itself when no name was stored.
     */
    public String getTrainerDisplayName(String trainerId) {
        return trainerDisplayNames.getOrDefault(trainerId, trainerId);
    }

    public Map<String, BlockPos> getAllTrainers() {
        return new HashMap<>(trainerLocations);
    }
}
