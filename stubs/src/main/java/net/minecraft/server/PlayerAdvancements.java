// Stand-in for Minecraft (one player's advancement progress, kept in memory): only the members the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement a) { return progress.computeIfAbsent(a, AdvancementProgress::new); }
    /** award: grants one criterion; true if it was not granted before. */
    public boolean m_135988_(Advancement a, String criterion) { return m_135996_(a).grant(criterion); }
}
