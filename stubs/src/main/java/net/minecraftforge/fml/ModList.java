// Stand-in for Forge: the loaded mod ids (the launcher adds them).
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    public final Set<String> ids = ConcurrentHashMap.newKeySet();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modid) { return ids.contains(modid); }
}
