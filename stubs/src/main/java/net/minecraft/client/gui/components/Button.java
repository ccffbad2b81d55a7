// Stand-in for Minecraft: net.minecraft.client.gui.components.Button (only the members the mod calls).
package net.minecraft.client.gui.components;

public class Button {
}
