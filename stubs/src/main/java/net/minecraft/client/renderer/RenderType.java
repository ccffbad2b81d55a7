// Stand-in for Minecraft: net.minecraft.client.renderer.RenderType (only the members the mod calls).
package net.minecraft.client.renderer;

public class RenderType {
}
