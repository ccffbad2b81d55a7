/*
 * Answers a client's request for the party panel of an assignment or contract. handle first
 * resolves the requested id as an assignment. If that fails, it resolves the id as a contract and
 * uses the assignment that contract references. If both fail, it only logs. Otherwise
 * buildSnapshot assembles a per-viewer SyncPartySnapshotPacket from the viewer's party in
 * AssignmentPartyManager and from every other online player, each marked as able or unable to join
 * with a reason. Capacity, grade, faction, technique and cooldown checks, the last using
 * AssignmentProgressData, decide that mark. The snapshot goes back to the requester, and
 * broadcastSnapshotForAssignment repeats the build for each online player.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class RequestPartySnapshotPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final String giverId;
    private final ResourceLocation assignmentId;

    public RequestPartySnapshotPacket(String giverId, ResourceLocation assignmentId) {
        this.giverId = giverId;
        this.assignmentId = assignmentId;
    }

    public static void encode(RequestPartySnapshotPacket packet, FriendlyByteBuf buf) {
        buf.m_130070_(packet.giverId);
        buf.m_130085_(packet.assignmentId);
    }

    public static RequestPartySnapshotPacket decode(FriendlyByteBuf buf) {
        String giverId = buf.m_130277_();
        ResourceLocation assignmentId = buf.m_130281_();
        return new RequestPartySnapshotPacket(giverId, assignmentId);
    }

    public static void handle(RequestPartySnapshotPacket packet,
                              Supplier<NetworkEvent.Context> ctxSupplier) {

        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer requester = ctx.getSender();

        // All lookups and logging run inside the queued task on the server thread. Every failure
        // path only logs and never sends a reply.
        ctx.enqueueWork(() -> {
            if (requester == null) {
                LOGGER.error("[PartySnapshot] Requester is null!");
                return;
            }
            MinecraftServer server = requester.m_20194_();
            if (server == null) {
                LOGGER.error("[PartySnapshot] Server is null!");
                return;
            }

            LOGGER.info("[PartySnapshot] Received request from {} for giverId='{}', id='{}'",
                    requester.m_7755_().getString(), packet.giverId, packet.assignmentId);

            // 1) Resolve assignment / contract
            com.fenleno.assignments.AssignmentDefinition def = null;

            // Keeping the requested id means a contract request gets its contract id echoed back,
            // not the id of the assignment it resolves to.
            ResourceLocation returnId = packet.assignmentId; // echo back what the client asked for

            // Try direct assignment first
            def = AssignmentDefinitions.get(server, packet.assignmentId);
            LOGGER.info("[PartySnapshot] Direct assignment lookup for '{}': {}",
                    packet.assignmentId, def != null ? "FOUND" : "NOT FOUND");

            // If not found, treat as contract
            if (def == null) {
                LOGGER.info("[PartySnapshot] Trying contract lookup for '{}'", packet.assignmentId);
                ContractDataManager contractManager = ContractDataManager.get(server);

                // Debug: log the number of available contracts
                LOGGER.info("[PartySnapshot] ContractDataManager has {} contracts", contractManager.getAllContracts().size());

                // The contract is looked up by the very same id the client sent.
                ContractDefinition contractDef = contractManager.getContract(packet.assignmentId);
                LOGGER.info("[PartySnapshot] Contract lookup result: {}", contractDef != null ? "FOUND" : "NOT FOUND");

                if (contractDef != null) {
                    ResourceLocation asgId = contractDef.getAssignmentId();
                    LOGGER.info("[PartySnapshot] Contract '{}' references assignment '{}'", packet.assignmentId, asgId);

                    // A contract contributes only the assignment it references. Player limits,
                    // cooldown and requirements in the snapshot all come from that assignment.
                    def = AssignmentDefinitions.get(server, asgId);
                    LOGGER.info("[PartySnapshot] Assignment lookup for '{}': {}", asgId, def != null ? "FOUND" : "NOT FOUND");

                    if (def == null) {
                        LOGGER.warn("[PartySnapshot] Contract {} references missing assignment {}",
                                packet.assignmentId, asgId);
                    }
                } else {
                    // Debug: list all contract IDs
                    LOGGER.info("[PartySnapshot] Known contract IDs:");
                    // The known contract ids are logged only when the contract lookup also fails.
                    for (ResourceLocation cid : contractManager.getAllContractIds()) {
                        LOGGER.info("[PartySnapshot]   - {}", cid);
                    }
                }
            }

            // Neither lookup succeeded, so the client receives no snapshot at all.
            if (def == null) {
                LOGGER.warn("[PartySnapshot] FAILED - Unknown assignment/contract: {}", packet.assignmentId);
                return;
            }

            LOGGER.info("[PartySnapshot] SUCCESS - Building snapshot for assignment '{}'", def.getId());

            // 2) Build snapshot for this player
            SyncPartySnapshotPacket snapshot =
                    buildSnapshot(server, requester, packet.giverId, def, returnId);

            LOGGER.info("[PartySnapshot] Sending snapshot to client");

            // 3) Send back to requester
            AssignmentNetwork.sendToClient(snapshot, requester);
        });

        ctx.setPacketHandled(true);
    }

    /**
     * Build a party snapshot for a specific viewer.
     */
    static SyncPartySnapshotPacket buildSnapshot(
            MinecraftServer server,
            ServerPlayer viewer,
            String giverId,
            com.fenleno.assignments.AssignmentDefinition def,
            ResourceLocation returnId
    ) {
        AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
        UUID viewerId = viewer.m_20148_();

        // ---- 1) Viewer's existing party (if any) ----
        AssignmentParty party = partyManager.getPartyForPlayer(viewerId);

        boolean inParty = party != null;
        // A solo party counts as in a party but not as hasParty. For example, a party of size 1
        // skips the capacity check below entirely.
        boolean hasParty = inParty && party.size() > 1; // "party UI" mode only when >1 member

        // With no party, hostId stays null, hostName stays empty and the member list stays empty.
        UUID hostId = null;
        String hostName = "";
        List<SyncPartySnapshotPacket.MemberInfo> members = new ArrayList<>();

        if (party != null) {
            hostId = party.getHostId();

            // Names are resolved from the online player list, so offline members get a placeholder
            // name instead.
            ServerPlayer host = server.m_6846_().m_11259_(hostId);
            hostName = host != null ? host.m_36316_().getName() : "(Host offline)";

            for (UUID memberId : party.getMembers()) {
                ServerPlayer p = server.m_6846_().m_11259_(memberId);
                String name = (p != null) ? p.m_36316_().getName() : "(Offline)";
                boolean isHost = memberId.equals(party.getHostId());
                members.add(new SyncPartySnapshotPacket.MemberInfo(memberId, name, isHost));
            }
        }

        // ---- 2) Build candidate list ----
        List<SyncPartySnapshotPacket.CandidateInfo> candidates = new ArrayList<>();

        AssignmentProgressData progressData = AssignmentProgressData.get(server);
        int cooldownSeconds = def.getCooldownSeconds();

        // The value 1 for no party is never used for capacity, because that check also requires
        // hasParty.
        int currentPartySize = (party != null) ? party.size() : 1;
        // A max of zero or less is treated as 1 here. The snapshot itself still carries the raw
        // def.getMaxPlayers() value.
        int maxPlayers = def.getMaxPlayers() <= 0 ? 1 : def.getMaxPlayers();

        // Candidates come only from players online right now, in the player list's order.
        for (ServerPlayer other : server.m_6846_().m_11314_()) {

            UUID otherId = other.m_20148_();

            // Never show the viewer themselves in candidates
            if (otherId.equals(viewerId)) {
                continue;
            }

            // Don't show players who are already in the current party
            if (party != null && party.getMembers().contains(otherId)) {
                continue;
            }

            boolean canJoin = true;
            String reason = "";

            // 2a) Party capacity
            if (canJoin && hasParty && currentPartySize >= maxPlayers) {
                // For example, with maxPlayers 3 and a party of 3, every candidate is shown with
                // the reason "Party full (3)".
                canJoin = false;
                reason = "Party full (" + maxPlayers + ")";
            }

            // 2b) Tag/grade/faction requirements
            if (canJoin) {
                Set<String> tags = other.m_19880_();

                // Grade
                String gradeTag = def.getRequiredGradeTag();
                // Uses the same hierarchical grade check as starting an assignment, so a higher
                // grade also passes.
                if (gradeTag != null && !gradeTag.isEmpty() &&
                        !RequestStartAssignmentPacket.passesGradeRequirement(tags, gradeTag)) {
                    canJoin = false;
                    reason = "Requires higher grade";
                }

                // Faction
                if (canJoin && !def.getAllowedFactions().isEmpty()) {
                    // Factions need any one match, while techniques below need every tag present.
                    boolean anyFaction = def.getAllowedFactions().stream().anyMatch(tags::contains);
                    if (!anyFaction) {
                        canJoin = false;
                        reason = "Wrong faction";
                    }
                }

                // Techniques
                if (canJoin && !def.getRequiredTechniqueTags().isEmpty()) {
                    boolean allTechs = def.getRequiredTechniqueTags().stream().allMatch(tags::contains);
                    if (!allTechs) {
                        canJoin = false;
                        reason = "Missing techniques";
                    }
                }
            }

            // 2c) Cooldown check
            if (canJoin && cooldownSeconds > 0) {
                // The cooldown is measured against the game time of the candidate's own level.
                long currentTick = other.m_9236_().m_46467_();
                if (progressData.isOnCooldown(otherId, def.getId(), cooldownSeconds, currentTick)) {
                    canJoin = false;
                    long remaining = progressData.getRemainingSeconds(otherId, def.getId(), cooldownSeconds, currentTick);
                    // For example, 125 remaining seconds gives "Cooldown 2m 5s", and 45 gives
                    // "Cooldown 45s".
                    long min = remaining / 60;
                    long sec = remaining % 60;
                    if (min > 0) {
                        reason = "Cooldown " + min + "m " + sec + "s";
                    } else {
                        reason = "Cooldown " + sec + "s";
                    }
                }
            }

            // Candidates who fail a check are still listed, with canJoin false and the first
            // failing reason; eligible ones have an empty reason.
            candidates.add(new SyncPartySnapshotPacket.CandidateInfo(
                    otherId,
                    other.m_36316_().getName(),
                    canJoin,
                    reason
            ));
        }

        // ---- 3) Final snapshot ----
        return new SyncPartySnapshotPacket(
                giverId,
                returnId, // id the client should see (requested id or assignment id)
                def.getMinPlayers(),
                def.getMaxPlayers(),
                hasParty,
                hostId,
                hostName,
                members,
                candidates
        );
    }

    /**
     * Convenience overload for buildSnapshot when we don't care about the returnId
     * (will use assignmentId as returnId).
     */
    static SyncPartySnapshotPacket buildSnapshot(
            MinecraftServer server,
            ServerPlayer viewer,
            String giverId,
            com.fenleno.assignments.AssignmentDefinition def
    ) {
        // This overload echoes the assignment's own id, never a contract id.
        return buildSnapshot(server, viewer, giverId, def, def.getId());
    }

    /**
     * Broadcast a party snapshot for a specific assignment to ALL online players.
     * Each player gets a personalized snapshot showing their own party status and who they can invite.
     */
    public static void broadcastSnapshotForAssignment(
            MinecraftServer server,
            String giverId,
            com.fenleno.assignments.AssignmentDefinition def
    ) {
        // A null definition sends nothing to anyone.
        if (def == null) {
            return;
        }

        // Send each online player their own personalized snapshot
        for (ServerPlayer viewer : server.m_6846_().m_11314_()) {
            // Each snapshot is built separately, because party membership and candidate lists
            // differ per viewer.
            SyncPartySnapshotPacket snapshot = buildSnapshot(server, viewer, giverId, def);
            AssignmentNetwork.sendToClient(snapshot, viewer);
        }
    }
}
