// Stand-in for Minecraft (JSON data reload listener): only the members the mod calls. The launcher reads
// data/<namespace>/<directory()>/<path>.json into a map keyed <namespace>:<path> and calls reload(map).
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) { this.directory = directory; }

    public String directory() { return directory; }

    public void reload(Map<ResourceLocation, JsonElement> files) { m_5787_(files, null, null); }

    protected abstract void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                                    ProfilerFiller profiler);
}
