// Stand-in for Minecraft: net.minecraft.world.item.TooltipFlag (only the members the mod calls).
package net.minecraft.world.item;

public class TooltipFlag {
}
