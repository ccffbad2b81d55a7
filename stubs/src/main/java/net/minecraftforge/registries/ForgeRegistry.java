// Stand-in for Forge: a Forge registry view over the shared Minecraft registry (same storage as BuiltInRegistries).
package net.minecraftforge.registries;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<T> {
    private final Registry<T> registry;

    public ForgeRegistry(Registry<T> registry) { this.registry = registry; }

    public Registry<T> registry() { return registry; }

    public T getValue(ResourceLocation id) { return registry.m_7745_(id); }

    public ResourceLocation getKey(T value) { return registry.m_7981_(value); }

    public Set<ResourceLocation> getKeys() { return registry.m_6566_(); }

    public boolean containsKey(ResourceLocation id) { return registry.containsKey(id); }
}
