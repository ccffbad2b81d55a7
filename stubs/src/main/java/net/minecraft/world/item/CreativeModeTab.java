// Stand-in for Minecraft (creative tab: title, contents built from a generator): only the members the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    public interface Output {
        void m_246342_(ItemStack stack);
        /** accept(item) */
        default void m_246326_(Item item) { m_246342_(new ItemStack(item)); }
    }
    public static final class ItemDisplayParameters {}
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output out);
    }

    public static class Builder {
        private Component title = Component.m_237113_("");
        private DisplayItemsGenerator items = (p, o) -> {};

        public Builder m_257941_(Component t) { title = t; return this; }
        /**
         * The icon supplier is ignored, unlike in Minecraft.
         */
        public Builder m_257737_(Supplier<ItemStack> i) { return this; }
        public Builder m_257501_(DisplayItemsGenerator g) { items = g; return this; }
        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }

    private final Builder b;
    private List<ItemStack> contents;

    private CreativeModeTab(Builder b) { this.b = b; }

    public static Builder builder() { return new Builder(); }

    public Component m_40786_() { return b.title; }
    /** getDisplayItems: the generator's items, collected on first use. */
    public List<ItemStack> m_261235_() {
        // Filled on first call and then kept, where Minecraft's tab holds only what its last
        // contents build produced.
        if (contents == null) {
            List<ItemStack> out = new ArrayList<>();
            b.items.m_257865_(new ItemDisplayParameters(), out::add);
            contents = out;
        }
        return contents;
    }
}
