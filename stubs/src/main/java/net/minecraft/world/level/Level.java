// Stand-in for Minecraft: net.minecraft.world.level.Level (only the members the mod calls).
package net.minecraft.world.level;

public class Level {
}
