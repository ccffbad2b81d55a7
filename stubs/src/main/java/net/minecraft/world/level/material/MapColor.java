// Stand-in for Minecraft: net.minecraft.world.level.material.MapColor (only the members the mod calls).
package net.minecraft.world.level.material;

public class MapColor {
}
