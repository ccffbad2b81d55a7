// Stand-in for Minecraft: net.minecraft.client.gui.GuiGraphics (only the members the mod calls).
package net.minecraft.client.gui;

public class GuiGraphics {
}
