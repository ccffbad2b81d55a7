// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ProjectileUtil (only the members the mod calls).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
