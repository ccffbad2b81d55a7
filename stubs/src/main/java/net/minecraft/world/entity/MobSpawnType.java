// Stand-in for Minecraft (reasons for a spawn): only the members the mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType { NATURAL, EVENT }
