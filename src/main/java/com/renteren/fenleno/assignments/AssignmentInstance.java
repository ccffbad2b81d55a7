/*
 * Holds the live state of one running assignment: its definition, host and participant UUIDs, the
 * arena location and slot, and the source level and position players started from, with per-player
 * entries falling back to shared ones. It also collects the UUIDs of spawned mobs and companions,
 * the status effects recorded for each player, and a flag marking a scheduled completion. The
 * final fields are set once in the constructor; only the lists, the per-player maps and the flag
 * change later.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Runtime state for an active Assignment instance.
 *
 * One instance can be shared by multiple players in a party.
 */
public class AssignmentInstance {
    private final UUID id;
    private final AssignmentDefinition definition;
    private final UUID hostId;
    /**
     * Stored as given and returned by getParticipants without a copy, so a change made through
     * either reference is seen through both.
     */
    private final Set<UUID> participants;

    private final ResourceKey<Level> arenaLevel;
    private final BlockPos arenaCenter;
    /**
     * Set to -1 when the instance is built with the constructor that takes no slot.
     */
    private final int arenaSlotId;

    private final ResourceKey<Level> sourceLevel;
    private final BlockPos sourcePos;
    /**
     * Per-player source entries; a player with no entry falls back to sourceLevel and sourcePos.
     */
    private final Map<UUID, ResourceKey<Level>> sourceLevelsByPlayer = new HashMap<>();
    private final Map<UUID, BlockPos> sourcePositionsByPlayer = new HashMap<>();
    private final String giverId;

    // Mobs & arena entities spawned by this instance
    private final List<UUID> mobIds = new ArrayList<>();
    private final List<UUID> companionIds = new ArrayList<>();
    /**
     * Copies of effects a player already had when they were recorded, keyed by effect id.
     */
    private final Map<UUID, Map<ResourceLocation, MobEffectInstance>> previousPlayerEffects = new HashMap<>();
    /**
     * Effect ids recorded with no previous effect for that player.
     */
    private final Map<UUID, Set<ResourceLocation>> playerEffectsWithoutPrevious = new HashMap<>();

    public AssignmentInstance(
            UUID id,
            AssignmentDefinition definition,
            UUID hostId,
            Set<UUID> participants,
            ResourceKey<Level> arenaLevel,
            BlockPos arenaCenter,
            int arenaSlotId,
            ResourceKey<Level> sourceLevel,
            BlockPos sourcePos,
            String giverId
    ) {
        this.id = id;
        this.definition = definition;
        this.hostId = hostId;
        this.participants = participants;
        this.arenaLevel = arenaLevel;
        this.arenaCenter = arenaCenter;
        this.arenaSlotId = arenaSlotId;
        this.sourceLevel = sourceLevel;
        this.sourcePos = sourcePos;
        this.giverId = giverId;
    }

    /**
     * Starts false and changes only through setCompletionPending.
     */
    private boolean completionPending = false;

    /**
     * Returns true if a completion is currently scheduled.
     */
    public boolean isCompletionPending() {
        return completionPending;
    }

    /**
     * Set or clear completion-pending flag.
     */
    public void setCompletionPending(boolean pending) {
        this.completionPending = pending;
    }

    /**
     * Constructor without an arena slot (slot id -1).
     */
    public AssignmentInstance(
            UUID id,
            AssignmentDefinition definition,
            UUID hostId,
            Set<UUID> participants,
            ResourceKey<Level> arenaLevel,
            BlockPos arenaCenter,
            ResourceKey<Level> sourceLevel,
            BlockPos sourcePos,
            String giverId
    ) {
        // Delegates with -1 as the arena slot id.
        this(id, definition, hostId, participants, arenaLevel, arenaCenter, -1, sourceLevel, sourcePos, giverId);
    }

    public UUID getId() {
        return id;
    }

    public AssignmentDefinition getDefinition() {
        return definition;
    }

    public UUID getHostId() {
        return hostId;
    }

    public Set<UUID> getParticipants() {
        return participants;
    }

    public ResourceKey<Level> getArenaLevel() {
        return arenaLevel;
    }

    public BlockPos getArenaCenter() {
        return arenaCenter;
    }

    /**
     * Returns the same value as getArenaCenter.
     */
    public BlockPos getCenter() {
        return arenaCenter;
    }

    public int getArenaSlotId() {
        return arenaSlotId;
    }

    public ResourceKey<Level> getSourceLevel() {
        return sourceLevel;
    }

    public BlockPos getSourcePos() {
        return sourcePos;
    }

    public void setPlayerSource(UUID playerId, ResourceKey<Level> level, BlockPos pos) {
        // Any null argument makes the call do nothing, so a player never ends up with an entry in
        // only one of the two maps.
        if (playerId == null || level == null || pos == null) return;
        sourceLevelsByPlayer.put(playerId, level);
        sourcePositionsByPlayer.put(playerId, pos);
    }

    public ResourceKey<Level> getPlayerSourceLevel(UUID playerId) {
        // Example: a null id, or a player who never had setPlayerSource called, gets the
        // instance-wide sourceLevel.
        if (playerId == null) return sourceLevel;
        ResourceKey<Level> level = sourceLevelsByPlayer.get(playerId);
        return level != null ? level : sourceLevel;
    }

    public BlockPos getPlayerSourcePos(UUID playerId) {
        if (playerId == null) return sourcePos;
        BlockPos pos = sourcePositionsByPlayer.get(playerId);
        return pos != null ? pos : sourcePos;
    }

    public String getGiverId() {
        return giverId;
    }

    public List<UUID> getMobIds() {
        return mobIds;
    }

    /**
     * There is no duplicate check, so adding the same UUID twice stores it twice.
     */
    public void addMobId(UUID id) {
        mobIds.add(id);
    }

    public List<UUID> getCompanionIds() {
        return companionIds;
    }

    public void addCompanionId(UUID id) {
        companionIds.add(id);
    }

    public void recordPreviousPlayerEffect(UUID playerId, ResourceLocation effectId, MobEffectInstance previous) {
        if (playerId == null || effectId == null) return;
        // With a previous effect, a copy is stored, so later changes to the live effect do not
        // touch it, and a second call for the same effect replaces the first. With no previous
        // effect, the id is added to the without-previous set instead.
        if (previous != null) {
            previousPlayerEffects
                .computeIfAbsent(playerId, ignored -> new HashMap<>())
                .put(effectId, new MobEffectInstance(previous));
        } else {
            playerEffectsWithoutPrevious
                .computeIfAbsent(playerId, ignored -> new HashSet<>())
                .add(effectId);
        }
    }

    public Map<ResourceLocation, MobEffectInstance> getPreviousPlayerEffects(UUID playerId) {
        Map<ResourceLocation, MobEffectInstance> effects = previousPlayerEffects.get(playerId);
        // Returns the live inner map when one exists, otherwise an empty immutable map, so the
        // result is never null.
        return effects != null ? effects : Map.of();
    }

    public Set<ResourceLocation> getPlayerEffectsWithoutPrevious(UUID playerId) {
        Set<ResourceLocation> effects = playerEffectsWithoutPrevious.get(playerId);
        // Follows the same rule as the effects map: the live set when present, otherwise an empty
        // immutable set.
        return effects != null ? effects : Set.of();
    }
}
