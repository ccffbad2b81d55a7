// Stand-in for Minecraft (access to the registries by key): only the members the mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    // registryOrThrow: here the registry of that key (created empty if nothing filled it yet)
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        if (BuiltInRegistries.f_257033_ == null) throw new IllegalStateException(); // built-in registries first (their defaults)
        return Registry.of((ResourceKey<Registry<T>>) (ResourceKey<?>) key, null);
    }
}
