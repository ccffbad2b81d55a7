// Stand-in for Minecraft: net.minecraft.world.level.levelgen.Heightmap (only the members the mod calls).
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
