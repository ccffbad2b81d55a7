// Stand-in for Minecraft: net.minecraft.world.entity.Mob (only the members the mod calls).
package net.minecraft.world.entity;

public class Mob {
}
