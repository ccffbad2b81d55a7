/*
 * Reads assignment JSON files from the assignments data folder, turns each into an
 * AssignmentDefinition and keeps them in one map keyed by assignment id, which is cleared and
 * refilled on every reload. m_5787_ overrides the superclass hook and forwards to apply. apply
 * runs parseDefinition for each file, and parseDefinition calls jsonArrayToStringSet, parseMobs
 * and parseReward for the nested parts. The last constructed instance is kept in a static field so
 * that get can hand it out without a reference, and every read method views the same map.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Loads JSON definitions for Assignments from data packs.
 *
 * Location: data/fenleno/assignments/*.json
 */
public class AssignmentDataManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Sub-folder scanned by the superclass; the keys handed to apply are the file ids found under
     * it.
     */
    private static final String FOLDER = "assignments"; // data/fenleno/assignments

    /**
     * Overwritten by each constructor call, so get returns whichever instance was built last.
     */
    private static AssignmentDataManager INSTANCE;

    /**
     * Keyed by each definition's own id rather than its file id, and rebuilt from scratch in
     * apply.
     */
    private final Map<ResourceLocation, AssignmentDefinition> assignments = new HashMap<>();

    public AssignmentDataManager() {
        super(GSON, FOLDER);
        INSTANCE = this;
    }

    /**
     * Read-only wrapper over the live map, so it shows later reloads.
     */
    public Map<ResourceLocation, AssignmentDefinition> getAssignments() {
        return Collections.unmodifiableMap(assignments);
    }

    /**
     * Returns the map's live values view with no wrapper, so its contents change when apply clears
     * and refills the map.
     */
    public Collection<AssignmentDefinition> getAllAssignments() {
        return assignments.values();
    }

    public AssignmentDefinition getAssignment(ResourceLocation id) {
        return assignments.get(id);
    }

    /**
     * Linear scan that builds a new list on each call, empty when the giver has none. Example:
     * with three loaded definitions, two of them with this giver_id, the result holds those two.
     */
    public List<AssignmentDefinition> getAssignmentsForGiver(String giverId) {
        List<AssignmentDefinition> list = new ArrayList<>();
        for (AssignmentDefinition def : assignments.values()) {
            if (def.getGiverId().equals(giverId)) {
                list.add(def);
            }
        }
        return list;
    }

    protected void apply(Map<ResourceLocation, JsonElement> jsonMap, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Clearing first means definitions removed from data packs disappear on reload instead of
        // lingering from the previous load.
        assignments.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : jsonMap.entrySet()) {
            ResourceLocation fileId = entry.getKey();
            JsonObject obj = GsonHelper.m_13918_(entry.getValue(), "assignment");
            // Errors are caught per file, so one bad file is logged and skipped while the others
            // still load.
            try {
                AssignmentDefinition def = parseDefinition(fileId, obj);
                // Keyed by the parsed id, so two files that declare the same id leave only the one
                // handled later in iteration.
                assignments.put(def.getId(), def);
            } catch (Exception e) {
                LOGGER.error("Failed to load assignment {}: {}", fileId, e.getMessage());
            }
        }

        // The count is taken after failed files are dropped and duplicate ids have collapsed.
        LOGGER.info("Loaded {} JJK Assignments", assignments.size());
    }

    private AssignmentDefinition parseDefinition(ResourceLocation fileId, JsonObject obj) {
        // ID can be optional in JSON; default to the file id
        String idStr = GsonHelper.m_13851_(obj, "id", fileId.toString());
        // Example: a file fenleno:trial_one with no id field gets the id fenleno:trial_one.
        ResourceLocation id = new ResourceLocation(idStr);

        String giverId = GsonHelper.m_13906_(obj, "giver_id");
        String displayNameStr = GsonHelper.m_13906_(obj, "display_name");
        String descriptionStr = GsonHelper.m_13851_(obj, "description", "");
        
        MutableComponent displayName = Component.m_237113_(displayNameStr);
        MutableComponent description = Component.m_237113_(descriptionStr);

        String requiredGradeTag = GsonHelper.m_13851_(obj, "required_grade_tag", "");
        // Absent arrays give empty sets; see jsonArrayToStringSet.
        Set<String> allowedFactions = jsonArrayToStringSet(obj, "allowed_factions");
        Set<String> requiredTechniqueTags = jsonArrayToStringSet(obj, "required_technique_tags");

        // Both player bounds are passed on as read, with no range check made here.
        int minPlayers = GsonHelper.m_13824_(obj, "min_players", 1);
        int maxPlayers = GsonHelper.m_13824_(obj, "max_players", 1);

        String arenaType = GsonHelper.m_13851_(obj, "arena_type", "default");
        int arenaRadius = GsonHelper.m_13824_(obj, "arena_radius", 20);

        // mobs is read without a presence check, so a file without it makes the loop in parseMobs
        // throw, and apply then logs and skips that file.
        List<AssignmentDefinition.MobConfig> mobs = parseMobs(obj.getAsJsonArray("mobs"));
        AssignmentDefinition.Reward questReward = parseReward(obj.getAsJsonObject("quest_reward"));
        AssignmentDefinition.Reward repeatReward = parseReward(obj.getAsJsonObject("repeat_reward"));
        
        int cooldownSeconds = GsonHelper.m_13824_(obj, "cooldown_seconds", 0);

        return new AssignmentDefinition(
            id,
            giverId,
            displayName,
            description,
            requiredGradeTag,
            allowedFactions,
            requiredTechniqueTags,
            minPlayers,
            maxPlayers,
            arenaType,
            arenaRadius,
            mobs,
            questReward,
            repeatReward,
            cooldownSeconds
        );
    }

    /**
     * Returns an empty set when the key is absent. Duplicate strings in the array collapse to one
     * entry, and array order is not kept.
     */
    private Set<String> jsonArrayToStringSet(JsonObject obj, String key) {
        Set<String> result = new HashSet<>();
        if (!obj.has(key)) return result;
        JsonArray arr = GsonHelper.m_13933_(obj, key);
        for (JsonElement el : arr) {
            result.add(el.getAsString());
        }
        return result;
    }

    /**
     * Returns null until some instance has been constructed.
     */
    public static AssignmentDataManager get(MinecraftServer server) {
        // The server parameter is unused; returns the most recently constructed instance.
        return INSTANCE;
    }

    /**
     * Get all assignment IDs.
     */
    public Set<ResourceLocation> getAllAssignmentIds() {
        // Read-only view of the live key set, so it follows later reloads.
        return Collections.unmodifiableSet(assignments.keySet());
    }

    /**
     * Parse mob configurations from JSON array.
     */
    private List<AssignmentDefinition.MobConfig> parseMobs(JsonArray arr) {
        List<AssignmentDefinition.MobConfig> list = new ArrayList<>();
        // The result list keeps the order of the JSON array.
        for (JsonElement el : arr) {
            JsonObject mobObj = el.getAsJsonObject();
            
            // Parse entity type (required)
            ResourceLocation entityType = new ResourceLocation(
                    GsonHelper.m_13906_(mobObj, "entity_type"));
            
            // Parse optional fields
            int count = GsonHelper.m_13824_(mobObj, "count", 1);
            int spawnRadius = GsonHelper.m_13824_(mobObj, "spawn_radius", 6);
            
            // Parse optional attributes (defaults to empty map if not provided)
            Map<ResourceLocation, Double> attrs = new HashMap<>();
            // Each attribute entry maps a resource-location key to a number. Example:
            // {"minecraft:generic.max_health": 40} gives one entry with the value 40.0.
            if (mobObj.has("attributes")) {
                JsonObject attrObj = mobObj.getAsJsonObject("attributes");
                for (Map.Entry<String, JsonElement> attrEntry : attrObj.entrySet()) {
                    ResourceLocation attrId = new ResourceLocation(attrEntry.getKey());
                    double value = attrEntry.getValue().getAsDouble();
                    attrs.put(attrId, value);
                }
            }
            
            AssignmentDefinition.MobConfig config = new AssignmentDefinition.MobConfig(
                    entityType, count, spawnRadius, attrs);
            
            list.add(config);
        }
        return list;
    }

    private AssignmentDefinition.Reward parseReward(JsonObject obj) {
        ResourceLocation itemId = new ResourceLocation(GsonHelper.m_13906_(obj, "item"));
        int count = GsonHelper.m_13824_(obj, "count", 1);
        return new AssignmentDefinition.Reward(itemId, count);
    }

    /**
     * Overrides the superclass hook and forwards to apply, so all of the load logic stays in one
     * place.
     */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsonMap, ResourceManager manager, ProfilerFiller filler) {
        apply(jsonMap, manager, filler);
    }
}
