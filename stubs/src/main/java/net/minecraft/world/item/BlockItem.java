// Stand-in for Minecraft: net.minecraft.world.item.BlockItem (only the members the mod calls).
package net.minecraft.world.item;

public class BlockItem {
}
