// Stand-in for Minecraft: net.minecraft.world.entity.item.ItemEntity (only the members the mod calls).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
