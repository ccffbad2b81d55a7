// Stand-in for Minecraft: net.minecraft.world.level.BlockGetter (only the members the mod calls).
package net.minecraft.world.level;

public interface BlockGetter {
}
