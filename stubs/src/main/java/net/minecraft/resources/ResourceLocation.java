// Stand-in for Minecraft: net.minecraft.resources.ResourceLocation (only the members the mod calls).
package net.minecraft.resources;

public class ResourceLocation {
}
