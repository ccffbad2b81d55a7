// Stand-in for Minecraft (resource manager): only the members the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
