// Stand-in for Minecraft: net.minecraft.world.item.context.BlockPlaceContext (only the members the mod calls).
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
