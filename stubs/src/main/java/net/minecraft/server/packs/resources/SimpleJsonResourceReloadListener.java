// Stand-in for Minecraft: net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener (only the members the mod calls).
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
}
