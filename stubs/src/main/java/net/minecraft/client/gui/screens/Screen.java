// Stand-in for Minecraft (screens): only the members the mod calls. Keeps its widgets (m_6702_, children, lists them, so a test can find a button by its message and press it); clicks go to the widget under the mouse; Esc closes.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component f_96539_;                        // title
    public int f_96543_, f_96544_;                             // width, height
    protected Font f_96547_ = Minecraft.m_91087_().f_91062_;   // font
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) { this.f_96539_ = title; }

    /** init(minecraft, width, height): sets the size, drops the old widgets and runs init(). */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {}

    /** children: the widgets, in the order they were added. */
    public List<AbstractWidget> m_6702_() { return children; }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    protected void m_169411_(AbstractWidget widget) {
        f_169369_.remove(widget);
        children.remove(widget);
    }

    protected void m_169413_() {
        f_169369_.clear();
        children.clear();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(f_169369_)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {}
    public void m_280039_(GuiGraphics graphics) {}

    public void m_86600_() {}

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : new ArrayList<>(children)) if (w.m_6375_(mouseX, mouseY, button)) return true;
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed: Esc (256) closes the screen. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 256) return false;
        m_7379_();
        return true;
    }

    public boolean m_7043_() { return true; }

    public void m_7379_() { Minecraft.m_91087_().m_91152_(null); }

    /** removed: called when another screen (or none) replaces this one. */
    public void m_7861_() {}
}
