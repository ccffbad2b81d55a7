/*
 * Carries a party snapshot from server to client: encode writes every field in a fixed order,
 * decode reads them back in that same order into a new packet, and handle queues handleClient,
 * which passes the packet to an AssignmentScreen or ContractScreen if the client holds one.
 * Members and candidates travel as a count followed by that many rows. The optional host is
 * preceded by a presence flag, so a null hostId survives the round trip, while a missing or null
 * hostName arrives as an empty string.
 */
package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: push a party snapshot to the open assignment or contract screen.
 *
 * What it carries:
 *  - Giver id
 *  - Assignment id + min/max players
 *  - Whether a party exists
 *  - Host identity + name
 *  - members[] (uuid, name, isHost)
 *  - candidates[] (uuid, name, canJoin, reason)
 */
public class SyncPartySnapshotPacket {

    private final String giverId;
    private final ResourceLocation assignmentId;
    private final int minPlayers;
    private final int maxPlayers;

    private final boolean hasParty;
    /**
     * May be null; hasParty is sent as its own flag, so this class does not tie the two together.
     */
    private final UUID hostId;
    private final String hostName;

    /**
     * Both lists are stored exactly as passed, without copying, and the getters return the same
     * instances.
     */
    private final List<MemberInfo> members;
    private final List<CandidateInfo> candidates;

    public static class MemberInfo {
        public final UUID uuid;
        public final UUID playerId;        // same value as uuid
        public final String name;
        public final boolean isHost;
        public MemberInfo(UUID uuid, String name, boolean isHost) {
            this.uuid = uuid;
            this.playerId = uuid;
            this.name = name; this.isHost = isHost;
        }
    }

    /**
     * Candidate row for the assignment slot GUI.
     * canJoin tells whether the candidate may be added; reason explains it.
     */
    public static class CandidateInfo {
        public final UUID uuid;
        public final UUID playerId;        // same value as uuid
        public final String name;
        public final boolean canJoin;
        /** Reason text for the candidate's state. May be empty string. */
        public final String reason;
        public CandidateInfo(UUID uuid, String name, boolean canJoin, String reason) {
            this.uuid = uuid;
            this.playerId = uuid;
            this.name = name;
            this.canJoin = canJoin;
            this.reason = reason;
        }
    }

    /**
     * No checks are made here, but members and candidates must be non-null because encode calls
     * size() on both.
     */
    public SyncPartySnapshotPacket(
            String giverId,
            ResourceLocation assignmentId,
            int minPlayers,
            int maxPlayers,
            boolean hasParty,
            UUID hostId,
            String hostName,
            List<MemberInfo> members,
            List<CandidateInfo> candidates
    ) {
        this.giverId = giverId;
        this.assignmentId = assignmentId;
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        this.hasParty = hasParty;
        this.hostId = hostId;
        this.hostName = hostName;
        this.members = members;
        this.candidates = candidates;
    }

    // ---- Accessors ----
    public String getGiverId() { return giverId; }
    public ResourceLocation getAssignmentId() { return assignmentId; }
    public int getMinPlayers() { return minPlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public boolean hasParty() { return hasParty; }
    public UUID getHostId() { return hostId; }
    public String getHostName() { return hostName; }
    public List<MemberInfo> getMembers() { return members; }
    public List<CandidateInfo> getCandidates() { return candidates; }

    // ---- Wire I/O ----

    public static void encode(SyncPartySnapshotPacket p, FriendlyByteBuf buf) {
        // The order of writes here is the wire format; decode reads in exactly this sequence, so
        // any write that is added, removed or reordered must be mirrored there.
        buf.m_130070_(p.giverId);
        buf.m_130085_(p.assignmentId);
        buf.m_130130_(p.minPlayers);
        buf.m_130130_(p.maxPlayers);

        buf.writeBoolean(p.hasParty);

        // The flag comes first so the reader knows whether host fields follow; hostName is only
        // written when hostId is present, and a null name is sent as an empty string.
        buf.writeBoolean(p.hostId != null);
        if (p.hostId != null) {
            buf.m_130077_(p.hostId);
            buf.m_130070_(p.hostName == null ? "" : p.hostName);
        }

        // Count-prefixed list: decode reads this count, then exactly that many rows of uuid, name
        // and isHost, e.g. a count of 2 followed by two such rows.
        buf.m_130130_(p.members.size());
        for (MemberInfo m : p.members) {
            buf.m_130077_(m.uuid);
            buf.m_130070_(m.name);
            buf.writeBoolean(m.isHost);
        }

        buf.m_130130_(p.candidates.size());
        for (CandidateInfo c : p.candidates) {
            buf.m_130077_(c.uuid);
            buf.m_130070_(c.name);
            buf.writeBoolean(c.canJoin);
            // A null reason is written as an empty string, so the client receives text rather than
            // a missing value.
            buf.m_130070_(c.reason == null ? "" : c.reason);
        }
    }

    public static SyncPartySnapshotPacket decode(FriendlyByteBuf buf) {
        String giverId = buf.m_130277_();
        ResourceLocation assignmentId = buf.m_130281_();
        int minPlayers = buf.m_130242_();
        int maxPlayers = buf.m_130242_();

        boolean hasParty = buf.readBoolean();

        // These defaults cover the no-host case, where encode wrote only a false flag and no host
        // fields.
        UUID hostId = null;
        String hostName = "";
        boolean hasHost = buf.readBoolean();
        if (hasHost) {
            hostId = buf.m_130259_();
            hostName = buf.m_130277_();
        }

        int memberCount = buf.m_130242_();
        // The count read from the buffer sizes the list up front; a count of zero gives an empty
        // list and the loop does not run.
        List<MemberInfo> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            UUID uuid = buf.m_130259_();
            String name = buf.m_130277_();
            boolean isHost = buf.readBoolean();
            members.add(new MemberInfo(uuid, name, isHost));
        }

        int candCount = buf.m_130242_();
        List<CandidateInfo> candidates = new ArrayList<>(candCount);
        for (int i = 0; i < candCount; i++) {
            UUID uuid = buf.m_130259_();
            String name = buf.m_130277_();
            boolean canJoin = buf.readBoolean();
            String reason = buf.m_130277_(); // may be empty string
            candidates.add(new CandidateInfo(uuid, name, canJoin, reason));
        }

        return new SyncPartySnapshotPacket(
                giverId, assignmentId, minPlayers, maxPlayers, hasParty, hostId, hostName, members, candidates
        );
    }

    public static void handle(SyncPartySnapshotPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The screen update runs in the queued task, while the packet is marked handled at once,
        // before that task executes.
        ctx.enqueueWork(() -> handleClient(packet));
        ctx.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(SyncPartySnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // The snapshot is dropped when there is no client instance or when this field is null.
        if (mc == null || mc.f_91074_ == null) return;

        // The first matching screen type receives the packet and the method returns; if neither
        // type matches, the snapshot is discarded without effect.
        if (mc.f_91080_ instanceof AssignmentScreen as) {
            as.onPartySnapshotReceived(packet);
            return;
        }
        if (mc.f_91080_ instanceof ContractScreen cs) {
            cs.onPartySnapshotReceived(packet);
            return;
        }
    }
}
