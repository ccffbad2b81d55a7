/*
 * Keeps every contract definition in one map keyed by its id and stores that map with the
 * overworld under "contract_data". get returns the stored instance, using load to rebuild the map
 * from the "Contracts" list, or the constructor when nothing is saved yet. m_7176_ writes each
 * definition back through toNBT. Queries read the map, while the add, update and remove methods
 * change it and then call m_77762_.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * ContractDataManager - SavedData for global contract definitions
 * 
 * Stores ALL contract definitions globally in one centralized location.
 * Saved with the world, persists across server restarts.
 */
public class ContractDataManager extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keyed by ContractDefinition.getId(), so a second definition with the same id replaces the
     * first, both during load and in addContract.
     */
    private final Map<ResourceLocation, ContractDefinition> contracts = new HashMap<>();

    /**
     * Get the ContractDataManager instance for the given server
     */
    public static ContractDataManager get(MinecraftServer server) {
        // Throws IllegalStateException instead of returning null, so callers get either an
        // instance or an exception.
        if (server == null) {
            throw new IllegalStateException("Server is null!");
        }
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is null!");
        }
        return overworld.m_8895_().m_164861_(
                ContractDataManager::load,
                ContractDataManager::new,
                "contract_data");
    }

    /**
     * Load ContractDataManager from NBT
     */
    public static ContractDataManager load(CompoundTag tag) {
        ContractDataManager manager = new ContractDataManager();
        ListTag list = tag.m_128437_("Contracts", 10); // 10 = CompoundTag type
        for (int i = 0; i < list.size(); i++) {
            CompoundTag contractTag = list.m_128728_(i);
            // A definition whose fromNBT throws is logged by message and skipped, so one bad entry
            // does not stop the rest from loading.
            try {
                ContractDefinition contract = ContractDefinition.fromNBT(contractTag);
                manager.contracts.put(contract.getId(), contract);
            } catch (Exception e) {
                LOGGER.error("Failed to load contract from NBT: {}", e.getMessage());
            }
        }
        // Counts distinct ids kept, which can be lower than the list size when entries failed or
        // shared an id.
        LOGGER.info("Loaded {} contracts from save data", manager.contracts.size());
        return manager;
    }

    /**
     * Save ContractDataManager to NBT
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // List order follows HashMap iteration and has no meaning on load.
        ListTag list = new ListTag();
        for (ContractDefinition contract : contracts.values()) {
            list.add(contract.toNBT());
        }
        tag.m_128365_("Contracts", list);
        return tag;
    }

    // === QUERY METHODS ===

    public Map<ResourceLocation, ContractDefinition> getContracts() {
        // Read-only view over the live map: it shows later changes but cannot be used to make
        // them.
        return Collections.unmodifiableMap(contracts);
    }
    
    public Collection<ContractDefinition> getAllContracts() {
        // Unlike getContracts, this returns the map's own values view with no read-only wrapper.
        return contracts.values();
    }

    public ContractDefinition getContract(ResourceLocation id) {
        return contracts.get(id);
    }
    
    public List<ContractDefinition> getContractsForPool(String poolKey) {
        List<ContractDefinition> list = new ArrayList<>();
        if (poolKey == null) return list;
        
        for (ContractDefinition def : contracts.values()) {
            // Exact, case-sensitive match, called on poolKey, so a definition with a null pool key
            // never matches.
            if (poolKey.equals(def.getPoolKey())) {
                list.add(def);
            }
        }
        return list;
    }
    
    public Set<String> getAllPoolKeys() {
        Set<String> keys = new HashSet<>();
        for (ContractDefinition def : contracts.values()) {
            // Contracts with an empty pool key are left out of the result.
            if (!def.getPoolKey().isEmpty()) {
                keys.add(def.getPoolKey());
            }
        }
        return keys;
    }

    public Set<ResourceLocation> getAllContractIds() {
        return Collections.unmodifiableSet(contracts.keySet());
    }

    // === MODIFICATION METHODS ===

    public void addContract(ContractDefinition def) {
        if (def == null) return;
        // put replaces any definition with the same id, so addContract and updateContract behave
        // the same apart from the log text.
        contracts.put(def.getId(), def);
        m_77762_(); // setDirty()
        LOGGER.info("Added contract: {}", def.getId());
    }

    public void updateContract(ContractDefinition def) {
        if (def == null) return;
        contracts.put(def.getId(), def);
        m_77762_(); // setDirty()
        LOGGER.info("Updated contract: {}", def.getId());
    }

    public void removeContract(ResourceLocation id) {
        if (id == null) return;
        // m_77762_ is called even when the id was not present.
        contracts.remove(id);
        m_77762_(); // setDirty()
        LOGGER.info("Removed contract: {}", id);
    }
}
