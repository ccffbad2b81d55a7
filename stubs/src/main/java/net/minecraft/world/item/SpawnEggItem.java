// Stand-in for Minecraft: net.minecraft.world.item.SpawnEggItem (only the members the mod calls).
package net.minecraft.world.item;

public class SpawnEggItem {
}
