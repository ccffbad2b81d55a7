/*
 * Carries an invite request from a client to the server. The request holds the giver id, the
 * assignment id and its display name, and the UUID of the player to invite. encode writes the four
 * fields in a fixed order, and decode reads them back in that same order, so the two must change
 * together. handle defers its work to the server thread and takes the sending player as the host.
 * It then passes everything to AssignmentPartyManager.sendInvite, along with the fixed value 60 as
 * the last argument.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client to server when the host sends an invite.
 *
 * Fields:
 *  - giverId: logical NPC id
 *  - assignmentId: which assignment is being advertised
 *  - assignmentName: display name of the assignment
 *  - targetPlayerId: who should receive the invite
 */
public class RequestAssignmentInvitePacket {

    private final String giverId;
    private final ResourceLocation assignmentId;
    private final String assignmentName;
    private final UUID targetPlayerId;

    public RequestAssignmentInvitePacket(String giverId,
                                         ResourceLocation assignmentId,
                                         String assignmentName,
                                         UUID targetPlayerId) {
        this.giverId = giverId;
        this.assignmentId = assignmentId;
        this.assignmentName = assignmentName;
        this.targetPlayerId = targetPlayerId;
    }

    /**
     * The write order here must match the reads in decode one for one. Swapping two writes would
     * make every later field decode wrongly.
     */
    public static void encode(RequestAssignmentInvitePacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.giverId);
        buf.m_130085_(msg.assignmentId);
        buf.m_130070_(msg.assignmentName);
        buf.m_130077_(msg.targetPlayerId);
    }

    public static RequestAssignmentInvitePacket decode(FriendlyByteBuf buf) {
        String giverId = buf.m_130277_();
        ResourceLocation assignmentId = buf.m_130281_();
        String assignmentName = buf.m_130277_();
        UUID targetPlayerId = buf.m_130259_();
        return new RequestAssignmentInvitePacket(giverId, assignmentId, assignmentName, targetPlayerId);
    }

    public static void handle(RequestAssignmentInvitePacket msg,
                              Supplier<NetworkEvent.Context> ctxSupplier) {

        // The sender is read now, outside the queued task, and the lambda captures it.
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer host = ctx.getSender();

        ctx.enqueueWork(() -> {
            // A packet with no sending player is dropped without any reply.
            if (host == null) return;
            MinecraftServer server = host.m_20194_();
            if (server == null) return;

            // The manager is fetched per server, so the invite goes into the party state of the
            // sender's own server.
            AssignmentPartyManager manager = AssignmentPartyManager.get(server);

            // The host is always the sender; the client cannot name another host.
            manager.sendInvite(server,
                    msg.assignmentId,
                    msg.assignmentName,
                    msg.giverId,
                    host.m_20148_(),
                    msg.targetPlayerId,
                    60);
        });

        // The packet is marked handled at once, before the queued task has run.
        ctx.setPacketHandled(true);
    }
}
