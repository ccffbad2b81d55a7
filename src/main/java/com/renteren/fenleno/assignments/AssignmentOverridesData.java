/*
 * Keeps runtime-created or changed assignment definitions, keyed by id, in one saved-data store
 * attached to the overworld. get fetches or creates that store. putDefinition and removeDefinition
 * change the map and flag it dirty so the world save calls m_7176_, which writes every definition
 * as a compound under "assignments". load reads the same keys back into a fresh instance. Callers
 * read through getDefinition or unmodifiable views, so all edits pass through the two mutators.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-level data storage for runtime assignment overrides and creations.
 * Stores AssignmentDefinition objects created or modified at runtime.
 */
public class AssignmentOverridesData extends SavedData {

    // Map: assignment ID -> definition
    private final Map<ResourceLocation, AssignmentDefinition> overrides = new HashMap<>();

    /**
     * Starts with an empty map; get uses it as the factory when no saved data exists yet, and load
     * fills it afterwards.
     */
    public AssignmentOverridesData() {
    }

    // ========================================================================
    // Save / Load
    // ========================================================================

    public static AssignmentOverridesData load(CompoundTag tag) {
        // Entries go straight into data.overrides rather than through putDefinition, so loading
        // does not flag the data as dirty.
        AssignmentOverridesData data = new AssignmentOverridesData();
        
        // assignments: list of compound tags
        ListTag list = tag.m_128437_("assignments", 10); // TAG_Compound = 10
        for (Tag element : list) {
            // The cast holds because the list was requested with element type 10, the compound
            // entries that m_7176_ writes for each definition.
            CompoundTag defTag = (CompoundTag) element;
            
            // id
            ResourceLocation id = new ResourceLocation(defTag.m_128461_("id"));
            
            // giver_id
            String giverId = defTag.m_128461_("giver_id");
            
            // display_name & description — Components serialized as strings
            String displayNameStr = defTag.m_128461_("display_name");
            // Both texts were saved as the plain string from getString(), so they come back as
            // literal text components holding that string rather than as the original component.
            String descriptionStr = defTag.m_128461_("description");
            MutableComponent displayName = Component.m_237113_(displayNameStr);
            MutableComponent description = Component.m_237113_(descriptionStr);
            
            // required_grade_tag
            String requiredGradeTag = defTag.m_128461_("required_grade_tag");
            
            // allowed_factions
            Set<String> allowedFactions = new HashSet<>();
            // Type 8 selects the string entries m_7176_ writes; collecting them into a HashSet
            // drops duplicates and does not keep the saved order.
            ListTag factionsTag = defTag.m_128437_("allowed_factions", 8); // TAG_String = 8
            for (int i = 0; i < factionsTag.size(); i++) {
                allowedFactions.add(factionsTag.m_128778_(i));
            }
            
            // required_technique_tags
            Set<String> requiredTechs = new HashSet<>();
            ListTag techsTag = defTag.m_128437_("required_technique_tags", 8);
            for (int i = 0; i < techsTag.size(); i++) {
                requiredTechs.add(techsTag.m_128778_(i));
            }
            
            // min_players / max_players
            int minPlayers = defTag.m_128451_("min_players");
            int maxPlayers = defTag.m_128451_("max_players");
            
            // arena_type / arena_radius
            String arenaType = defTag.m_128461_("arena_type");
            int arenaRadius = defTag.m_128451_("arena_radius");
            
            // cooldown_seconds
            int cooldownSeconds = defTag.m_128451_("cooldown_seconds");
            
            // mobs
            List<AssignmentDefinition.MobConfig> mobs = new ArrayList<>();
            // Mob configs are read in list order into an ArrayList, so their order matches the
            // order m_7176_ wrote from getMobs().
            ListTag mobsTag = defTag.m_128437_("mobs", 10); // TAG_Compound = 10
            for (int i = 0; i < mobsTag.size(); i++) {
                CompoundTag mobTag = mobsTag.m_128728_(i);
                
                ResourceLocation entityType = new ResourceLocation(mobTag.m_128461_("entity_type"));
                int count = mobTag.m_128451_("count");
                int spawnRadius = mobTag.m_128451_("spawn_radius");
                
                Map<ResourceLocation, Double> attrs = new HashMap<>();
                // m_7176_ omits "attributes" when the map is null or empty, so the key is read
                // only when present. A missing key leaves an empty map, so a definition saved with
                // a null map loads with an empty one.
                if (mobTag.m_128425_("attributes", 10)) {
                    CompoundTag attrTag = mobTag.m_128469_("attributes");
                    for (String key : attrTag.m_128431_()) {
                        double value = attrTag.m_128459_(key);
                        // Each key is an attribute id written with toString() and parsed back into
                        // a ResourceLocation, paired with the double written for it.
                        attrs.put(new ResourceLocation(key), value);
                    }
                }
                
                Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = new HashMap<>();
                // Same optional handling as attributes. Each effect id maps to its own compound
                // holding "duration" in seconds and "amplifier", so an entry with duration 30 and
                // amplifier 1 becomes EffectConfig(30, 1).
                if (mobTag.m_128425_("effects", 10)) {
                    CompoundTag effectsTag = mobTag.m_128469_("effects");
                    for (String key : effectsTag.m_128431_()) {
                        CompoundTag effectTag = effectsTag.m_128469_(key);
                        int durationSeconds = effectTag.m_128451_("duration");
                        int amplifier = effectTag.m_128451_("amplifier");
                        effects.put(new ResourceLocation(key), 
                                new AssignmentDefinition.EffectConfig(durationSeconds, amplifier));
                    }
                }
                
                mobs.add(new AssignmentDefinition.MobConfig(entityType, count, spawnRadius, attrs, effects));
            }
            
            // quest_reward
            AssignmentDefinition.Reward questReward = null;
            // A reward compound exists only when the saved definition had one, so a missing key
            // keeps questReward null and the null survives the round trip.
            if (defTag.m_128425_("quest_reward", 10)) {
                CompoundTag qTag = defTag.m_128469_("quest_reward");
                ResourceLocation itemId = new ResourceLocation(qTag.m_128461_("item"));
                int count = qTag.m_128451_("count");
                questReward = new AssignmentDefinition.Reward(itemId, count);
            }
            
            // repeat_reward
            AssignmentDefinition.Reward repeatReward = null;
            if (defTag.m_128425_("repeat_reward", 10)) {
                CompoundTag rTag = defTag.m_128469_("repeat_reward");
                ResourceLocation itemId = new ResourceLocation(rTag.m_128461_("item"));
                int count = rTag.m_128451_("count");
                repeatReward = new AssignmentDefinition.Reward(itemId, count);
            }
            
            // Construct AssignmentDefinition via full constructor
            AssignmentDefinition def = new AssignmentDefinition(
                    id, giverId, displayName, description,
                    requiredGradeTag, allowedFactions, requiredTechs,
                    minPlayers, maxPlayers, arenaType, arenaRadius,
                    mobs, questReward, repeatReward, cooldownSeconds
            );
            
            // If two entries share an id, the later one replaces the earlier. m_7176_ writes one
            // entry per map key, so its own output never repeats an id.
            data.overrides.put(id, def);
        }
        
        return data;
    }

    // ========================================================================
    // Mutators
    // ========================================================================

    /**
     * Remove an assignment definition from the overrides map.
     * 
     * @return true if the definition existed and was removed, false otherwise
     */
    public boolean removeDefinition(ResourceLocation id) {
        // HashMap.remove returns null when no mapping exists, so the data is flagged dirty only
        // when something was actually removed.
        AssignmentDefinition removed = overrides.remove(id);
        if (removed != null) {
            m_77762_(); // setDirty
            return true;
        }
        return false;
    }

    /**
     * Writes one compound per definition into a list under "assignments", using the same keys load
     * reads. The list order follows HashMap iteration, so it can differ between saves; load does
     * not depend on it.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Build a ListTag for assignments
        ListTag list = new ListTag();
        
        for (AssignmentDefinition def : overrides.values()) {
            CompoundTag defTag = new CompoundTag();
            
            // id
            defTag.m_128359_("id", def.getId().toString());
            
            // giver_id
            defTag.m_128359_("giver_id", def.getGiverId());
            
            // display_name & description (serialize as Strings)
            defTag.m_128359_("display_name", def.getDisplayName().getString());
            defTag.m_128359_("description", def.getDescription().getString());
            
            // required_grade_tag
            defTag.m_128359_("required_grade_tag", def.getRequiredGradeTag());
            
            // allowed_factions (ListTag of StringTags)
            ListTag factionsTag = new ListTag();
            // Each faction becomes a string entry. An empty set still writes an empty
            // "allowed_factions" list, which load turns back into an empty set.
            for (String f : def.getAllowedFactions()) {
                factionsTag.add(StringTag.m_129297_(f)); // valueOf
            }
            defTag.m_128365_("allowed_factions", factionsTag);
            
            // required_technique_tags
            ListTag techsTag = new ListTag();
            for (String t : def.getRequiredTechniqueTags()) {
                techsTag.add(StringTag.m_129297_(t));
            }
            defTag.m_128365_("required_technique_tags", techsTag);
            
            // min_players / max_players
            defTag.m_128405_("min_players", def.getMinPlayers());
            defTag.m_128405_("max_players", def.getMaxPlayers());
            
            // arena_type / arena_radius
            defTag.m_128359_("arena_type", def.getArenaType());
            defTag.m_128405_("arena_radius", def.getArenaRadius());
            
            // cooldown_seconds
            defTag.m_128405_("cooldown_seconds", def.getCooldownSeconds());
            
            // mobs (List<MobConfig>)
            ListTag mobsTag = new ListTag();
            // A null mob list is written as an empty "mobs" list, so after a reload load passes an
            // empty list instead of null.
            if (def.getMobs() != null) {
                for (AssignmentDefinition.MobConfig mobCfg : def.getMobs()) {
                    CompoundTag mobTag = new CompoundTag();
                    mobTag.m_128359_("entity_type", mobCfg.getEntityType().toString());
                    mobTag.m_128405_("count", mobCfg.getCount());
                    mobTag.m_128405_("spawn_radius", mobCfg.getSpawnRadius());
                    
                    // attributes map
                    Map<ResourceLocation, Double> attrs = mobCfg.getAttributes();
                    // The attributes compound is skipped when there is nothing to write, which is
                    // why load checks for the key before reading it.
                    if (attrs != null && !attrs.isEmpty()) {
                        CompoundTag attrTag = new CompoundTag();
                        for (Map.Entry<ResourceLocation, Double> e : attrs.entrySet()) {
                            // Attribute ids become compound keys in their string form, each
                            // holding a double value.
                            attrTag.m_128347_(e.getKey().toString(), e.getValue());
                        }
                        mobTag.m_128365_("attributes", attrTag);
                    }
                    
                    // effects map
                    Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = mobCfg.getEffects();
                    if (effects != null && !effects.isEmpty()) {
                        CompoundTag effectsTag = new CompoundTag();
                        for (Map.Entry<ResourceLocation, AssignmentDefinition.EffectConfig> e : effects.entrySet()) {
                            CompoundTag effectTag = new CompoundTag();
                            // Each effect becomes a compound keyed by the effect id's string,
                            // holding the duration in seconds and the amplifier as ints.
                            effectTag.m_128405_("duration", e.getValue().getDurationSeconds());
                            effectTag.m_128405_("amplifier", e.getValue().getAmplifier());
                            effectsTag.m_128365_(e.getKey().toString(), effectTag);
                        }
                        mobTag.m_128365_("effects", effectsTag);
                    }
                    
                    mobsTag.add(mobTag);
                }
            }
            defTag.m_128365_("mobs", mobsTag);
            
            // quest_reward (nullable)
            AssignmentDefinition.Reward quest = def.getQuestReward();
            // Rewards are nullable, so the key is written only for a non-null reward; load relies
            // on its absence to restore null.
            if (quest != null) {
                CompoundTag qTag = new CompoundTag();
                qTag.m_128359_("item", quest.getItem().toString());
                qTag.m_128405_("count", quest.getCount());
                defTag.m_128365_("quest_reward", qTag);
            }
            
            // repeat_reward (nullable)
            AssignmentDefinition.Reward repeat = def.getRepeatReward();
            if (repeat != null) {
                CompoundTag rTag = new CompoundTag();
                rTag.m_128359_("item", repeat.getItem().toString());
                rTag.m_128405_("count", repeat.getCount());
                defTag.m_128365_("repeat_reward", rTag);
            }
            
            list.add(defTag);
        }
        
        // The list is added to the tag passed in, and that same tag is returned.
        tag.m_128365_("assignments", list);
        return tag;
    }

    // ========================================================================
    // Static accessor
    // ========================================================================

    public static AssignmentOverridesData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension on the server shares one set of
        // overrides.
        ServerLevel overworld = server.m_129783_();
        // Supplies load and the no-argument constructor as the two factories and
        // "assignment_overrides" as the storage name, so data saved under that name comes back
        // through load.
        return overworld.m_8895_().m_164861_(
                AssignmentOverridesData::load,
                AssignmentOverridesData::new,
                "assignment_overrides"
        );
    }

    // ========================================================================
    // Accessors
    // ========================================================================

    public AssignmentDefinition getDefinition(ResourceLocation id) {
        // Returns null when no override exists for the id.
        return overrides.get(id);
    }

    public Collection<AssignmentDefinition> getAllDefinitions() {
        // A read-only view of the map's values rather than a copy, so it reflects later puts and
        // removes; changes go through putDefinition and removeDefinition.
        return Collections.unmodifiableCollection(overrides.values());
    }

    public Set<ResourceLocation> getAllIds() {
        return Collections.unmodifiableSet(overrides.keySet());
    }

    /**
     * A definition whose id is already present replaces the old one. Either way the data is
     * flagged dirty so the next world save writes it.
     */
    public void putDefinition(AssignmentDefinition def) {
        overrides.put(def.getId(), def);
        m_77762_(); // setDirty
    }
}
