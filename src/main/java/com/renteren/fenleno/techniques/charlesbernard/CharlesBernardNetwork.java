/*
 * Sets up one Forge SimpleChannel that carries three server-to-client messages, and holds the
 * client-side static fields those messages fill. Server code calls register() once, then
 * syncToPlayer, sendPreviewPos and sendClearPreview each address a single ServerPlayer. All three
 * senders do nothing until registration has fully succeeded. On the client, each handler uses
 * enqueueWork to copy its payload into CharlesBernardClientData, which the preview renderer reads
 * every frame. A preview packet turns previewActive on and records a tick, and a clear packet
 * turns it off again.
 */
package com.renteren.fenleno.techniques.charlesbernard;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Charles Bernard 网络通信
 */
public class CharlesBernardNetwork {
    
    /**
     * Both acceptance predicates compare a peer's version string against this exact value, so a
     * client and server with different values will not agree on the channel.
     */
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Stays null if channel creation throws, which is why the senders test it together with
     * registered.
     */
    private static SimpleChannel CHANNEL = null;
    /**
     * Set only after all three messages are registered, so an exception partway through leaves it
     * false and every sender stays inert.
     */
    private static boolean registered = false;
    
    public static void register() {
        if (registered) return;
        
        try {
            // The channel is named fenleno:charles_hud, and both sides must register it under that
            // name for packets to reach these handlers.
            CHANNEL = NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("fenleno", "charles_hud"),
                    () -> PROTOCOL_VERSION,
                    PROTOCOL_VERSION::equals,
                    PROTOCOL_VERSION::equals
            );
            
            // The indices 0, 1 and 2 identify the message type on the wire and select the decoder
            // on the receiving side, so each index must stay bound to the same class on both
            // sides; every message is limited to PLAY_TO_CLIENT.
            CHANNEL.registerMessage(0, SyncHUDDataPacket.class,
                    SyncHUDDataPacket::encode,
                    SyncHUDDataPacket::decode,
                    SyncHUDDataPacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));

            CHANNEL.registerMessage(1, PreviewPosPacket.class,
                    PreviewPosPacket::encode,
                    PreviewPosPacket::decode,
                    PreviewPosPacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));

            CHANNEL.registerMessage(2, ClearPreviewPacket.class,
                    ClearPreviewPacket::encode,
                    ClearPreviewPacket::decode,
                    ClearPreviewPacket::handle,
                    Optional.of(NetworkDirection.PLAY_TO_CLIENT));
            
            // Reached only when channel creation and all three registrations completed without
            // throwing; the catch below swallows any failure silently.
            registered = true;
        } catch (Exception e) {
            // 忽略注册错误
        }
    }
    
    /**
     * 发送HUD数据到客户端
     */
    public static void syncToPlayer(ServerPlayer player, int blood, int charges, 
                                     boolean counterStanceActive, boolean predictionActive,
                                     int currentSlot, double costOrgin, boolean onCustomCooldown) {
        // A missing or failed registration makes this return quietly, and send exceptions are
        // swallowed too, so callers get no signal that the player missed an update.
        if (!registered || CHANNEL == null) return;
        
        try {
            // The PLAYER distributor paired with this supplier delivers the packet to the given
            // player's connection only.
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncHUDDataPacket(blood, charges, counterStanceActive, predictionActive, currentSlot, costOrgin, onCustomCooldown));
        } catch (Exception e) {
            // 忽略发送错误
        }
    }

    /**
     * 发送预览点位到客户端
     */
    public static void sendPreviewPos(ServerPlayer player, double targetX, double targetY, double targetZ, double destX, double destY, double destZ) {
        if (!registered || CHANNEL == null) return;
        try {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new PreviewPosPacket(targetX, targetY, targetZ, destX, destY, destZ));
        } catch (Exception ignored) {
        }
    }

    /**
     * 清除客户端预览
     */
    public static void sendClearPreview(ServerPlayer player) {
        if (!registered || CHANNEL == null) return;
        try {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClearPreviewPacket());
        } catch (Exception ignored) {
        }
    }
    
    /**
     * HUD数据同步包
     */
    public static class SyncHUDDataPacket {
        private final int blood;
        private final int charges;
        private final boolean counterStanceActive;
        private final boolean predictionActive;
        private final int currentSlot;
        private final double costOrgin;
        private final boolean onCustomCooldown;
        
        public SyncHUDDataPacket(int blood, int charges, boolean counterStanceActive, 
                                  boolean predictionActive, int currentSlot, double costOrgin, boolean onCustomCooldown) {
            this.blood = blood;
            this.charges = charges;
            this.counterStanceActive = counterStanceActive;
            this.predictionActive = predictionActive;
            this.currentSlot = currentSlot;
            this.costOrgin = costOrgin;
            this.onCustomCooldown = onCustomCooldown;
        }
        
        /**
         * The write order must mirror decode's read order: int, int, boolean, boolean, int,
         * double, boolean. At 4+4+1+1+4+8+1 bytes, that makes 23 bytes per packet.
         */
        public static void encode(SyncHUDDataPacket packet, FriendlyByteBuf buf) {
            buf.writeInt(packet.blood);
            buf.writeInt(packet.charges);
            buf.writeBoolean(packet.counterStanceActive);
            buf.writeBoolean(packet.predictionActive);
            buf.writeInt(packet.currentSlot);
            buf.writeDouble(packet.costOrgin);
            buf.writeBoolean(packet.onCustomCooldown);
        }
        
        public static SyncHUDDataPacket decode(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so the reads line up with the constructor's
            // parameter order and with encode.
            return new SyncHUDDataPacket(buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readDouble(), buf.readBoolean());
        }
        
        public static void handle(SyncHUDDataPacket packet, Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork moves the writes onto the client's main thread, the same thread the
            // renderer reads these fields on, so all seven fields change together between frames.
            ctx.get().enqueueWork(() -> {
                CharlesBernardClientData.blood = packet.blood;
                CharlesBernardClientData.charges = packet.charges;
                CharlesBernardClientData.counterStanceActive = packet.counterStanceActive;
                CharlesBernardClientData.predictionActive = packet.predictionActive;
                CharlesBernardClientData.currentSlot = packet.currentSlot;
                CharlesBernardClientData.costOrgin = packet.costOrgin;
                CharlesBernardClientData.onCustomCooldown = packet.onCustomCooldown;
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Prediction 预览点位包
     */
    public static class PreviewPosPacket {
        /**
         * Two points: the predicted target and the landing destination that the renderer draws.
         */
        private final double targetX, targetY, targetZ;
        private final double destX, destY, destZ;

        public PreviewPosPacket(double targetX, double targetY, double targetZ, double destX, double destY, double destZ) {
            this.targetX = targetX; this.targetY = targetY; this.targetZ = targetZ;
            this.destX = destX; this.destY = destY; this.destZ = destZ;
        }

        public static void encode(PreviewPosPacket p, FriendlyByteBuf buf) {
            // Six doubles, 48 bytes, written in the same order decode reads them back.
            buf.writeDouble(p.targetX); buf.writeDouble(p.targetY); buf.writeDouble(p.targetZ);
            buf.writeDouble(p.destX); buf.writeDouble(p.destY); buf.writeDouble(p.destZ);
        }
        public static PreviewPosPacket decode(FriendlyByteBuf buf) {
            return new PreviewPosPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        }

        public static void handle(PreviewPosPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                CharlesBernardClientData.previewActive = true;
                CharlesBernardClientData.targetX = p.targetX; CharlesBernardClientData.targetY = p.targetY; CharlesBernardClientData.targetZ = p.targetZ;
                CharlesBernardClientData.destX = p.destX; CharlesBernardClientData.destY = p.destY; CharlesBernardClientData.destZ = p.destZ;
                // When that client object is null, the tick falls back to 0, the same value
                // ClearPreviewPacket writes on reset.
                if (Minecraft.m_91087_().f_91073_ != null) {
                    // 以当前客户端 tick 起算
                    CharlesBernardClientData.previewLastUpdateTick = Minecraft.m_91087_().f_91073_.m_46467_();
                } else {
                    CharlesBernardClientData.previewLastUpdateTick = 0;
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * 清除预览包
     */
    public static class ClearPreviewPacket {
        /**
         * Carries no payload; the message index alone tells the client to clear.
         */
        public static void encode(ClearPreviewPacket p, FriendlyByteBuf buf) {}
        public static ClearPreviewPacket decode(FriendlyByteBuf buf) { return new ClearPreviewPacket(); }
        public static void handle(ClearPreviewPacket p, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                CharlesBernardClientData.previewActive = false;
                // Also drops predictionActive, so the client shows it as false until the next
                // SyncHUDDataPacket arrives.
                CharlesBernardClientData.predictionActive = false;
                CharlesBernardClientData.previewLastUpdateTick = 0;
            });
            ctx.get().setPacketHandled(true);
        }
    }
    
    /**
     * 客户端数据存储
     */
    public static class CharlesBernardClientData {
        /**
         * These defaults hold until the first sync, and each SyncHUDDataPacket then overwrites all
         * seven fields at once.
         */
        public static int blood = 0;
        public static int charges = 0;
        public static boolean counterStanceActive = false;
        public static boolean predictionActive = false;
        public static int currentSlot = 0;
        public static double costOrgin = 0.0;
        public static boolean onCustomCooldown = false;

        // 预览数据
        public static boolean previewActive = false;
        /**
         * Written with a tick value when a preview arrives, and set to 0 on a clear or when there
         * is no client object to read from.
         */
        public static long previewLastUpdateTick = 0;
        /**
         * Meaningful only while previewActive is true; a clear leaves the last coordinates in
         * place.
         */
        public static double targetX, targetY, targetZ;
        public static double destX, destY, destZ;
    }
}
