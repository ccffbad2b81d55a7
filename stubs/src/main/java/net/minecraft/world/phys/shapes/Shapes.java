// Stand-in for Minecraft: net.minecraft.world.phys.shapes.Shapes (only the members the mod calls).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
