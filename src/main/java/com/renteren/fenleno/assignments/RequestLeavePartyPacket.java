package com.renteren.fenleno.assignments;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: A party member asks to leave their party.
 * Server removes the sending player from their party.
 */
public class RequestLeavePartyPacket {

    /**
     * Carries no payload. The leaving player comes from the network context, so a client can only
     * remove itself.
     */
    public RequestLeavePartyPacket() {
        // No fields needed - server knows the player from context
    }

    /**
     * Must stay empty to match decode, which reads nothing.
     */
    public static void encode(RequestLeavePartyPacket packet, FriendlyByteBuf buf) {
        // No data to encode
    }

    public static RequestLeavePartyPacket decode(FriendlyByteBuf buf) {
        return new RequestLeavePartyPacket();
    }

    public static void handle(RequestLeavePartyPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {

        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();

        ctx.enqueueWork(() -> {
            if (player == null) return;

            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
            partyManager.playerLeavesParty(server, player);
        });

        ctx.setPacketHandled(true);
    }
}
