// Stand-in for Minecraft: net.minecraft.world.item.Items (only the members the mod calls).
package net.minecraft.world.item;

public class Items {
}
