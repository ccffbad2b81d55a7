// Stand-in for Minecraft: net.minecraft.world.item.Rarity (only the members the mod calls).
package net.minecraft.world.item;

public enum Rarity {
}
