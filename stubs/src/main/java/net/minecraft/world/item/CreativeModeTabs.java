// Stand-in for Minecraft: net.minecraft.world.item.CreativeModeTabs (only the members the mod calls).
package net.minecraft.world.item;

public class CreativeModeTabs {
}
