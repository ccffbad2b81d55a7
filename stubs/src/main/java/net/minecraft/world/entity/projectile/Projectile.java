// Stand-in for Minecraft: net.minecraft.world.entity.projectile.Projectile (only the members the mod calls).
package net.minecraft.world.entity.projectile;

public class Projectile {
}
