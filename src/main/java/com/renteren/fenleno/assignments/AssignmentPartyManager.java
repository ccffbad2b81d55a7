/*
 * Keeps in-memory state for assignment parties and the invites between players, and sends players
 * chat feedback about both. Two maps track parties: partiesById holds each party, and
 * partyByPlayer points a player at the party they are in. The join, leave and disband paths update
 * both maps. Invites live in invitesById, and inviteByTarget allows one pending invite per target.
 * sendInvite stores an invite and pushes a packet to the target. handleInviteResponse consumes it
 * and, on accept, creates the host's party if needed and adds the target. All callers share the
 * single instance returned by get.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Server-side manager for persistent Assignment Parties and pending invites.
 *
 * Runtime-only (no persistence across server restart).
 */
public class AssignmentPartyManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    // Process-wide singleton (lazily created, not synchronized)
    private static AssignmentPartyManager INSTANCE;

    /**
     * Builds the one instance on the first call. Every caller shares the same maps, whatever
     * server it passes, because nothing in this class ever clears the static field.
     */
    public static AssignmentPartyManager get(MinecraftServer server) {
        // 'server' is ignored; a process-wide instance is used.
        if (INSTANCE == null) {
            INSTANCE = new AssignmentPartyManager();
        }
        return INSTANCE;
    }

    /**
     * Maps a party id to its party. Once disbandParty removes an entry, that party can no longer
     * be found by id or through partyByPlayer.
     */
    private final Map<UUID, AssignmentParty> partiesById = new HashMap<>();
    /**
     * Maps a player UUID to the id of their party. A map key holds one value, so each player
     * points at one party at most. addMember and createPartyForHost leave any previous party
     * first, so the old party's member set is cleared as well.
     */
    private final Map<UUID, UUID> partyByPlayer = new HashMap<>();

    // INVITES
    // Invites are stored by UUID (sent from server -> client).
    private final Map<UUID, AssignmentInvite> invitesById = new HashMap<>();
    // A player can have at most 1 pending invite at a time (most recent wins).
    private final Map<UUID, UUID> inviteByTarget = new HashMap<>();

    private AssignmentPartyManager() {
        // singleton
    }

    // Invite wrapper used for server-side tracking
    private static class AssignmentInvite {
        final UUID id;                 // Invite id
        final UUID hostId;             // Who sent the invite
        final UUID targetId;           // Who is invited
        /**
         * Wall-clock milliseconds at creation, which isExpired compares with expirySeconds.
         */
        final long createdAtMillis;
        final int expirySeconds;

        // For messaging on accept
        final String displayName;      // Assignment display name
        final String giverId;          // Optional giver npc id / identifier

        AssignmentInvite(UUID id,
                UUID hostId,
                UUID targetId,
                String displayName,
                String giverId,
                long createdAtMillis,
                int expirySeconds) {
            this.id = id;
            this.hostId = hostId;
            this.targetId = targetId;
            this.displayName = displayName;
            this.giverId = giverId;
            this.createdAtMillis = createdAtMillis;
            this.expirySeconds = expirySeconds;
        }

        /**
         * An invite expires only once strictly more than expirySeconds have passed. For example,
         * an invite created at 1000 ms with 60 s is still valid at 61000 and expired at 61001. The
         * 1000L makes the multiplication use long arithmetic.
         */
        boolean isExpired() {
            long now = System.currentTimeMillis();
            return now - createdAtMillis > (expirySeconds * 1000L);
        }
    }


    // PARTY QUERIES
    public AssignmentParty getPartyById(UUID partyId) {
        return partiesById.get(partyId);
    }

    /**
     * Looks up in two steps, player to party id and then id to party. It returns null when the
     * player has no mapping.
     */
    public AssignmentParty getPartyForPlayer(UUID playerId) {
        UUID partyId = partyByPlayer.get(playerId);
        if (partyId == null) {
            return null;
        }
        AssignmentParty party = partiesById.get(partyId);
        if (party == null) {
            // Defensive cleanup
            partyByPlayer.remove(playerId);
        }
        return party;
    }

    /**
     * Returns the player's party only when they lead it. A plain member gets null.
     */
    public AssignmentParty getPartyForHost(UUID hostId) {
        AssignmentParty party = getPartyForPlayer(hostId);
        return (party != null && party.isHost(hostId)) ? party : null;
    }

    public boolean isHost(UUID playerId) {
        AssignmentParty party = getPartyForPlayer(playerId);
        return party != null && party.isHost(playerId);
    }

    /**
     * Returns party members as list of UUIDs.
     * If not in a party, returns a list containing only the player.
     */
    public List<UUID> getPartyMembers(UUID playerId) {
        // The copy lets callers change the returned list without touching the party's member set.
        // The singleton fallback is immutable, so callers must not add to it.
        AssignmentParty party = getPartyForPlayer(playerId);
        if (party != null) {
            return new ArrayList<>(party.getMembers());
        }
        return Collections.singletonList(playerId);
    }


    // PARTY MANIPULATION
    public AssignmentParty createPartyForHost(MinecraftServer server, UUID hostId) {
        // If already hosting a party, disband that first; if only a member, leave it.
        AssignmentParty existing = getPartyForPlayer(hostId);
        // Disbanding or leaving first clears the host's old mapping and notifies the old members, so
        // the put below never leaves the host in two parties.
        if (existing != null) {
            if (existing.isHost(hostId)) {
                disbandParty(server, existing, Component.m_237113_("Party disbanded (new party created)."));
            } else {
                removeMember(server, existing, hostId, false);
            }
        }

        // Party tracks membership only; no current assignment.
        AssignmentParty party = new AssignmentParty(UUID.randomUUID(), null, null, hostId);
        // Both maps are written together, so getPartyForPlayer finds the host straight away.
        // handleInviteResponse relies on this right after it creates a party.
        partiesById.put(party.getId(), party);
        partyByPlayer.put(hostId, party.getId());

        // If the host does not resolve to a ServerPlayer, the party is still created and only the
        // message is skipped.
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        if (host != null) {
            host.m_213846_(Component.m_237113_("Created a party. Invite players to join!")
                    .m_130938_(s -> s.m_178520_(0x55FFAA).m_131136_(true)));
        }

        LOGGER.info("Created persistent party {} for host {}", party.getId(), hostId);
        return party;
    }

    // Overload that ignores the assignment context.
    public AssignmentParty createPartyForHost(MinecraftServer server,
            ResourceLocation assignmentId,
            String giverId,
            UUID hostId) {
        // Drops assignmentId and giverId. The result is the same as the two-argument form,
        // including disbanding or leaving any current party.
        return createPartyForHost(server, hostId);
    }

    public void addMember(MinecraftServer server, AssignmentParty party, UUID playerId) {
        if (party == null) {
            return;
        }

        // A player moving between parties goes through removeMember on the old party first. The
        // old member set, the notices to old members and a possible host disband all happen before
        // the new mapping is written.
        AssignmentParty old = getPartyForPlayer(playerId);
        if (old != null && old != party) {
            removeMember(server, old, playerId, false);
        }

        // When party.addMember returns false, nothing else happens: no mapping, no message and no
        // log.
        if (party.addMember(playerId)) {
            partyByPlayer.put(playerId, party.getId());

            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p != null) {
                p.m_213846_(Component.m_237113_("You joined a party!")
                        .m_130938_(s -> s.m_178520_(0x55FFAA).m_131136_(true)));
            }

            // The joiner is excluded because they already got their own message above. Everyone
            // else in the party, the host included, sees the join notice.
            notifyPartyMembers(
                    server,
                    party,
                    Component.m_237113_(getPlayerName(server, playerId) + " joined the party.")
                            .m_130938_(s -> s.m_178520_(0x55FFAA)),
                    playerId
            );

            LOGGER.info("Player {} joined party {}", playerId, party.getId());
        }
    }

    /**
     * Core member-removal logic.
     *
     * @param kicked if true, messaging is "kicked"; if false, it's "left".
     */
    public void removeMember(MinecraftServer server,
            AssignmentParty party,
            UUID playerId,
            boolean kicked) {
        if (party == null) {
            return;
        }

        // Always remove membership first
        if (!party.removeMember(playerId)) {
            // Not actually in that party; nothing to do.
            return;
        }

        // The mapping is cleared only after the party confirms the removal. A call that names the
        // wrong party therefore leaves the player's real party mapping untouched.
        partyByPlayer.remove(playerId);

        ServerPlayer p = server.m_6846_().m_11259_(playerId);
        if (p != null) {
            if (kicked) {
                p.m_213846_(Component.m_237113_("You were kicked from the party.")
                        .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            } else {
                p.m_213846_(Component.m_237113_("You left the party.")
                        .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            }
        }

        // Only the last branch below uses the name, in the notice to the remaining members. If the
        // player does not resolve, the name is (Unknown).
        String playerName = getPlayerName(server, playerId);

        // If host left or party empty -> disband
        if (party.isHost(playerId)) {
            // Removal came first, so the disband loop goes over only the members still in the
            // party. They get this reason, while the leaving host got only the left or kicked
            // message above.
            disbandParty(server, party, Component.m_237113_("Party disbanded (host left)."));
        } else if (party.size() == 0) {
            // Defensive: no one left
            disbandParty(server, party, null);
        } else {
            // For a player shown as X with kicked true, the others read "X was kicked from the
            // party."
            String action = kicked ? " was kicked from the party." : " left the party.";
            // Notify remaining members
            notifyPartyMembers(
                    server,
                    party,
                    Component.m_237113_(playerName + action)
                            .m_130938_(s -> s.m_178520_(0xFFAA00)),
                    null
            );
        }

        LOGGER.info("Player {} removed from party {} (kicked={})", playerId, party.getId(), kicked);
    }

    public void disbandParty(MinecraftServer server, AssignmentParty party, Component reason) {
        if (party == null) {
            return;
        }

        LOGGER.info("Disbanding party {}", party.getId());

        // Removing the id first means a leftover mapping for this party now makes
        // getPartyForPlayer return null and delete that mapping.
        partiesById.remove(party.getId());

        // Loops over a copy of the members and clears each member's mapping. The party object's
        // own member set is left as is. A null reason disbands silently, which removeMember uses
        // for an empty party.
        for (UUID memberId : new ArrayList<>(party.getMembers())) {
            partyByPlayer.remove(memberId);

            ServerPlayer p = server.m_6846_().m_11259_(memberId);
            if (p != null && reason != null) {
                p.m_213846_(reason.m_6881_()
                        .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            }
        }
    }


    // INVITES
    /**
     * Host sends an invite to a target. Any previous pending invite for the target is replaced.
     */
    public void sendInvite(MinecraftServer server,
            ResourceLocation assignmentId, // unused
            String assignmentName,
            String giverId,
            UUID hostId,
            UUID targetId,
            int expirySeconds) { // seconds; non-positive falls back to 60

        // Both players must resolve on the server. Otherwise the call returns with no message and
        // no stored invite.
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        ServerPlayer target = server.m_6846_().m_11259_(targetId);
        if (host == null || target == null) {
            return;
        }

        if (hostId.equals(targetId)) {
            host.m_213846_(Component.m_237113_("You cannot invite yourself.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        // Check if they are already in the host's party
        AssignmentParty hostParty = getPartyForPlayer(hostId);
        // A host with no party can still invite, because the party is created on accept. Only
        // membership in the host's own party blocks the invite.
        if (hostParty != null && hostParty.getMembers().contains(targetId)) {
            host.m_213846_(Component.m_237113_("That player is already in your party!")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // Remove previous invite for target
        UUID existingInviteId = inviteByTarget.remove(targetId);
        // Dropping the old id from invitesById as well means a later response to the replaced
        // invite gets the no-longer-valid message.
        if (existingInviteId != null) {
            invitesById.remove(existingInviteId);
        }

        UUID inviteId = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Fallback to default if expiry is weird
        int safeExpiry = expirySeconds > 0 ? expirySeconds : 60;

        // An expirySeconds of 0 or -5 gives safeExpiry 60. A null or empty name becomes Party
        // Invite, and a null giver becomes an empty string, so neither field reaches the packet as
        // null.
        AssignmentInvite invite = new AssignmentInvite(
                inviteId,
                hostId,
                targetId,
                assignmentName != null && !assignmentName.isEmpty() ? assignmentName : "Party Invite",
                giverId == null ? "" : giverId,
                now,
                safeExpiry
        );

        // Store server-side
        invitesById.put(inviteId, invite);
        // Both maps are written together, and handleInviteResponse removes both entries again when
        // the invite is answered.
        inviteByTarget.put(targetId, inviteId);

        // Send to client (UI popup)
        AssignmentInviteNotificationPacket packet = new AssignmentInviteNotificationPacket(
                invite.id,
                host.m_7755_().getString(),
                invite.displayName,
                invite.giverId,
                safeExpiry
        );
        // The target receives the invite id, host name, display name, giver and the same corrected
        // expiry that the server checks against.
        AssignmentNetwork.sendToClient(packet, target);

        // Confirm to host
        host.m_213846_(Component.m_237113_("Sent a party invite to " + target.m_7755_().getString() + ".")
                .m_130938_(s -> s.m_178520_(0x55FFAA).m_131136_(true)));

        LOGGER.info("Player {} invited {} to party", hostId, targetId);
    }

    public void playerLeavesParty(MinecraftServer server, ServerPlayer player) {
        UUID playerId = player.m_20148_();
        // Unlike the logout path, a player without a party is told so rather than ignored.
        AssignmentParty party = getPartyForPlayer(playerId);

        if (party == null) {
            player.m_213846_(Component.m_237113_("You are not in a party.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        removeMember(server, party, playerId, false);
    }

    /**
     * Host kicks a member from the party.
     */
    public void kickMember(MinecraftServer server, ServerPlayer host, UUID targetId) {
        // Only the host may kick. A member of someone else's party gets the same not-host message
        // as a player with no party.
        AssignmentParty party = getPartyForPlayer(host.m_20148_());
        if (party == null || !party.isHost(host.m_20148_())) {
            host.m_213846_(Component.m_237113_("You are not the host of a party.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        if (targetId.equals(host.m_20148_())) {
            host.m_213846_(Component.m_237113_("You cannot kick yourself. Use Leave instead.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        // The check uses the host's own party, so removeMember below acts on a current member.
        // Passing true gives the target and the remaining members the kick wording.
        if (!party.getMembers().contains(targetId)) {
            host.m_213846_(Component.m_237113_("That player is not in your party.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        removeMember(server, party, targetId, true);
        host.m_213846_(Component.m_237113_("Kicked player from your party.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
    }

    public void handleInviteResponse(MinecraftServer server,
            ServerPlayer targetPlayer,
            UUID inviteId,
            boolean accepted) {
        // The invite is removed before any other check, so each invite id is answered at most
        // once. A repeat response, or one to an invite replaced by a newer sendInvite, gets the
        // no-longer-valid message.
        AssignmentInvite invite = invitesById.remove(inviteId);
        if (invite == null) {
            targetPlayer.m_213846_(Component.m_237113_("That invite is no longer valid.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // The target's pending slot can be cleared without checking. sendInvite deletes replaced
        // invites from invitesById, so any invite still found here is the one inviteByTarget
        // points to.
        inviteByTarget.remove(invite.targetId);

        // The invite was already removed above, so an expired invite is discarded as well as
        // rejected.
        if (invite.isExpired()) {
            targetPlayer.m_213846_(Component.m_237113_("That invite has expired.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // The host must still resolve even for a decline, because both outcomes send the host a
        // message.
        ServerPlayer host = server.m_6846_().m_11259_(invite.hostId);
        if (host == null) {
            targetPlayer.m_213846_(Component.m_237113_("The host is no longer online.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        if (!accepted) {
            targetPlayer.m_213846_(Component.m_237113_("You declined the party invite.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            host.m_213846_(Component.m_237113_(targetPlayer.m_7755_().getString() + " declined your party invite.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // Accept: ensure host has a party; create if missing
        AssignmentParty party = getPartyForPlayer(invite.hostId);
        if (party == null) {
            party = createPartyForHost(server, invite.hostId);
        } else if (!party.isHost(invite.hostId)) {
            // Host no longer leads a party? Then no party to join.
            targetPlayer.m_213846_(Component.m_237113_("The host is no longer leading a party.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // addMember takes the target out of any current party first. When the target is added, the
        // host gets addMember's join notice and also this direct message, which is sent either
        // way.
        addMember(server, party, targetPlayer.m_20148_());

        host.m_213846_(Component.m_237113_(targetPlayer.m_7755_().getString() + " joined your party!")
                .m_130938_(s -> s.m_178520_(0x55FFAA).m_131136_(true)));
    }

    // HELPERS
    private String getPlayerName(MinecraftServer server, UUID playerId) {
        ServerPlayer p = server.m_6846_().m_11259_(playerId);
        // Returns (Unknown) when the UUID does not resolve to a ServerPlayer.
        return p != null ? p.m_7755_().getString() : "(Unknown)";
    }

    private void notifyPartyMembers(MinecraftServer server,
            AssignmentParty party,
            Component message,
            UUID exclude) {
        if (party == null) {
            return;
        }
        // Loops over the live member set. A null exclude means every member gets the message, and
        // members that do not resolve are skipped silently.
        for (UUID memberId : party.getMembers()) {
            if (exclude != null && memberId.equals(exclude)) {
                continue;
            }
            ServerPlayer p = server.m_6846_().m_11259_(memberId);
            if (p != null) {
                p.m_213846_(message);
            }
        }
    }
}
