// Stand-in for Minecraft: net.minecraft.world.DifficultyInstance (only the members the mod calls).
package net.minecraft.world;

public class DifficultyInstance {
}
