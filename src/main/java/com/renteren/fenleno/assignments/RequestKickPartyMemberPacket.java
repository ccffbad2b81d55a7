/*
 * Lets a client ask the server to remove a player from the party the client hosts. The packet
 * carries the target UUID and an assignment id, which encode and decode handle in the same order.
 * On the server thread, handle looks up the party hosted by the sender and reports an error in
 * chat when there is none. It then compares that party's host id with the sender, and only when
 * both checks pass does it call kickMember.
 */
package com.renteren.fenleno.assignments;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: The host asks the server to kick a party member.
 * Server validates host identity and kicks the target member.
 */
public class RequestKickPartyMemberPacket {

    private final UUID targetPlayerId;
    private final ResourceLocation assignmentId;

    public RequestKickPartyMemberPacket(UUID targetPlayerId, ResourceLocation assignmentId) {
        this.targetPlayerId = targetPlayerId;
        this.assignmentId = assignmentId;
    }

    public static void encode(RequestKickPartyMemberPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.targetPlayerId);
        buf.m_130085_(packet.assignmentId);
    }

    public static RequestKickPartyMemberPacket decode(FriendlyByteBuf buf) {
        UUID targetId = buf.m_130259_();
        ResourceLocation assignmentId = buf.m_130281_();
        return new RequestKickPartyMemberPacket(targetId, assignmentId);
    }

    public static void handle(RequestKickPartyMemberPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {

        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer host = ctx.getSender();

        ctx.enqueueWork(() -> {
            // A packet with no sending player is dropped silently.
            if (host == null) return;

            MinecraftServer server = host.m_20194_();
            if (server == null) return;

            AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
            // The lookup is keyed on the sender's UUID, so the client cannot choose which party is
            // affected.
            AssignmentParty party = partyManager.getPartyForHost(host.m_20148_());

            // When the sender hosts no party, the sender gets a styled chat error and nothing else
            // changes.
            if (party == null) {
                // Player is not a host
                host.m_213846_(Component.m_237113_("You are not the host of a party.")
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                return;
            }

            // Verify the kicker is actually the host
            if (!host.m_20148_().equals(party.getHostId())) {
                // Security: player tried to kick without being host
                return;
            }

            // Passes the host player itself, not just its id, together with the target id taken
            // straight from the packet.
            partyManager.kickMember(server, host, packet.targetPlayerId);
        });

        // The packet is marked handled immediately, before the queued task has run.
        ctx.setPacketHandled(true);
    }
}
