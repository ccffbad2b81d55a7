// Stand-in for Minecraft (registry): a map from ResourceLocation to value; owners of vanilla/mod objects fill it with register().
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    private Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** The registry for this key, created empty on first use. defaultId (may be null): value returned for unknown ids. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> of(ResourceKey<? extends Registry<T>> key, String defaultId) {
        return (Registry<T>) ALL.computeIfAbsent(key, k -> new Registry<>(key, defaultId == null ? null : new ResourceLocation(defaultId)));
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds (or replaces) the value under id; returns the value. */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        return value;
    }

    // get: the value, or the default value (or null) for an unknown id
    public synchronized T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        return v != null || defaultId == null ? v : byId.get(defaultId);
    }

    // getKey: the id of a registered value, else null
    public synchronized ResourceLocation m_7981_(T value) { return byValue.get(value); }

    // keySet
    public synchronized Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet())); }

    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
}
