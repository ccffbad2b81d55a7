/*
 * Immutable description of one assignment or contract. It holds who gives it and who may take it:
 * a grade tag, factions, technique tags and a player-count range. It also holds the arena, the
 * mobs spawned in it, the two rewards and a cooldown. Nested value classes describe each mob
 * group, its status effects and a reward item, and the Type enum separates assignments from
 * contracts, defaulting to ASSIGNMENT. Collections are stored exactly as passed, so sharing and
 * later changes follow whatever the caller hands in.
 */
package com.fenleno.assignments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AssignmentDefinition {
    /**
     * Never null: both constructors replace a missing type with ASSIGNMENT, so exactly one of
     * isContract and isAssignment is true.
     */
    private final Type type;
    private final ResourceLocation id;
    private final String giverId;
    private final Component displayName;
    private final Component description;
    private final String requiredGradeTag;
    private final Set<String> allowedFactions;
    private final Set<String> requiredTechniqueTags;
    private final int minPlayers;
    private final int maxPlayers;
    private final String arenaType;
    private final int arenaRadius;
    private final List<MobConfig> mobs;
    private final Reward questReward;
    private final Reward repeatReward;
    private final int cooldownSeconds;

    /**
     * Duration and strength of one status effect applied to a spawned mob; a negative duration is
     * turned into the largest tick count an int can hold.
     */
    public static class EffectConfig {
        private final int durationSeconds;
        private final int amplifier;

        public EffectConfig(int durationSeconds, int amplifier) {
            this.durationSeconds = durationSeconds;
            // Negative amplifiers are clamped to 0, so an input of -2 is stored as 0 and reported
            // by getLevel as level 1.
            this.amplifier = Math.max(0, amplifier);
        }

        public int getDurationSeconds() {
            return durationSeconds;
        }

        /**
         * Converts at 20 ticks per second, so 15 seconds gives 300 ticks, while any negative
         * duration maps to Integer.MAX_VALUE.
         */
        public int getDurationTicks() {
            if (durationSeconds < 0) {
                return Integer.MAX_VALUE;
            }
            return durationSeconds * 20;
        }

        public int getAmplifier() {
            return amplifier;
        }

        /**
         * One-based level derived from the zero-based amplifier: amplifier 0 is level 1, amplifier
         * 2 is level 3.
         */
        public int getLevel() {
            return amplifier + 1;
        }
    }

    /**
     * One group of identical mobs to spawn: the entity type, how many, the radius to scatter them
     * in, and attribute values and effects keyed by registry id.
     */
    public static class MobConfig {
        private final ResourceLocation entityType;
        private final int count;
        private final int spawnRadius;
        private final Map<ResourceLocation, Double> attributes;
        private final Map<ResourceLocation, EffectConfig> effects;

        public MobConfig(ResourceLocation entityType, int count, int spawnRadius, Map<ResourceLocation, Double> attributes) {
            // Supplies a fresh empty effects map, so mobs defined without effects still expose a
            // non-null, mutable map.
            this(entityType, count, spawnRadius, attributes, new HashMap<>());
        }

        public MobConfig(ResourceLocation entityType, int count, int spawnRadius, Map<ResourceLocation, Double> attributes, Map<ResourceLocation, EffectConfig> effects) {
            this.entityType = entityType;
            this.count = count;
            this.spawnRadius = spawnRadius;
            // Null maps become new empty HashMaps, so getter callers can iterate without null
            // checks; non-null maps are kept as the same instance rather than copied.
            this.attributes = attributes != null ? attributes : new HashMap<>();
            this.effects = effects != null ? effects : new HashMap<>();
        }

        public ResourceLocation getEntityType() { return entityType; }
        public int getCount() { return count; }
        public int getSpawnRadius() { return spawnRadius; }
        public Map<ResourceLocation, Double> getAttributes() { return attributes; }
        public Map<ResourceLocation, EffectConfig> getEffects() { return effects; }
    }

    /**
     * Item id and stack count handed out on completion; getItem and getItemId return the same
     * field.
     */
    public static class Reward {
        private final ResourceLocation itemId;
        private final int count;

        public Reward(ResourceLocation itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }

        public ResourceLocation getItemId() {
            return itemId;
        }

        public ResourceLocation getItem() {
            return itemId;
        }

        public int getCount() {
            return count;
        }
    }

    public enum Type {
        ASSIGNMENT,
        CONTRACT
    }

    public AssignmentDefinition(ResourceLocation id, String giverId, Component displayName, Component description,
                                String requiredGradeTag, Set<String> allowedFactions, Set<String> requiredTechniqueTags,
                                int minPlayers, int maxPlayers, String arenaType, int arenaRadius, List<MobConfig> mobs,
                                Reward questReward, Reward repeatReward, int cooldownSeconds) {
        // Delegates with Type.ASSIGNMENT, so definitions built without a type are treated as
        // ordinary assignments.
        this(id, giverId, displayName, description, requiredGradeTag, allowedFactions, requiredTechniqueTags,
             minPlayers, maxPlayers, arenaType, arenaRadius, mobs, questReward, repeatReward, cooldownSeconds, Type.ASSIGNMENT);
    }

    public AssignmentDefinition(ResourceLocation id, String giverId, Component displayName, Component description,
                                String requiredGradeTag, Set<String> allowedFactions, Set<String> requiredTechniqueTags,
                                int minPlayers, int maxPlayers, String arenaType, int arenaRadius, List<MobConfig> mobs,
                                Reward questReward, Reward repeatReward, int cooldownSeconds, Type type) {
        this.id = id;
        this.giverId = giverId;
        this.displayName = displayName;
        this.description = description;
        this.requiredGradeTag = requiredGradeTag;
        this.allowedFactions = allowedFactions;
        this.requiredTechniqueTags = requiredTechniqueTags;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.arenaType = arenaType;
        this.arenaRadius = arenaRadius;
        this.mobs = mobs;
        this.questReward = questReward;
        this.repeatReward = repeatReward;
        this.cooldownSeconds = cooldownSeconds;
        // A null type falls back to ASSIGNMENT; every other argument is stored as given, including
        // nulls.
        this.type = type != null ? type : Type.ASSIGNMENT;
    }

    public ResourceLocation getId() {
        return id;
    }

    public String getGiverId() {
        return giverId;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public Component getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }

    public boolean isContract() {
        return type == Type.CONTRACT;
    }

    public boolean isAssignment() {
        return type == Type.ASSIGNMENT;
    }

    public String getRequiredGradeTag() {
        return requiredGradeTag;
    }

    public Set<String> getAllowedFactions() {
        return allowedFactions;
    }

    public Set<String> getRequiredTechniqueTags() {
        return requiredTechniqueTags;
    }

    public int getMinPlayers() {
        return minPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public String getArenaType() {
        return arenaType;
    }

    public int getArenaRadius() {
        return arenaRadius;
    }

    public List<MobConfig> getMobs() {
        return mobs;
    }

    public Reward getQuestReward() {
        return questReward;
    }

    public Reward getRepeatReward() {
        return repeatReward;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }
}
