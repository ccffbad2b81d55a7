/*
 * Sets up a second Forge channel whose single message carries one mode byte from server to client,
 * where it is handed to ClientNightEnforcer.applyRemoteMode on the main thread. init must run
 * before sendTimeOverride, because the channel field stays null until init assigns it.
 */
package com.renteren.fenleno.net;

import com.renteren.fenleno.client.ClientNightEnforcer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Server -> client: simple channel for day/night enforcement. */
public final class NightNet {
    /**
     * Only peers reporting exactly "2" are accepted; this version is independent of the one on
     * CDNetwork's channel.
     */
    private static final String PROTOCOL = "2";
    private static SimpleChannel CH;

    public static void init() {
        if (CH != null) return; // guard: avoid double registration
        CH = NetworkRegistry.newSimpleChannel(
                ResourceLocation.fromNamespaceAndPath("fenleno", "night"),
                () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

        // Message id 0 on this channel. The byte is written and read as is, so any mode value,
        // including a negative one, arrives unchanged for applyRemoteMode to interpret.
        CH.messageBuilder(TimeOverrideS2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TimeOverrideS2C::encode)
                .decoder(TimeOverrideS2C::decode)
                .consumerMainThread((msg, ctx) -> ClientNightEnforcer.applyRemoteMode(msg.mode))
                .add();
    }

    public static void sendTimeOverride(ServerPlayer to, byte mode) {
        CH.send(PacketDistributor.PLAYER.with(() -> to), new TimeOverrideS2C(mode));
    }

    public static final class TimeOverrideS2C {
        public final byte mode;
        public TimeOverrideS2C(byte mode) { this.mode = mode; }
        public static void encode(TimeOverrideS2C m, FriendlyByteBuf buf) { buf.writeByte(m.mode); }
        public static TimeOverrideS2C decode(FriendlyByteBuf buf) { return new TimeOverrideS2C(buf.readByte()); }
    }
}
