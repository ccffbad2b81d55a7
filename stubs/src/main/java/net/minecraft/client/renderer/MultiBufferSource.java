// Stand-in for Minecraft: net.minecraft.client.renderer.MultiBufferSource (only the members the mod calls).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
