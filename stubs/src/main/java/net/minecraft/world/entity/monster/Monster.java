// Stand-in for Minecraft: net.minecraft.world.entity.monster.Monster (only the members the mod calls).
package net.minecraft.world.entity.monster;

public class Monster {
}
