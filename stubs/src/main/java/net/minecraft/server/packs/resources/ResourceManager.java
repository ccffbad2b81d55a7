// Stand-in for Minecraft: net.minecraft.server.packs.resources.ResourceManager (only the members the mod calls).
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
