// Stand-in for Minecraft (per-level saved data storage): only the members the mod calls. Keeps the loaded
// object per name; m_78151_ saves the dirty ones to tags that a later load of that name reads back.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData d = loaded.get(name);
        if (d == null) {
            CompoundTag tag = saved.get(name);
            d = tag != null ? loader.apply(tag) : factory.get();
            if (d != null) loaded.put(name, d);
        }
        return (T) d;
    }

    /** Saves every dirty object (as on a world save); returns how many were written. */
    public int m_78151_() {
        int n = 0;
        for (Map.Entry<String, SavedData> e : loaded.entrySet()) {
            if (!e.getValue().m_77764_()) continue;
            saved.put(e.getKey(), e.getValue().m_7176_(new CompoundTag()));
            e.getValue().m_77760_(false);
            n++;
        }
        return n;
    }
}
