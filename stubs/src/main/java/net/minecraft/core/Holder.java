// Stand-in for Minecraft (holder of a registry value): only the members the mod calls.
package net.minecraft.core;

public interface Holder<T> {
    // value
    T m_203334_();

    // direct holder
    static <T> Holder<T> m_205709_(T value) { return () -> value; }
}
