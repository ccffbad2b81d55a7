// Stand-in for Minecraft (widget tooltips): only the members the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    public static Tooltip m_257550_(Component message) { return new Tooltip(); }
}
