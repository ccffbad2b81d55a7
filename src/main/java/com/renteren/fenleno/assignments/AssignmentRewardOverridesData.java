/*
 * Holds per-assignment reward overrides (a single quest stack, a single repeat stack and a list of
 * stack/chance pairs) as saved data named by DATA_NAME on a given ServerLevel. get obtains the
 * instance through load or the constructor. The setters and addRandomReward create an override on
 * demand and call m_77762_, while the getters hand back m_41777_ results or empty values.
 * Overrides whose three parts are all empty are dropped on load, skipped on save and removed by
 * removeRandomReward. Random pairs with an m_41619_ stack or a chance at or below 0 are filtered
 * on both load and save.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Override runtime dei reward per le ASSIGNMENT.
 * Per ogni assignment ID possiamo salvare:
 *  - quest reward override (singolo ItemStack)
 *  - repeat reward override (singolo ItemStack)
 *  - lista di reward random con probabilità
 *
 * Persistenza: world saveddata ("assignment_reward_overrides").
 */
public class AssignmentRewardOverridesData extends SavedData {

    /**
     * This key is what get passes to m_164861_, so changing it points at different stored data.
     */
    private static final String DATA_NAME = "assignment_reward_overrides";

    /** Entry per un singolo assignment ID. */
    private static class RewardOverride {
        ItemStack questReward  = ItemStack.f_41583_;
        ItemStack repeatReward = ItemStack.f_41583_;
        final List<RandomReward> randomRewards = new ArrayList<>();

        boolean isEmpty() {
            return questReward.m_41619_()
                    && repeatReward.m_41619_()
                    && randomRewards.isEmpty();
        }
    }

    /** Record semplice per i reward random. */
    public static class RandomReward {
        public ItemStack stack = ItemStack.f_41583_;
        /** Probabilità del reward. */
        public double chance   = 0.0D;

        public RandomReward() {}

        /**
         * Stores stack.m_41777_() and keeps chance as given, with no range check; only load and
         * m_7176_ filter out non-positive chances.
         */
        public RandomReward(ItemStack stack, double chance) {
            this.stack  = stack.m_41777_();
            this.chance = chance;
        }
    }

    /**
     * Keyed by assignment id; a setter can leave an override whose stacks all test m_41619_ in
     * this map until the next save and reload.
     */
    private final Map<ResourceLocation, RewardOverride> overrides = new HashMap<>();

    /**
     * Unlike AssignmentProgressData.get, this uses the store of whatever level it is given rather
     * than a fixed one.
     */
    public static AssignmentRewardOverridesData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                AssignmentRewardOverridesData::load,
                AssignmentRewardOverridesData::new,
                DATA_NAME
        );
    }

    public static AssignmentRewardOverridesData load(CompoundTag tag) {
        AssignmentRewardOverridesData data = new AssignmentRewardOverridesData();
        ListTag list = tag.m_128437_("overrides", 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag oTag = list.m_128728_(i);
            String idStr = oTag.m_128461_("id");
            // An entry with an empty id string is skipped entirely, including its quest, repeat
            // and random parts.
            if (idStr.isEmpty()) continue;

            ResourceLocation id = new ResourceLocation(idStr);

            RewardOverride ro = new RewardOverride();

            // QUEST
            if (oTag.m_128425_("quest", 10)) {
                ro.questReward = ItemStack.m_41712_(oTag.m_128469_("quest"));
            }
            // REPEAT
            if (oTag.m_128425_("repeat", 10)) {
                ro.repeatReward = ItemStack.m_41712_(oTag.m_128469_("repeat"));
            }
            // RANDOM LIST
            ListTag rndList = oTag.m_128437_("random", 10);
            for (int r = 0; r < rndList.size(); r++) {
                CompoundTag rrTag = rndList.m_128728_(r);
                ItemStack stack = ItemStack.f_41583_;
                if (rrTag.m_128425_("stack", 10)) {
                    stack = ItemStack.m_41712_(rrTag.m_128469_("stack"));
                }
                double chance = rrTag.m_128459_("chance");
                // A random pair is kept only with a non-m_41619_ stack and a chance above 0; for
                // example, chance 0.0 or a missing stack drops that pair but not the rest of the
                // override.
                if (!stack.m_41619_() && chance > 0.0D) {
                    ro.randomRewards.add(new RandomReward(stack, chance));
                }
            }

            // An override left with nothing after filtering is not put in the map, so an id with
            // only invalid random pairs disappears on load.
            if (!ro.isEmpty()) {
                data.overrides.put(id, ro);
            }
        }

        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();

        for (Map.Entry<ResourceLocation, RewardOverride> e : overrides.entrySet()) {
            RewardOverride ro = e.getValue();
            // Null or empty overrides are skipped, so ids created by setters with empty stacks are
            // not written.
            if (ro == null || ro.isEmpty()) continue;

            CompoundTag oTag = new CompoundTag();
            oTag.m_128359_("id", e.getKey().toString());

            // QUEST
            if (!ro.questReward.m_41619_()) {
                CompoundTag qTag = new CompoundTag();
                ro.questReward.m_41739_(qTag);
                oTag.m_128365_("quest", qTag);
            }
            // REPEAT
            if (!ro.repeatReward.m_41619_()) {
                CompoundTag rTag = new CompoundTag();
                ro.repeatReward.m_41739_(rTag);
                oTag.m_128365_("repeat", rTag);
            }
            // RANDOM
            if (!ro.randomRewards.isEmpty()) {
                ListTag rndList = new ListTag();
                for (RandomReward rr : ro.randomRewards) {
                    // The same filter as in load applies here, so invalid pairs added through
                    // addRandomReward are not written; if every pair is filtered out, "random" is
                    // omitted.
                    if (rr.stack.m_41619_() || rr.chance <= 0.0D) continue;
                    CompoundTag rrTag = new CompoundTag();
                    CompoundTag sTag  = new CompoundTag();
                    rr.stack.m_41739_(sTag);
                    rrTag.m_128365_("stack", sTag);
                    rrTag.m_128347_("chance", rr.chance);
                    rndList.add(rrTag);
                }
                if (!rndList.isEmpty()) {
                    oTag.m_128365_("random", rndList);
                }
            }

            list.add(oTag);
        }

        tag.m_128365_("overrides", list);
        return tag;
    }

    /* ========= Public API ========= */

    /** Imposta (o sostituisce) il quest reward override per un assignment ID. */
    public void setQuestReward(ResourceLocation id, ItemStack stack) {
        // computeIfAbsent creates the override on first use; passing an empty stack clears the
        // quest slot but leaves the override in the map.
        RewardOverride ro = overrides.computeIfAbsent(id, k -> new RewardOverride());
        ro.questReward = stack.m_41777_();
        m_77762_();
    }

    /** Imposta (o sostituisce) il repeat reward override per un assignment ID. */
    public void setRepeatReward(ResourceLocation id, ItemStack stack) {
        RewardOverride ro = overrides.computeIfAbsent(id, k -> new RewardOverride());
        ro.repeatReward = stack.m_41777_();
        m_77762_();
    }

    /** Aggiunge un reward random con probabilità. */
    public void addRandomReward(ResourceLocation id, ItemStack stack, double chance) {
        RewardOverride ro = overrides.computeIfAbsent(id, k -> new RewardOverride());
        // Stack and chance are not checked here; for example, chance -1 is kept and returned by
        // getRandomRewards until a save and reload filters it out.
        ro.randomRewards.add(new RandomReward(stack, chance));
        m_77762_();
    }

    /** Rimuove un reward random tramite indice (0-based). */
    public boolean removeRandomReward(ResourceLocation id, int index) {
        RewardOverride ro = overrides.get(id);
        if (ro == null) return false;
        // The index is 0-based and bounds-checked; removing index 1 from [A, B, C] leaves [A, C],
        // so later indexes shift down by one.
        if (index < 0 || index >= ro.randomRewards.size()) return false;

        ro.randomRewards.remove(index);
        // If that was the last non-empty part, the whole override is dropped from the map.
        if (ro.isEmpty()) {
            overrides.remove(id);
        }
        m_77762_();
        return true;
    }

    /** Ritorna il quest reward override (copia) o EMPTY. */
    public ItemStack getQuestReward(ResourceLocation id) {
        RewardOverride ro = overrides.get(id);
        // A missing id and an m_41619_ stack both yield ItemStack.f_41583_, so callers cannot tell
        // "no override" from "override cleared".
        if (ro == null || ro.questReward.m_41619_()) return ItemStack.f_41583_;
        return ro.questReward.m_41777_();
    }

    /** Ritorna il repeat reward override (copia) o EMPTY. */
    public ItemStack getRepeatReward(ResourceLocation id) {
        RewardOverride ro = overrides.get(id);
        if (ro == null || ro.repeatReward.m_41619_()) return ItemStack.f_41583_;
        return ro.repeatReward.m_41777_();
    }

    /** Ritorna la lista dei random rewards (non modificabile) oppure lista vuota. */
    public List<RandomReward> getRandomRewards(ResourceLocation id) {
        RewardOverride ro = overrides.get(id);
        if (ro == null || ro.randomRewards.isEmpty()) return Collections.emptyList();
        // Returns a read-only view over the live list, so later add and remove calls show through
        // it, while the RandomReward objects in it keep their public mutable fields.
        return Collections.unmodifiableList(ro.randomRewards);
    }
}
