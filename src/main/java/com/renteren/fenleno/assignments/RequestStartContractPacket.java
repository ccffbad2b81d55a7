/*
 * Lets a client ask the server to start a contract, naming the contract id and a trainer id.
 * encode and decode move these two fields in the same order. On the server thread, handle looks
 * the contract up in ContractDataManager and reports an unknown id to the player in chat.
 * Otherwise it hands the player, the definition and the trainer id to
 * ContractManager.startContract.
 */
package com.renteren.fenleno.assignments;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: Player asks to start a contract.
 * Server starts it via ContractManager.
 */
public class RequestStartContractPacket {

    private final ResourceLocation contractId;
    /**
     * The trainer id is taken from the client as sent and passed on unchanged.
     */
    private final String trainerId;

    public RequestStartContractPacket(ResourceLocation contractId, String trainerId) {
        this.contractId = contractId;
        this.trainerId = trainerId;
    }

    public static void encode(RequestStartContractPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.contractId);
        buf.m_130070_(packet.trainerId);
    }

    public static RequestStartContractPacket decode(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        String trainerId = buf.m_130277_();
        return new RequestStartContractPacket(id, trainerId);
    }

    public static void handle(RequestStartContractPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();

        ctx.enqueueWork(() -> {
            // A packet with no sending player is dropped without reply.
            if (player == null) return;
            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            ContractDataManager dataManager = ContractDataManager.get(server);
            // The contract is looked up only by the id in the packet; the trainer id plays no part
            // in this lookup.
            ContractDefinition defn = dataManager.getContract(packet.contractId);

            // For an unknown contract, the player gets a styled chat error naming the id and
            // nothing starts.
            if (defn == null) {
                player.m_213846_(Component.m_237113_("Unknown contract: " + packet.contractId)
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                return;
            }

            ContractManager manager = ContractManager.get(server);
            manager.startContract(server, player, defn, packet.trainerId);
        });

        // The packet is marked handled immediately, before the queued task has run.
        ctx.setPacketHandled(true);
    }
}
