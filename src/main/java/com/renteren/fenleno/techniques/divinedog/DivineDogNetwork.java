/*
 * Carries the totality state from server to clients on a dedicated SimpleChannel. register builds
 * the channel and registers the single packet type once, and must run before broadcastTotality,
 * which otherwise does nothing. The server sends a player's UUID and end tick to that player and
 * to every client tracking them. Each receiving client stores the end tick in a concurrent map,
 * which the client aura handler queries every tick and prunes on expiry.
 */
package com.renteren.fenleno.techniques.divinedog;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class DivineDogNetwork {
    /**
     * Client and server each accept only this exact version string, so a mismatch on either side
     * is rejected.
     */
    private static final String PROTOCOL_VERSION = "1";
    private static SimpleChannel CHANNEL = null;
    private static boolean registered = false;

    public static void register() {
        // The flag makes repeat calls no-ops, so the channel is never created twice.
        if (registered) return;
        CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("fenleno", "divinedog_fx"),
                () -> PROTOCOL_VERSION,
                v -> PROTOCOL_VERSION.equals(v),
        v -> PROTOCOL_VERSION.equals(v)
    );
        // Discriminator 0 is the only message on this channel.
        CHANNEL.registerMessage(0, TotalityStatePacket.class,
                TotalityStatePacket::encode,
                TotalityStatePacket::decode,
                TotalityStatePacket::handle);
        registered = true;
    }

    /** 向追踪该玩家的客户端及其自身广播：领域展开（含结束 tick） */
    public static void broadcastTotality(ServerPlayer player, long endTick) {
        // Calls made before register are silently dropped.
        if (!registered || CHANNEL == null) return;
        CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new TotalityStatePacket(player.m_20148_(), endTick)
        );
    }

    // ------- Packet -------
    public static class TotalityStatePacket {
        private final UUID playerId;
        /**
         * The end tick is compared with the client world's game time in isTotalityActive.
         */
        private final long endTick;

        public TotalityStatePacket(UUID id, long end) {
            this.playerId = id;
            this.endTick = end;
        }

        public static void encode(TotalityStatePacket p, FriendlyByteBuf buf) {
            // The UUID is written before the long, and decode must read them in the same order.
            buf.m_130077_(p.playerId);
            buf.writeLong(p.endTick);
        }

        public static TotalityStatePacket decode(FriendlyByteBuf buf) {
            return new TotalityStatePacket(buf.m_130259_(), buf.readLong());
        }

        public static void handle(TotalityStatePacket p, Supplier<NetworkEvent.Context> ctx) {
            // The map update is queued as work, so it runs outside the network thread, and the
            // packet is marked handled straight away.
            ctx.get().enqueueWork(() -> {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    // A later packet for the same player overwrites the earlier end tick.
                    DivineDogClientData.totalityEndTick.put(p.playerId, p.endTick);
                });
            });
            ctx.get().setPacketHandled(true);
        }
    }

    // ------- 客户端侧存储 -------
    public static class DivineDogClientData {
        /**
         * A concurrent map, because packet work writes entries while the aura handler reads and
         * removes them.
         */
        public static final Map<UUID, Long> totalityEndTick = new ConcurrentHashMap<>();

        public static boolean isTotalityActive(UUID id, long nowTick) {
            Long end = totalityEndTick.get(id);
            if (end == null) return false;
            // For example, with end 1000, tick 999 is active and tick 1000 removes the entry and
            // returns false.
            if (nowTick >= end) { totalityEndTick.remove(id); return false; }
            return true;
        }
    }
}
