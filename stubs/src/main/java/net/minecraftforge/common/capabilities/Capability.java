// Stand-in for Forge: a capability type. Instead of AttachCapabilitiesEvent, its owner calls attach(factory) once;
// Entity.getCapability(cap, side) returns cap.of(entity): one instance per holder, made on first use.
package net.minecraftforge.common.capabilities;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;
import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final Map<Object, T> instances = Collections.synchronizedMap(new WeakHashMap<>());
    private Function<Object, T> factory = holder -> null;

    /** factory returns the instance for a holder, or null when the holder has none (e.g. non-players). */
    public void attach(Function<Object, T> factory) { this.factory = factory; }

    public LazyOptional<T> of(Object holder) {
        return LazyOptional.of(() -> instances.computeIfAbsent(holder, factory));
    }

    /** Replaces the holder's instance (e.g. when a respawned player copies the old player's data). */
    public void set(Object holder, T instance) { instances.put(holder, instance); }
}
