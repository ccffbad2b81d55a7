// Stand-in for Minecraft: net.minecraft.world.entity.player.Player (only the members the mod calls).
package net.minecraft.world.entity.player;

public class Player {
}
