// Stand-in for Minecraft: net.minecraft.world.level.LevelReader (only the members the mod calls).
package net.minecraft.world.level;

public interface LevelReader {
}
