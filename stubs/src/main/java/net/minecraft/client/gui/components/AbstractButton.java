// Stand-in for Minecraft (buttons): only the members the mod calls. A click runs onPress.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress. */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) { m_5691_(); }
}
