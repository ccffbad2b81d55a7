// Stand-in for Minecraft (reload listener): only the members the mod calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
