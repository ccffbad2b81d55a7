// Stand-in for Minecraft: net.minecraft.world.level.storage.DimensionDataStorage (only the members the mod calls).
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
