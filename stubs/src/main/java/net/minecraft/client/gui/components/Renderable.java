// Stand-in for Minecraft: net.minecraft.client.gui.components.Renderable (only the members the mod calls).
package net.minecraft.client.gui.components;

public interface Renderable {
}
