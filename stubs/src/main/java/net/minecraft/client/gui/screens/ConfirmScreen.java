// Stand-in for Minecraft: net.minecraft.client.gui.screens.ConfirmScreen (only the members the mod calls).
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
