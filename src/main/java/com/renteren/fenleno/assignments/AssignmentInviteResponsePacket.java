/*
 * Carries an invite id and an accept flag from the client to the server, and passes them to
 * AssignmentPartyManager inside queued work.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AssignmentInviteResponsePacket {

    private final UUID inviteId;
    private final boolean accepted;

    public AssignmentInviteResponsePacket(UUID inviteId, boolean accepted) {
        this.inviteId = inviteId;
        this.accepted = accepted;
    }

    /**
     * The field order here must match decode: the UUID first, then the boolean.
     */
    public static void encode(AssignmentInviteResponsePacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.inviteId);
        buf.writeBoolean(msg.accepted);
    }

    public static AssignmentInviteResponsePacket decode(FriendlyByteBuf buf) {
        UUID inviteId = buf.m_130259_();
        boolean accepted = buf.readBoolean();
        return new AssignmentInviteResponsePacket(inviteId, accepted);
    }

    public static void handle(AssignmentInviteResponsePacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer sender = ctx.getSender();

        // The sender is read before the work is queued. The work returns early when there is no
        // sender player or no server, and then party state is left unchanged.
        ctx.enqueueWork(() -> {
            if (sender == null) return;
            MinecraftServer server = sender.m_20194_();
            if (server == null) return;

            AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
            partyManager.handleInviteResponse(server, sender, msg.inviteId, msg.accepted);
        });

        // Marked as handled in every case, even when the queued work later returns early.
        ctx.setPacketHandled(true);
    }
}
