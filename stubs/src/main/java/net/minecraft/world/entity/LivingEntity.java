// Stand-in for Minecraft: net.minecraft.world.entity.LivingEntity (only the members the mod calls).
package net.minecraft.world.entity;

public class LivingEntity {
}
