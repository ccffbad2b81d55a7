/*
 * Holds world-saved contract settings: a global refresh interval and slot count, per-trainer
 * overrides of each, and sets of pinned contract ids grouped by trainer and grade. get fetches the
 * single instance stored under "contract_config" on the overworld, or creates it, using load to
 * rebuild it from a tag and m_7176_ to write the same sections back. Lookups fall back from the
 * per-trainer map to the global value. Each setter that stores a value clamps its input first and
 * then calls m_77762_.
 */
package com.renteren.fenleno.assignments;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class ContractConfigData extends SavedData {

    // Global defaults
    private int globalRefreshSeconds = 1800; // 30 min
    private int globalMaxContracts = 10;

    // Per-trainerId refresh override (seconds). Missing => use global.
    private final Map<String, Integer> refreshSecondsByTrainer = new HashMap<>();
    
    // Per-trainerId slot count override. Missing => use global.
    private final Map<String, Integer> maxContractsByTrainer = new HashMap<>();

    // Pinned contracts per (trainerId, gradeKey)
    // Key format: "trainerId|gradeKey" -> set of contract IDs
    private final Map<String, Set<String>> pinnedContractsByTrainerAndGrade = new HashMap<>();

    /**
     * Joins the two ids with "|" after turning null into "", so pinKey(null, "gold") and
     * pinKey("", "gold") both give "|gold" and share one pinned set.
     */
    private static String pinKey(String trainerId, String gradeKey) {

        String t = trainerId == null ? "" : trainerId;
        String g = gradeKey == null ? "" : gradeKey;
        return t + "|" + g;
    }

    /**
     * Starts from a fresh instance and fills in only the sections the tag has; anything absent
     * keeps the field initializers (1800 seconds, 10 slots) or stays an empty map.
     */
    public static ContractConfigData load(CompoundTag tag) {

        ContractConfigData cfg = new ContractConfigData();

        // Global values
        if (tag.m_128441_("globalRefreshSeconds")) {
            cfg.globalRefreshSeconds = tag.m_128451_("globalRefreshSeconds");
        }
        if (tag.m_128441_("globalMaxContracts")) {
            cfg.globalMaxContracts = tag.m_128451_("globalMaxContracts");
        }

        // Per-trainer refresh overrides
        if (tag.m_128441_("perTrainerRefreshSeconds")) {
            CompoundTag perTrainer = tag.m_128469_("perTrainerRefreshSeconds");
            for (String key : perTrainer.m_128431_()) {
                int seconds = perTrainer.m_128451_(key);
                if (seconds >= 0) { // 0 is a valid value, only negatives are skipped
                    cfg.refreshSecondsByTrainer.put(key, seconds);
                }
            }
        }

        // Pinned contracts per (trainerId, gradeKey)
        if (tag.m_128441_("pinnedContractsByTrainerAndGrade")) {
            CompoundTag pinned = tag.m_128469_("pinnedContractsByTrainerAndGrade");
            for (String key : pinned.m_128431_()) {
                Set<String> set = new HashSet<>();
                ListTag list = pinned.m_128437_(key, 8); // 8 = String
                for (int i = 0; i < list.size(); i++) {
                    String id = list.m_128778_(i);
                    // Null or blank ids are dropped, and a key whose list ends up empty is not
                    // stored, matching unpinContract, which removes emptied sets.
                    if (id != null && !id.isBlank()) set.add(id);
                }
                if (!set.isEmpty()) {
                    cfg.pinnedContractsByTrainerAndGrade.put(key, set);
                }
            }
        }
        
        // Per-trainer slot overrides
        if (tag.m_128441_("perTrainerMaxContracts")) {
            CompoundTag perTrainer = tag.m_128469_("perTrainerMaxContracts");
            for (String key : perTrainer.m_128431_()) {
                int count = perTrainer.m_128451_(key);
                // Unlike refresh overrides, a slot override of 0 or below is discarded so that
                // trainer falls back to globalMaxContracts; this matches setSlotCount's floor of
                // 1.
                if (count > 0) {
                    cfg.maxContractsByTrainer.put(key, count);
                }
            }
        }

        return cfg;
    }

    /**
     * Writes every section on each save, even as an empty compound, under the same key names load
     * reads back.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Global values
        tag.m_128405_("globalRefreshSeconds", globalRefreshSeconds);
        tag.m_128405_("globalMaxContracts", globalMaxContracts);

        // Per-trainer refresh overrides
        CompoundTag perTrainerRefresh = new CompoundTag();
        for (Map.Entry<String, Integer> e : refreshSecondsByTrainer.entrySet()) {
            perTrainerRefresh.m_128405_(e.getKey(), e.getValue());
        }
        tag.m_128365_("perTrainerRefreshSeconds", perTrainerRefresh);

        // Pinned contracts per (trainerId, gradeKey)
        CompoundTag pinned = new CompoundTag();
        for (Map.Entry<String, Set<String>> e : pinnedContractsByTrainerAndGrade.entrySet()) {
            ListTag list = new ListTag();
            for (String id : e.getValue()) {
                // Ids are written in HashSet iteration order, so the order of the list in the tag
                // carries no meaning.
                list.add(StringTag.m_129297_(id));
            }
            pinned.m_128365_(e.getKey(), list);
        }
        tag.m_128365_("pinnedContractsByTrainerAndGrade", pinned);
        
        // Per-trainer slot overrides
        CompoundTag perTrainerMax = new CompoundTag();
        for (Map.Entry<String, Integer> e : maxContractsByTrainer.entrySet()) {
            perTrainerMax.m_128405_(e.getKey(), e.getValue());
        }
        tag.m_128365_("perTrainerMaxContracts", perTrainerMax);

        return tag;
    }

    public static ContractConfigData get(MinecraftServer server) {

        ServerLevel overworld = server.m_129783_();

        // load runs when data under "contract_config" already exists; otherwise the no-argument
        // constructor supplies the defaults.
        return overworld.m_8895_().m_164861_(
                ContractConfigData::load,
                ContractConfigData::new,
                "contract_config"
        );
    }

    // ----------------------------
    // Global getters/setters
    // ----------------------------
    public int getGlobalRefreshSeconds() {

        return globalRefreshSeconds;
    }

    public void setGlobalRefreshSeconds(int seconds) {
        if (seconds < 0) seconds = 0; // Allow 0, prevent negative
        this.globalRefreshSeconds = seconds;
        this.m_77762_();
    }

    public int getGlobalMaxContracts() {

        return globalMaxContracts;
    }

    public void setGlobalMaxContracts(int max) {

        // Clamped to at least one slot, so 0 or -3 both become 1.
        if (max < 1) max = 1;
        this.globalMaxContracts = max;
        this.m_77762_();
    }

    // ----------------------------
    //  pinning helpers
    // ----------------------------

    public Set<ResourceLocation> getPinnedContracts(String trainerId, String gradeKey) {
        // A null gradeKey looks up the same key as an empty one.
        String key = pinKey(trainerId, gradeKey);
        Set<String> set = pinnedContractsByTrainerAndGrade.get(key);
        if (set == null || set.isEmpty()) return Collections.emptySet();
        Set<ResourceLocation> out = new HashSet<>();
        for (String s : set) {
            // Strings the ResourceLocation constructor rejects are skipped silently, so the result
            // can be smaller than the stored set; it is a fresh set, or the shared empty set when
            // nothing is pinned.
            try { out.add(new ResourceLocation(s)); } catch (Exception ignored) {}
        }
        return out;

    }

    public boolean pinContract(String trainerId, String gradeKey, ResourceLocation contractId) {

        // Only trainerId and contractId are checked; a null gradeKey pins under trainerId followed
        // by "|".
        if (trainerId == null || trainerId.isEmpty() || contractId == null) return false;

        String key = pinKey(trainerId, gradeKey);
        Set<String> set = pinnedContractsByTrainerAndGrade.computeIfAbsent(key, k -> new HashSet<>());

        // add returns false when the id is already pinned, so a duplicate pin neither calls
        // m_77762_ nor reports a change.
        boolean changed = set.add(contractId.toString());
        if (changed) m_77762_();

        return changed;
    }

    public boolean unpinContract(String trainerId, String gradeKey, ResourceLocation contractId) {
        if (trainerId == null || trainerId.isEmpty() || contractId == null) return false;
        String key = pinKey(trainerId, gradeKey);
        Set<String> set = pinnedContractsByTrainerAndGrade.get(key);
        if (set == null) return false;
        boolean changed = set.remove(contractId.toString());
        if (changed) {
            // Removing the emptied set keeps the map free of empty entries, the same state load
            // produces.
            if (set.isEmpty()) pinnedContractsByTrainerAndGrade.remove(key);
            m_77762_();
        }
        return changed;
    }

    /**
     * Returns a copy of all pinned contracts: (trainerId|gradeKey) -> contractId strings.
     */
    public Map<String, Set<String>> getAllPinnedRaw() {
        // Only the outer map is copied; its Set values are the live sets held here, so changing
        // one alters the pins without an m_77762_ call.
        return new HashMap<>(pinnedContractsByTrainerAndGrade);
    }

    /**
     * Per-trainer refresh in seconds, falling back to the global value.
     */
    public int getRefreshSecondsForTrainer(String trainerId) {

        if (trainerId == null || trainerId.isEmpty()) return globalRefreshSeconds;

        Integer seconds = refreshSecondsByTrainer.get(trainerId);
        return seconds != null ? seconds : globalRefreshSeconds;
    }

    public void setRefreshMinutes(String trainerId, int minutes) {

        if (trainerId == null || trainerId.isEmpty()) return;
        if (minutes < 0) minutes = 0;

        // Stored in seconds: 30 minutes becomes 1800, the same as the global default, and negative
        // minutes become a 0-second override, which load keeps.
        int seconds = minutes * 60;
        refreshSecondsByTrainer.put(trainerId, seconds);
        m_77762_();
    }

    public int getSlotCountForTrainer(String trainerId) {
        if (trainerId == null || trainerId.isEmpty()) return globalMaxContracts;
        
        // A trainer with no override gets globalMaxContracts.
        Integer count = maxContractsByTrainer.get(trainerId);
        return count != null ? count : globalMaxContracts;
    }

    public void setSlotCount(String trainerId, int count) {
        if (trainerId == null || trainerId.isEmpty()) return;
        // Stored counts are therefore always at least 1, consistent with load dropping values
        // below 1.
        if (count < 1) count = 1;
        
        maxContractsByTrainer.put(trainerId, count);
        m_77762_();
    }
}
