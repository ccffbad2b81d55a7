// Stand-in for Minecraft: net.minecraft.world.item.Item (only the members the mod calls).
package net.minecraft.world.item;

public class Item {
}
