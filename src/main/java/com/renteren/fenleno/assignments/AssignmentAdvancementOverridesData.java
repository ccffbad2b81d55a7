/*
 * Stores per-assignment advancement overrides in save data on the overworld: one quest advancement
 * and one repeat advancement per assignment id, plus a list of advancement options, each with a
 * chance. The load method parses three compound sections named Quest, Repeat and Random, dropping
 * ids that fail to parse and options whose chance is not positive. The save hook writes the same
 * layout back. Every mutator marks the data dirty so the change is persisted; getters only read
 * the maps.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

public class AssignmentAdvancementOverridesData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    // assignmentId -> advancement
    private final Map<ResourceLocation, ResourceLocation> questAdvancement = new HashMap<>();
    private final Map<ResourceLocation, ResourceLocation> repeatAdvancement = new HashMap<>();

    // Random advancement support: assignmentId -> list of advancement options
    private final Map<ResourceLocation, List<RandomAdvancement>> randomAdvancements = new HashMap<>();

    /**
     * Immutable pair of an advancement id and its chance; addRandomAdvancement clamps the chance
     * into 0 to 1, while load only rejects non-positive values, so a saved chance above 1 survives
     * loading unchanged.
     */
    public static class RandomAdvancement {
        public final ResourceLocation advancementId;
        public final double chance;

        public RandomAdvancement(ResourceLocation advancementId, double chance) {
            this.advancementId = advancementId;
            this.chance = chance;
        }
    }

    /**
     * Calls from any dimension are redirected to the overworld's storage, so all dimensions read
     * and write the same single copy saved as assignment_advancement_overrides.
     */
    public static AssignmentAdvancementOverridesData get(ServerLevel level) {
        if (level == null) {
            throw new IllegalStateException("Level is null");
        }
        if (level.m_46472_() != Level.f_46428_) {
            level = level.m_7654_().m_129783_();
            if (level == null) {
                throw new IllegalStateException("Overworld is null");
            }
        }

        return level.m_8895_().m_164861_(
                AssignmentAdvancementOverridesData::load,
                AssignmentAdvancementOverridesData::new,
                "assignment_advancement_overrides"
        );
    }

    public static AssignmentAdvancementOverridesData load(CompoundTag tag) {
        AssignmentAdvancementOverridesData data = new AssignmentAdvancementOverridesData();

        // Quest
        CompoundTag q = tag.m_128469_("Quest");
        // The keys of each section are assignment id strings and the values are advancement id
        // strings; a pair is dropped if either side fails to parse, and an absent section yields
        // no entries.
        for (String k : q.m_128431_()) {
            ResourceLocation assignmentId = ResourceLocation.m_135820_(k);
            ResourceLocation advId = ResourceLocation.m_135820_(q.m_128461_(k));
            if (assignmentId == null || advId == null) continue;
            data.questAdvancement.put(assignmentId, advId);
        }

        // Repeat
        CompoundTag r = tag.m_128469_("Repeat");
        for (String k : r.m_128431_()) {
            ResourceLocation assignmentId = ResourceLocation.m_135820_(k);
            ResourceLocation advId = ResourceLocation.m_135820_(r.m_128461_(k));
            if (assignmentId == null || advId == null) continue;
            data.repeatAdvancement.put(assignmentId, advId);
        }

        // Random
        CompoundTag rndRoot = tag.m_128469_("Random");
        for (String k : rndRoot.m_128431_()) {
            ResourceLocation assignmentId = ResourceLocation.m_135820_(k);
            if (assignmentId == null) continue;

            ListTag list = rndRoot.m_128437_(k, 10);
            List<RandomAdvancement> out = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.m_128728_(i);
                ResourceLocation advId = ResourceLocation.m_135820_(e.m_128461_("Advancement"));
                double chance = e.m_128459_("Chance");
                // The negated comparison also rejects NaN; a missing Chance reads as 0.0 and is
                // therefore dropped, for example.
                if (advId == null || !(chance > 0.0)) continue;
                out.add(new RandomAdvancement(advId, chance));
            }
            // Assignments left with no valid options are not stored, so getRandomAdvancements
            // falls back to an empty list for them.
            if (!out.isEmpty()) {
                data.randomAdvancements.put(assignmentId, out);
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag q = new CompoundTag();
        for (Map.Entry<ResourceLocation, ResourceLocation> e : questAdvancement.entrySet()) {
            q.m_128359_(e.getKey().toString(), e.getValue().toString());
        }
        tag.m_128365_("Quest", q);

        CompoundTag r = new CompoundTag();
        for (Map.Entry<ResourceLocation, ResourceLocation> e : repeatAdvancement.entrySet()) {
            r.m_128359_(e.getKey().toString(), e.getValue().toString());
        }
        tag.m_128365_("Repeat", r);

        CompoundTag rndRoot = new CompoundTag();
        for (Map.Entry<ResourceLocation, List<RandomAdvancement>> e : randomAdvancements.entrySet()) {
            ListTag list = new ListTag();
            for (RandomAdvancement rr : e.getValue()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Advancement", rr.advancementId.toString());
                t.m_128347_("Chance", rr.chance);
                list.add(t);
            }
            rndRoot.m_128365_(e.getKey().toString(), list);
        }
        tag.m_128365_("Random", rndRoot);

        return tag;
    }

    public ResourceLocation getQuestAdvancement(ResourceLocation assignmentId) {
        return questAdvancement.get(assignmentId);
    }

    public ResourceLocation getRepeatAdvancement(ResourceLocation assignmentId) {
        return repeatAdvancement.get(assignmentId);
    }

    public List<RandomAdvancement> getRandomAdvancements(ResourceLocation assignmentId) {
        // For a known id this is the stored list itself, not a copy; for unknown ids it is an
        // immutable empty list.
        return randomAdvancements.getOrDefault(assignmentId, List.of());
    }

    public void setQuestAdvancement(ResourceLocation assignmentId, ResourceLocation advancementId) {
        // A null assignment id is ignored without marking dirty, while a null advancement removes
        // the override, just as clearQuestAdvancement does.
        if (assignmentId == null) return;
        if (advancementId == null) questAdvancement.remove(assignmentId);
        else questAdvancement.put(assignmentId, advancementId);
        this.m_77762_();
    }

    public void setRepeatAdvancement(ResourceLocation assignmentId, ResourceLocation advancementId) {
        if (assignmentId == null) return;
        if (advancementId == null) repeatAdvancement.remove(assignmentId);
        else repeatAdvancement.put(assignmentId, advancementId);
        this.m_77762_();
    }

    public void clearQuestAdvancement(ResourceLocation assignmentId) {
        if (assignmentId == null) return;
        questAdvancement.remove(assignmentId);
        this.m_77762_();
    }

    public void clearRepeatAdvancement(ResourceLocation assignmentId) {
        if (assignmentId == null) return;
        repeatAdvancement.remove(assignmentId);
        this.m_77762_();
    }

    public void addRandomAdvancement(ResourceLocation assignmentId, ResourceLocation advancementId, double chance) {
        if (assignmentId == null || advancementId == null) return;
        // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0, and a clamped 0.0 option stays in memory
        // but is skipped by load after the next save and reload.
        chance = Math.max(0.0, Math.min(1.0, chance));
        // Building a new list and putting it back means a list obtained earlier from
        // getRandomAdvancements is not changed by this append; duplicates are allowed.
        List<RandomAdvancement> list = new ArrayList<>(randomAdvancements.getOrDefault(assignmentId, new ArrayList<>()));
        list.add(new RandomAdvancement(advancementId, chance));
        randomAdvancements.put(assignmentId, list);
        this.m_77762_();
    }

    public boolean removeRandomAdvancement(ResourceLocation assignmentId, int index) {
        List<RandomAdvancement> list = randomAdvancements.get(assignmentId);
        if (list == null) return false;
        // The index counts positions in the list returned by getRandomAdvancements, and an
        // out-of-range index returns false without marking dirty.
        if (index < 0 || index >= list.size()) return false;
        list.remove(index);
        // Dropping the emptied key keeps the saved data free of empty lists, matching what load
        // produces.
        if (list.isEmpty()) randomAdvancements.remove(assignmentId);
        this.m_77762_();
        return true;
    }

    public void clearAll(ResourceLocation assignmentId) {
        // Removes all three kinds of override and marks dirty even when the assignment had none.
        questAdvancement.remove(assignmentId);
        repeatAdvancement.remove(assignmentId);
        randomAdvancements.remove(assignmentId);
        this.m_77762_();
    }
}
