// Stand-in for Minecraft (mob categories): only the members the mod calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
