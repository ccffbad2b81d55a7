/*
 * Holds the changing state of one contract run: the definitions and arena location it was created
 * with, a lifecycle state, the participant and mob UUID sets, a host id and a respawn time. An
 * instance starts UNCLAIMED with a respawn time of 0. AssignmentContractManager then sets host,
 * state, participants and mobs, and when the run ends it clears the mob set and sets COOLDOWN with
 * a new respawn time. Setters do no checks, and both sets are handed out directly, so callers can
 * change them in place.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class AssignmentContractInstance {

    /**
     * AssignmentContractManager sets IN_PROGRESS when a contract starts and COOLDOWN when it ends;
     * UNCLAIMED is only set as the constructor's starting value.
     */
    public enum State {
        UNCLAIMED,
        IN_PROGRESS,
        COOLDOWN
    }

    private final UUID id;
    private final ContractDefinition contractDefinition;
    private final AssignmentDefinition assignmentDefinition;
    private final ResourceKey<Level> arenaLevel;
    private final BlockPos arenaCenter;

    private State state;

    /**
     * Player UUIDs kept in a HashSet, so adding the same player twice keeps a single entry.
     */
    private final Set<UUID> participants = new HashSet<>();
    /**
     * Stays null until set; AssignmentContractManager compares a dying player's UUID with it to
     * decide whether the contract fails.
     */
    private UUID hostId;
    /**
     * UUIDs of spawned mobs not yet reported dead; when a kill leaves this empty, the manager
     * decides the contract's outcome.
     */
    private final Set<UUID> mobIds = new HashSet<>();

    // Track when the contract should become available again (game time).
    private long nextRespawnGameTime;

    public AssignmentContractInstance(
            UUID id,
            ContractDefinition contractDefinition,
            AssignmentDefinition assignmentDefinition,
            ResourceKey<Level> arenaLevel,
            BlockPos arenaCenter
    ) {
        this.id = id;
        this.contractDefinition = contractDefinition;
        this.assignmentDefinition = assignmentDefinition;
        this.arenaLevel = arenaLevel;
        this.arenaCenter = arenaCenter;
        this.state = State.UNCLAIMED;
        this.nextRespawnGameTime = 0L;
    }

    public UUID getId() {
        return id;
    }

    public ContractDefinition getContractDefinition() {
        return contractDefinition;
    }

    public AssignmentDefinition getAssignmentDefinition() {
        return assignmentDefinition;
    }

    public ResourceKey<Level> getArenaLevel() {
        return arenaLevel;
    }

    public BlockPos getArenaCenter() {
        return arenaCenter;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it change this instance.
     */
    public Set<UUID> getParticipants() {
        return participants;
    }

    public void addParticipant(UUID playerId) {
        participants.add(playerId);
    }

    public void removeParticipant(UUID playerId) {
        participants.remove(playerId);
    }

    public UUID getHostId() {
        return hostId;
    }

    public void setHostId(UUID hostId) {
        this.hostId = hostId;
    }

    public Set<UUID> getMobIds() {
        return mobIds;
    }

    public void addMobId(UUID mobId) {
        mobIds.add(mobId);
    }

    public void removeMobId(UUID mobId) {
        mobIds.remove(mobId);
    }

    public long getNextRespawnGameTime() {
        return nextRespawnGameTime;
    }

    public void setNextRespawnGameTime(long nextRespawnGameTime) {
        this.nextRespawnGameTime = nextRespawnGameTime;
    }
}
