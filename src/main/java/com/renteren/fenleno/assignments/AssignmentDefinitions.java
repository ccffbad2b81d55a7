/*
 * Merges the JSON-loaded assignments from AssignmentDataManager with in-game definitions from
 * AssignmentOverridesData, and an override replaces a JSON entry that has the same id. get checks
 * the overrides first and falls back to the JSON map. getAll builds a fresh combined map on each
 * call, and getAllIds and getAllForGiver both read it.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public class AssignmentDefinitions {
    public static AssignmentDefinition get(MinecraftServer server, ResourceLocation id) {
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        AssignmentDefinition overrideDef = overrides.getDefinition(id);
        if (overrideDef != null) return overrideDef;

        AssignmentDataManager data = AssignmentDataManager.get(server);
        return data.getAssignment(id);
    }

    /**
     * Combined view: merges JSON assignments with ingame overrides/custom assignments.
     * Overrides take precedence by id.
     */
    public static Map<ResourceLocation, AssignmentDefinition> getAll(MinecraftServer server) {
        // LinkedHashMap puts JSON entries first, and an override with an existing id replaces the
        // value in place. Example: JSON a, b with overrides b, c gives a, b (the override), c.
        Map<ResourceLocation, AssignmentDefinition> combined = new LinkedHashMap<>();
        AssignmentDataManager data = AssignmentDataManager.get(server);
        for (AssignmentDefinition def : data.getAllAssignments()) {
            combined.put(def.getId(), def);
        }
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        for (AssignmentDefinition def : overrides.getAllDefinitions()) {
            combined.put(def.getId(), def);
        }
        return combined;
    }

    public static Set<ResourceLocation> getAllIds(MinecraftServer server) {
        // Key set of a newly built map, so it is a snapshot that does not follow later changes.
        return getAll(server).keySet();
    }

    public static Collection<AssignmentDefinition> getAllForGiver(MinecraftServer server, String giverId) {
        Map<ResourceLocation, AssignmentDefinition> all = getAll(server);
        List<AssignmentDefinition> result = new ArrayList<>();
        for (AssignmentDefinition def : all.values()) {
            // Null values are skipped, and because equals is called on the giverId argument, a
            // definition with a null giver is simply left out.
            if (def == null) continue;
            if (giverId.equals(def.getGiverId())) result.add(def);
        }
        return result;
    }
}
