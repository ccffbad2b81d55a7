// Stand-in for Minecraft (an advancement: id and criterion names): only the members the mod calls.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;

    public Advancement(ResourceLocation id, List<String> criteria) { this.id = id; this.criteria = List.copyOf(criteria); }

    public ResourceLocation m_138327_() { return id; }
    public List<String> criteria() { return criteria; }
}
