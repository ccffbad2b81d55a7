// Stand-in for Minecraft (chat text): literal/translatable text with style data; getString() gives the plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    // literal
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

    static MutableComponent literal(String text) { return m_237113_(text); }

    // translatable (no language files here: the text is the key)
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key); }

    String getString();

    // copy
    MutableComponent m_6881_();
}
