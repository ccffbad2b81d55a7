/*
 * Keeps a named, ordered list of spawn points and picks from it at random. It converts the whole
 * pool to and from a CompoundTag holding the name and a list of point tags, keeping the list
 * order.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Represents a named spawn pool containing multiple spawn points from different districts
 */
public class ContractSpawnPool {
    private final String poolName;
    private final List<ContractSpawnPoint> spawnPoints;

    public ContractSpawnPool(String poolName) {
        this.poolName = poolName;
        this.spawnPoints = new ArrayList<>();
    }

    public String getPoolName() {
        return poolName;
    }

    public List<ContractSpawnPoint> getSpawnPoints() {
        // Returns the live list, not a copy, so callers see later changes, and anything they add
        // or remove alters the pool directly.
        return spawnPoints;
    }

    public void addSpawnPoint(ContractSpawnPoint point) {
        spawnPoints.add(point);
    }

    public void removeSpawnPoint(int index) {
        // An out-of-range index is ignored without any error; a removal shifts every later point
        // down by one.
        if (index >= 0 && index < spawnPoints.size()) {
            spawnPoints.remove(index);
        }
    }

    public ContractSpawnPoint getRandomSpawnPoint() {
        if (spawnPoints.isEmpty()) {
            return null;
        }
        Random random = new Random();
        // Uniform pick over [0, size): with three points, nextInt(3) yields 0, 1 or 2. A new
        // Random is made on each call, and an empty pool has already returned null above.
        return spawnPoints.get(random.nextInt(spawnPoints.size()));
    }

    public boolean isEmpty() {
        return spawnPoints.isEmpty();
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("PoolName", poolName);

        ListTag pointsList = new ListTag();
        for (ContractSpawnPoint point : spawnPoints) {
            pointsList.add(point.toNBT());
        }
        tag.m_128365_("SpawnPoints", pointsList);

        return tag;
    }

    public static ContractSpawnPool fromNBT(CompoundTag tag) {
        String poolName = tag.m_128461_("PoolName");
        ContractSpawnPool pool = new ContractSpawnPool(poolName);

        ListTag pointsList = tag.m_128437_("SpawnPoints", 10); // 10 = CompoundTag
        for (int i = 0; i < pointsList.size(); i++) {
            ContractSpawnPoint point = ContractSpawnPoint.fromNBT(pointsList.m_128728_(i));
            pool.addSpawnPoint(point);
        }

        return pool;
    }
}
