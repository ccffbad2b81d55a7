// Stand-in for Minecraft: net.minecraft.client.gui.components.PlayerFaceRenderer (only the members the mod calls).
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
