// Stand-in for Minecraft (text style): plain immutable data.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, false, false, null, null);

    public final Integer color;
    public final boolean bold, underlined;
    public final ClickEvent clickEvent;
    public final HoverEvent hoverEvent;

    private Style(Integer color, boolean bold, boolean underlined, ClickEvent click, HoverEvent hover) {
        this.color = color; this.bold = bold; this.underlined = underlined; this.clickEvent = click; this.hoverEvent = hover;
    }

    // withColor(rgb)
    public Style m_178520_(int rgb) { return new Style(rgb, bold, underlined, clickEvent, hoverEvent); }

    // withColor / format from a ChatFormatting
    public Style m_131140_(ChatFormatting f) {
        // Only BOLD is treated as a format here; every other value, including Minecraft's italic,
        // underline and reset codes, takes the color branch.
        return f == ChatFormatting.BOLD ? m_131136_(true) : new Style(f.color(), bold, underlined, clickEvent, hoverEvent);
    }

    public Style m_131136_(Boolean b) { return new Style(color, Boolean.TRUE.equals(b), underlined, clickEvent, hoverEvent); }

    public Style m_131162_(Boolean u) { return new Style(color, bold, Boolean.TRUE.equals(u), clickEvent, hoverEvent); }

    public Style m_131142_(ClickEvent e) { return new Style(color, bold, underlined, e, hoverEvent); }

    public Style m_131144_(HoverEvent e) { return new Style(color, bold, underlined, clickEvent, e); }
}
