// Stand-in for Minecraft: net.minecraft.world.phys.AABB (only the members the mod calls).
package net.minecraft.world.phys;

public class AABB {
}
