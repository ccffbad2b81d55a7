// Stand-in for Forge: a handle to a deferred registry entry, filled when its DeferredRegister is flushed.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    void bind(T v) { value = v; }

    public ResourceLocation getId() { return id; }

    public boolean isPresent() { return value != null; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }
}
