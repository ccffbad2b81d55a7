// Stand-in for Minecraft: net.minecraft.client.gui.components.AbstractWidget (only the members the mod calls).
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
