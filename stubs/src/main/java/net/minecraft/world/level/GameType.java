// Stand-in for Minecraft: net.minecraft.world.level.GameType (only the members the mod calls).
package net.minecraft.world.level;

public enum GameType {
}
