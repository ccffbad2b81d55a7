// Stand-in for Minecraft: net.minecraft.world.entity.Entity (only the members the mod calls).
package net.minecraft.world.entity;

public class Entity {
}
