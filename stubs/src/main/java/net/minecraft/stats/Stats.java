// Stand-in for Minecraft: net.minecraft.stats.Stats (only the members the mod calls).
package net.minecraft.stats;

public class Stats {
}
