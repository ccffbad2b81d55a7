package com.renteren.fenleno.assignments;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Mutable party tied to either a specific assignment or no assignment (global party).
 * Assignment parties: assignmentId is non-null.
 * Global parties: assignmentId is null.
 * Contains UUID hostId and a set of member UUIDs.
 * No dependencies on MinecraftServer or PlayerList; pure data.
 */
public class AssignmentParty {

    private final UUID id;
    private final ResourceLocation assignmentId; // null for global party
    private final String giverId;
    private final UUID hostId;
    /**
     * LinkedHashSet keeps join order, so the host iterates first while it is a member.
     */
    private final Set<UUID> members;             // includes host

    public AssignmentParty(UUID id, ResourceLocation assignmentId, String giverId, UUID hostId) {
        this.id = id;
        this.assignmentId = assignmentId;
        this.giverId = giverId;
        this.hostId = hostId;
        this.members = new LinkedHashSet<>();
        this.members.add(hostId);
    }

    public UUID getId() { return id; }
    public ResourceLocation getAssignmentId() { return assignmentId; }
    public String getGiverId() { return giverId; }
    public UUID getHostId() { return hostId; }

    public boolean isHost(UUID playerId) {
        return hostId.equals(playerId);
    }

    public Set<UUID> getMembers() {
        // This read-only view is backed by members and reflects later adds and removes.
        return Collections.unmodifiableSet(members);
    }

    public int size() { return members.size(); }

    public boolean addMember(UUID playerId) {
        // Returns false for a player already in the party, so the same player is never counted
        // twice in size().
        return members.add(playerId);
    }

    public boolean removeMember(UUID playerId) {
        return members.remove(playerId);
    }

    /**
     * Returns true if this is a global (non-assignment-specific) party.
     */
    public boolean isGlobalParty() {
        // A party is global only because its assignmentId is null. giverId plays no part in this.
        return assignmentId == null;
    }

    @Override
    public String toString() {
        return "AssignmentParty{" +
                "id=" + id +
                ", assignmentId=" + assignmentId +
                ", giverId='" + giverId + '\'' +
                ", hostId=" + hostId +
                ", members=" + members.size() +
                ", global=" + isGlobalParty() +
                '}';
    }
}
