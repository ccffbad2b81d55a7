/*
 * Carries a party invite from the server to one client: the invite id, host name, assignment name,
 * giver id and the number of seconds the invite lasts. encode and decode must write and read the
 * fields in the same order. handle queues work that runs only on the client, where handleClient
 * stores the invite in AssignmentClientState and posts two chat lines that point to the Party tab.
 */
package com.renteren.fenleno.assignments;

import java.io.Serializable;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from server to a player when they receive an assignment party invite.
 * Stores the invite on the client and shows a chat notification; the player must open the Assignments menu (Party tab) to accept or decline.
 */
public class AssignmentInviteNotificationPacket {

    private final UUID inviteId;
    private final String hostName;
    private final String assignmentName;
    private final String giverId;
    private final int expirySeconds;

    public AssignmentInviteNotificationPacket(UUID inviteId, String hostName, String assignmentName, String giverId, int expirySeconds) {
        this.inviteId = inviteId;
        this.hostName = hostName;
        this.assignmentName = assignmentName;
        this.giverId = giverId;
        this.expirySeconds = expirySeconds;
    }

    public static void encode(AssignmentInviteNotificationPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.inviteId);
        // Null strings are written as empty strings, so a decoded packet never holds null; a
        // missing host name arrives as an empty string.
        buf.m_130070_(packet.hostName != null ? packet.hostName : "");
        buf.m_130070_(packet.assignmentName != null ? packet.assignmentName : "");
        buf.m_130070_(packet.giverId != null ? packet.giverId : "");
        buf.m_130130_(packet.expirySeconds);
    }

    public static AssignmentInviteNotificationPacket decode(FriendlyByteBuf buf) {
        // The reads must mirror encode: the UUID first, then host name, assignment name and giver
        // id, then the expiry.
        UUID inviteId = buf.m_130259_();
        String hostName = buf.m_130277_();
        String assignmentName = buf.m_130277_();
        String giverId = buf.m_130277_();
        int expirySeconds = buf.m_130242_();
        return new AssignmentInviteNotificationPacket(inviteId, hostName, assignmentName, giverId, expirySeconds);
    }

    public static void handle(AssignmentInviteNotificationPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // enqueueWork defers the body to the main thread, and safeRunWhenOn limits it to the
        // client so the client-only classes used by handleClient are not loaded on a server.
        ctx.enqueueWork(() -> DistExecutor.safeRunWhenOn(Dist.CLIENT,
            () -> (DistExecutor.SafeRunnable & Serializable) () -> handleClient(packet)));
        // Marked handled straight away, before the queued work has run.
        ctx.setPacketHandled(true);
    }

    private static void handleClient(AssignmentInviteNotificationPacket packet) {
        // The invite is stored before the player check below, so it is kept even when there is no
        // player to see the chat lines.
        AssignmentClientState.setPendingInvite(
            packet.inviteId,
            packet.hostName,
            packet.assignmentName,
            packet.giverId,
            packet.expirySeconds
        );

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        // Example: host name H and assignment name A give the line "H invited you to an
        // assignment: A".
        mc.f_91074_.m_213846_(
            Component.m_237113_(packet.hostName + " invited you to an assignment: " + packet.assignmentName)
                .m_130938_(s -> s.m_178520_(0x55FFAA).m_131136_(true))
        );
        mc.f_91074_.m_213846_(
            Component.m_237113_("Open the Assignments menu and go to the Party tab to accept or decline.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
        );
    }

    public UUID getInviteId() { return inviteId; }
    public String getHostName() { return hostName; }
    public String getAssignmentName() { return assignmentName; }
    public String getGiverId() { return giverId; }
    public int getExpirySeconds() { return expirySeconds; }
}
