// Stand-in for Minecraft (GUI drawing): only the members the mod calls. Draws nothing; keeps every string it was asked to draw in `drawn`, and every texture in `textures`, in order, so tests can read what a screen or overlay showed.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public final List<String> drawn = new ArrayList<>();
    public final List<ResourceLocation> textures = new ArrayList<>();

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) { textures.add(texture); }
    public void m_280588_(int x1, int y1, int x2, int y2) {}
    public void m_280618_() {}

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(text);
        return x + font.m_92895_(text);
    }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, String.valueOf(text), x, y, color, shadow);
    }
    public void m_280137_(Font font, String text, int centerX, int y, int color) { drawn.add(text); }
    public void m_280653_(Font font, Component text, int centerX, int y, int color) { drawn.add(text.getString()); }

    public void m_280203_(ItemStack stack, int x, int y) {}
    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}
    public void m_280302_(Font font, ItemStack stack, int x, int y, String countText) {}
    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {}
}
