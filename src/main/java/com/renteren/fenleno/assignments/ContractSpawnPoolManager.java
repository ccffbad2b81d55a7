/*
 * Holds every contract spawn pool for the server in one SavedData object, kept in the overworld's
 * data storage under "contract_spawn_pools" as a map from pool name to pool. Callers get it
 * through get, change it through the add and remove methods, and read it through the lookups. Each
 * of those changes calls m_77762_ and logs. load and m_7176_ convert the map from and to a tag
 * list stored under "Pools".
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Manages spawn pools per server (across all dimensions)
 */
public class ContractSpawnPoolManager extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<String, ContractSpawnPool> pools = new HashMap<>();

    /**
     * Throws IllegalStateException when the server or its overworld is null, so it cannot be used
     * before the overworld exists. load is passed as the reader for stored data, and the
     * no-argument constructor supplies a fresh manager.
     */
    public static ContractSpawnPoolManager get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalStateException("Server is null!");
        }

        // Stored on the overworld level
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is null!");
        }

        return overworld.m_8895_()
                .m_164861_(ContractSpawnPoolManager::load,
                        ContractSpawnPoolManager::new,
                        "contract_spawn_pools");
    }

    public static ContractSpawnPoolManager load(CompoundTag tag) {
        ContractSpawnPoolManager manager = new ContractSpawnPoolManager();
        ListTag poolsList = tag.m_128437_("Pools", 10); // 10 = CompoundTag

        for (int i = 0; i < poolsList.size(); i++) {
            ContractSpawnPool pool = ContractSpawnPool.fromNBT(poolsList.m_128728_(i));
            // Keyed by the stored pool name; if two saved pools share a name, the later one in the
            // list replaces the earlier.
            manager.pools.put(pool.getPoolName(), pool);
        }

        LOGGER.info("Loaded {} contract spawn pools", manager.pools.size());
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag poolsList = new ListTag();
        for (ContractSpawnPool pool : pools.values()) {
            poolsList.add(pool.toNBT());
        }
        tag.m_128365_("Pools", poolsList);
        return tag;
    }

    public ContractSpawnPool getPool(String poolName) {
        return pools.get(poolName);
    }

    /**
     * Creates and stores an empty pool for an unknown name but, unlike the mutators below, does
     * not call m_77762_ itself.
     */
    public ContractSpawnPool getOrCreatePool(String poolName) {
        return pools.computeIfAbsent(poolName, ContractSpawnPool::new);
    }

    public void addSpawnPoint(String poolName, ContractSpawnPoint point) {
        ContractSpawnPool pool = getOrCreatePool(poolName);
        pool.addSpawnPoint(point);
        m_77762_();
        LOGGER.info("Added spawn point to pool '{}' at {}", poolName, point.getPosition());
    }

    /**
     * Validation of the index is left to the caller; the command layer checks the range before
     * calling this.
     */
    public void removeSpawnPoint(String poolName, int index) {
        ContractSpawnPool pool = pools.get(poolName);
        if (pool != null) {
            pool.removeSpawnPoint(index);
            m_77762_();
            LOGGER.info("Removed spawn point {} from pool '{}'", index, poolName);
        }
    }

    public void removePool(String poolName) {
        if (pools.remove(poolName) != null) {
            m_77762_();
            LOGGER.info("Removed spawn pool '{}'", poolName);
        }
    }

    /**
     * Read-only views backed by the map, so they reflect later additions and removals. The pool
     * objects inside can still be changed through their own methods.
     */
    public Set<String> getAllPoolNames() {
        return Collections.unmodifiableSet(pools.keySet());
    }

    public Collection<ContractSpawnPool> getAllPools() {
        return Collections.unmodifiableCollection(pools.values());
    }
}
