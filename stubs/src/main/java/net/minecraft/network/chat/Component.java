// Stand-in for Minecraft (chat text): literal/translatable text with style data; getString() gives the plain text.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    // literal
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }

    // translatable (text from the namespace's en_us.json language file, else the key)
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key); }

    String getString();

    // copy
    MutableComponent m_6881_();
}
