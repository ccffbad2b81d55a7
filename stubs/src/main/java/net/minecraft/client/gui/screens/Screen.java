// Stand-in for Minecraft: net.minecraft.client.gui.screens.Screen (only the members the mod calls).
package net.minecraft.client.gui.screens;

public class Screen {
}
