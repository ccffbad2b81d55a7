// Stand-in for Minecraft (item rarity): only the members the mod calls.
package net.minecraft.world.item;

public enum Rarity { COMMON, UNCOMMON, EPIC }
