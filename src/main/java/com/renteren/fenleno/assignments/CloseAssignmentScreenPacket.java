package com.renteren.fenleno.assignments;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client packet that tells the client to close the AssignmentScreen
 * UI if it's currently open.
 */
public class CloseAssignmentScreenPacket {

    public static void encode(CloseAssignmentScreenPacket pkt, FriendlyByteBuf buf) {
        // No data needed - the packet's presence is the signal.
    }

    public static CloseAssignmentScreenPacket decode(FriendlyByteBuf buf) {
        return new CloseAssignmentScreenPacket();
    }

    public static void handle(CloseAssignmentScreenPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Screen changes must run on the client main thread, so the close is queued rather than
        // done on the network thread.
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Only close if we're actually on the assignment screen
            if (mc != null && mc.f_91080_ instanceof AssignmentScreen) {
                mc.m_91152_(null);
            }
        });
        // The packet is marked handled right away, and the queued close runs later.
        ctx.setPacketHandled(true);
    }
}
