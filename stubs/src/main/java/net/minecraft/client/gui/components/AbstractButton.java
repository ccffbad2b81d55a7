// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractButton (only the members the mod calls).
package net.minecraft.client.gui.components;

public class AbstractButton {
}
