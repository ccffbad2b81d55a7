// Stand-in for Minecraft (the server's advancements by id; the launcher or data loading adds them): only the members the mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> byId = new LinkedHashMap<>();

    public void add(Advancement a) { byId.put(a.m_138327_(), a); }
    /** getAdvancement: null for an unknown id. */
    public Advancement m_136041_(ResourceLocation id) { return byId.get(id); }
    public Collection<Advancement> m_136028_() { return byId.values(); }
}
