// Stand-in for Minecraft (chat text that can be styled and appended to).
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();
    private final String text;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, String key) {
        this.text = text;
        this.key = key;
    }

    public String getString() {
        StringBuilder b = new StringBuilder(text != null ? text : translate(key));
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

    /**
     * Gives the plain text, while Minecraft's toString shows the structure, such as literal{...}
     * with its siblings and style.
     */
    @Override public String toString() { return getString(); }

    /** A key's text from assets/<namespace>/lang/en_us.json (the namespace is the key's second part), else the key. */
    @SuppressWarnings("unchecked")
    private static synchronized String translate(String key) {
        // Minecraft looks keys up in one loaded language table, while this stub picks the lang
        // file named by the key's second dot-separated part, so item.mymod.x is read from
        // assets/mymod/lang/en_us.json.
        String[] parts = key.split("\\.");
        if (parts.length < 2) return key;
        Map<String, String> lang = LANG.computeIfAbsent(parts[1], ns -> {
            try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                return in == null ? Map.of() : new com.google.gson.Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
            } catch (java.io.IOException e) {
                return Map.of();
            }
        });
        return lang.getOrDefault(key, key);
    }
}
