// Stand-in for Minecraft: net.minecraft.world.scores.Scoreboard (only the members the mod calls).
package net.minecraft.world.scores;

public class Scoreboard {
}
