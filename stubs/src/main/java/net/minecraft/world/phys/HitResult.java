// Stand-in for Minecraft: net.minecraft.world.phys.HitResult (only the members the mod calls).
package net.minecraft.world.phys;

public class HitResult {
}
