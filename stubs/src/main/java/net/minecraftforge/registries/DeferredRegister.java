// Stand-in for Forge: collects entries of a mod; DeferredRegister.registerAll() (called by the launcher after the
// mod is constructed) creates them and puts them into the shared registries, blocks first, then items, then the rest.
package net.minecraftforge.registries;

import java.util.*;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entries are created and bound to their RegistryObject only when the static registerAll() runs.
 * register(IEventBus) just records the bus and joins the static list, adding no listener to it. In
 * Forge, the entries are registered from the mod bus's registry event instead.
 */
public class DeferredRegister<T> {
    private static final Logger LOG = LoggerFactory.getLogger("DeferredRegister");
    private static final List<DeferredRegister<?>> ATTACHED = new ArrayList<>();

    private final Registry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private IEventBus bus;
    private boolean done;

    private DeferredRegister(Registry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(ForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry.registry(), modid);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(Registry.of(key, null), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (done) throw new IllegalStateException("Cannot register new entries to DeferredRegister after registration: " + name);
        RegistryObject<I> obj = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.put((RegistryObject<T>) obj, sup);
        return obj;
    }

    public void register(IEventBus modBus) {
        if (bus != null) throw new IllegalStateException("DeferredRegister " + registry.key() + " is already registered to a bus");
        bus = modBus;
        synchronized (ATTACHED) { ATTACHED.add(this); }
        LOG.info("DeferredRegister {} of {} ({} entries) attached to the mod bus", registry.key(), modid, entries.size());
    }

    /** Creates and registers the entries of every DeferredRegister attached to a bus and not yet flushed. */
    public static void registerAll() {
        List<DeferredRegister<?>> todo;
        synchronized (ATTACHED) { todo = new ArrayList<>(ATTACHED); }
        todo.sort(Comparator.comparingInt(DeferredRegister::rank));
        for (DeferredRegister<?> d : todo) d.flush();
    }

    private int rank() {
        return registry == BuiltInRegistries.BLOCK ? 0 : registry == BuiltInRegistries.f_257033_ ? 1 : 2;
    }

    private void flush() {
        if (done) return;
        done = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            registry.register(e.getKey().getId(), value);
            e.getKey().bind(value);
            LOG.debug("registered {} in {}", e.getKey().getId(), registry.key());
        }
        LOG.info("DeferredRegister {} of {}: {} entries registered", registry.key(), modid, entries.size());
    }
}
