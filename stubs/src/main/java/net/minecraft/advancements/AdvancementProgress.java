// Stand-in for Minecraft: net.minecraft.advancements.AdvancementProgress (only the members the mod calls).
package net.minecraft.advancements;

public class AdvancementProgress {
}
