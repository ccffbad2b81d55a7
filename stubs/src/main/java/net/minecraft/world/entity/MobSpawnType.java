// Stand-in for Minecraft: net.minecraft.world.entity.MobSpawnType (only the members the mod calls).
package net.minecraft.world.entity;

public enum MobSpawnType {
}
