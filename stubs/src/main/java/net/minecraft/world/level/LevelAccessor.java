// Stand-in for Minecraft: net.minecraft.world.level.LevelAccessor (only the members the mod calls).
package net.minecraft.world.level;

public interface LevelAccessor {
}
