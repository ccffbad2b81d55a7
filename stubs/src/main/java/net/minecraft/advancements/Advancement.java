// Stand-in for Minecraft: net.minecraft.advancements.Advancement (only the members the mod calls).
package net.minecraft.advancements;

public class Advancement {
}
