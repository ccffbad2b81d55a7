// Stand-in for Minecraft (chat text that can be styled and appended to).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getString() {
        StringBuilder b = new StringBuilder(text != null ? text : key);
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text, key);
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    // append
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }

    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    // withStyle
    public MutableComponent m_130938_(UnaryOperator<Style> f) { style = f.apply(style); return this; }

    public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131140_(f); return this; }

    public MutableComponent m_130944_(ChatFormatting... fs) {
        for (ChatFormatting f : fs) m_130940_(f);
        return this;
    }

    @Override public String toString() { return getString(); }
}
