// Stand-in for Minecraft: net.minecraft.world.phys.EntityHitResult (only the members the mod calls).
package net.minecraft.world.phys;

public class EntityHitResult {
}
