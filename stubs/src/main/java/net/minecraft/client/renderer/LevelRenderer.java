// Stand-in for Minecraft: net.minecraft.client.renderer.LevelRenderer (only the members the mod calls).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
