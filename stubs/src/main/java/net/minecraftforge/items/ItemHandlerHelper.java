// Stand-in for Forge: net.minecraftforge.items.ItemHandlerHelper (only the members the mod calls).
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
