/*
 * Defines a Forge channel that carries weather profiles, the active profile choice and district
 * entry effects from server to client. Server code calls register once, then uses the syncAll,
 * sendSetProfile and sendEnterFx helpers, each of which wraps its arguments in a record message
 * addressed to one player. On the client, each handler queues its work through enqueueWork and
 * writes into ClientInit. SyncAllMsg replaces the PROFILES map, SetActiveProfileMsg picks an entry
 * from that map, and EnterFxMsg forwards the effect fields. A profile switch therefore succeeds
 * only for ids that an earlier SyncAllMsg stored.
 */
package com.renteren.fenleno.net;

import com.renteren.fenleno.client.ClientInit;
import com.renteren.fenleno.core.DistrictManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel for FenleNo + message types (SyncAll, SetActiveProfile, EnterFx). */
public final class CDNetwork {
    private CDNetwork() {}

    private static final String PROTOCOL = "1";
    private static final ResourceLocation CHANNEL_ID =
            ResourceLocation.parse("fenleno:main");
    /**
     * The supplier advertises PROTOCOL, and the two predicates accept the remote client and server
     * versions only when they equal it exactly, so a peer with any other version string is
     * refused.
     */
    public static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
            CHANNEL_ID, () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Must run once before any send. Ids are assigned 0, 1 and 2 in the order of the calls below,
     * so reordering or inserting a registration changes the wire id of every later message, and
     * both sides must register in the same order.
     */
    public static void register() {
        int id = 0;
        CH.registerMessage(id++, SyncAllMsg.class, SyncAllMsg::encode, SyncAllMsg::decode, SyncAllMsg::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CH.registerMessage(id++, SetActiveProfileMsg.class, SetActiveProfileMsg::encode, SetActiveProfileMsg::decode, SetActiveProfileMsg::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CH.registerMessage(id++, EnterFxMsg.class, EnterFxMsg::encode, EnterFxMsg::decode, EnterFxMsg::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    // ---------------- Sync API (server -> player) ----------------
    public static void syncAll(ServerPlayer sp, DistrictManager mgr) {
        // Only the built-in default profiles are sent; mgr is not consulted.
        CH.send(PacketDistributor.PLAYER.with(() -> sp), new SyncAllMsg(defaultProfiles()));
    }

    /**
     * The id is not checked here; the client handler decides whether it names a known profile.
     */
    public static void sendSetProfile(ServerPlayer sp, String profileId) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp), new SetActiveProfileMsg(profileId));
    }

    /**
     * A null stingerId or ambientId is allowed, because EnterFxMsg.encode sends it as an empty
     * string and decode turns it back into null.
     */
    public static void sendEnterFx(ServerPlayer sp, String displayName, String subtitle,
                                   String displayStyle, String stingerId, String ambientId,
                                   int fadeIn, int stay, int fadeOut) {
        CH.send(PacketDistributor.PLAYER.with(() -> sp),
                new EnterFxMsg(displayName, subtitle, displayStyle, stingerId, ambientId, fadeIn, stay, fadeOut));
    }

    // =====================================================================
    //  Profile model mirrored to client
    // =====================================================================
    public record ProfileEntry(
            String id,
            boolean rain, boolean thunder,
            float fogR, float fogG, float fogB,
            float fogStart, float fogEnd,
            float lightningRatePerMin,
            String precip,
            float density,
            int transitionTicks,
            float underCoverFactor
    ) {}

    /**
     * Builds the fixed table that syncAll sends, with fields in ProfileEntry order: id, rain,
     * thunder, fog RGB, fogStart, fogEnd, lightning rate, precip, density, transitionTicks,
     * underCoverFactor. For example, storm has rain and thunder true, fog from 18 to 120,
     * lightning rate 2 and rain at density 0.85. Ids must be distinct, because the client handler
     * keys its map by id and a later duplicate overwrites an earlier one. The NaN fog distances of
     * clear pass through writeFloat and readFloat unchanged.
     */
    private static List<ProfileEntry> defaultProfiles() {
        return List.of(
                new ProfileEntry("clear",          false, false, 1f,1f,1f, Float.NaN, Float.NaN, 0f,  "none", 0f,   40, 0.40f),
                new ProfileEntry("mist",           false, false, 0.92f,0.95f,0.99f, 24f, 160f, 0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("fog",            false, false, 0.85f,0.88f,0.92f, 32f, 128f, 0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("heavyfog",       false, false, 0.78f,0.80f,0.83f, 6f,  45f,  0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("overcast_dark",  false, false, 0.60f,0.65f,0.75f, 32f, 130f, 0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("overcast_rain",  true,  false, 0.90f,0.92f,0.96f, 24f, 160f, 0f, "rain", 0.60f,40, 0.40f),
                new ProfileEntry("storm",          true,  true , 0.78f,0.80f,0.86f, 18f, 120f, 2f, "rain", 0.85f,40, 0.40f),
                new ProfileEntry("neon_rain",      true,  false, 0.88f,0.94f,1.00f, 22f, 130f, 0f, "rain", 0.70f,40, 0.40f),
                new ProfileEntry("blizzard",       false, false, 0.96f,0.98f,1.00f, 18f, 110f, 0f, "snow", 0.90f,40, 0.25f),
                new ProfileEntry("sandstorm",      false, false, 0.98f,0.90f,0.72f, 18f,  92f, 0f, "sand", 0.75f,40, 0.25f),
                new ProfileEntry("ashfall",        false, false, 0.94f,0.93f,0.92f, 20f,  96f, 0f, "ash",  0.60f,40, 0.25f),
                new ProfileEntry("amber_dusk",     false, false, 0.98f,0.88f,0.70f, 28f, 140f, 0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("cursed_veil",    false, false, 0.80f,0.58f,0.90f, 20f,  96f, 1f, "none", 0f,   40, 0.40f),
                new ProfileEntry("midnight_rain",  true,  false, 0.08f,0.09f,0.11f, 10f,  60f, 0f, "rain", 0.55f,40, 0.40f),
                new ProfileEntry("super_fog",      false, false, 0.70f,0.72f,0.75f, 4f,   48f, 0f, "none", 0f,   40, 0.40f),
                new ProfileEntry("thunderburst",   true,  true,  0.58f,0.60f,0.66f, 16f, 110f, 5f, "rain", 0.95f,40, 0.40f),
                new ProfileEntry("void_storm",     false, true,  0.30f,0.25f,0.35f, 10f,  80f, 3f, "none", 0f,   40, 0.40f),
                new ProfileEntry("blood_mist",     false, false, 0.70f,0.35f,0.35f, 6f,   60f, 0f, "none", 0f,   50, 0.35f),
                new ProfileEntry("aurora_night",   false, false, 0.38f,0.55f,0.70f, 18f, 135f, 0f, "none", 0f,   45, 0.40f),
                new ProfileEntry("toxic_haze",     false, false, 0.65f,0.75f,0.45f, 14f,  96f, 0f, "none", 0f,   45, 0.25f),
                new ProfileEntry("crystal_dawn",   false, false, 0.95f,0.88f,1.00f, 20f, 120f, 0f, "none", 0f,   35, 0.40f),
                new ProfileEntry("ember_fall",     false, false, 0.90f,0.75f,0.60f, 20f, 110f, 0f, "ash",  0.30f,40, 0.30f),
                new ProfileEntry("monsoon",    true,  false, 0.82f,0.85f,0.90f, 16f, 120f, 0f, "rain", 1.00f,45, 0.40f),
                new ProfileEntry("typhoon",    true,  true,  0.70f,0.72f,0.80f, 14f, 105f, 4f, "rain", 1.00f,45, 0.40f),
                new ProfileEntry("eclipse",    false, true,  0.12f,0.12f,0.16f,  8f,  72f, 2f, "none", 0f,   50, 0.40f),
                new ProfileEntry("polar_whiteout", false, false, 0.98f,0.99f,1.00f,  4f,  42f, 0f, "snow", 1.00f,50, 0.25f),
                new ProfileEntry("urban_smog", false, false, 0.65f, 0.65f, 0.62f, 28.0f, 180.0f, 0f, "none", 0f, 50, 0.40f),
                new ProfileEntry("desert_mirage", false, false, 0.98f, 0.92f, 0.80f, 22.0f, 150.0f, 0f, "sand", 0.25f, 35, 0.30f),
                new ProfileEntry("abyssal_depths", false, false, 0.12f, 0.16f, 0.22f,  8.0f,  60.0f, 0f, "none", 0f,   45, 0.40f)
        );
    }

    // =====================================================================
    //  Messages
    // =====================================================================
    public record SyncAllMsg(List<ProfileEntry> profiles) {
        /**
         * Writes a count, then each entry's fields in record order. decode must read them with the
         * matching reader in exactly the same order, so any change to one side has to be mirrored
         * in the other.
         */
        public static void encode(SyncAllMsg m, FriendlyByteBuf buf) {
            // The count tells decode how many entries follow, because entries are written back to
            // back with no separator.
            buf.m_130130_(m.profiles.size());
            for (ProfileEntry p : m.profiles) {
                buf.m_130070_(p.id);
                buf.writeBoolean(p.rain);
                buf.writeBoolean(p.thunder);
                buf.writeFloat(p.fogR); buf.writeFloat(p.fogG); buf.writeFloat(p.fogB);
                buf.writeFloat(p.fogStart); buf.writeFloat(p.fogEnd);
                buf.writeFloat(p.lightningRatePerMin);
                buf.m_130070_(p.precip);
                buf.writeFloat(p.density);
                // transitionTicks uses the same int writer as the count and is read back with
                // m_130242_ in decode.
                buf.m_130130_(p.transitionTicks);
                buf.writeFloat(p.underCoverFactor);
            }
        }
        public static SyncAllMsg decode(FriendlyByteBuf buf) {
            // n comes from the sender, and the loop reads exactly n entries; a count of zero
            // yields an empty list and no further reads.
            int n = buf.m_130242_();
            List<ProfileEntry> list = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Java evaluates constructor arguments left to right, which is why this single
                // expression reads the fields in the order encode wrote them.
                list.add(new ProfileEntry(
                        buf.m_130277_(),
                        buf.readBoolean(), buf.readBoolean(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(),
                        buf.readFloat(),
                        buf.m_130277_(),
                        buf.readFloat(),
                        buf.m_130242_(),
                        buf.readFloat()
                ));
            }
            return new SyncAllMsg(list);
        }
        public static void handle(SyncAllMsg m, Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork runs the body on the client main thread rather than the network thread,
            // so the shared PROFILES map is updated on that thread.
            ctx.get().enqueueWork(() -> {
                // Clearing first makes each sync a full replacement: profiles absent from this
                // message are dropped rather than kept from an earlier one.
                ClientInit.PROFILES.clear();
                for (ProfileEntry p : m.profiles) {
                    ClientInit.PROFILES.put(p.id, new ClientInit.WeatherProfile(
                            p.id, p.rain, p.thunder, p.fogR, p.fogG, p.fogB,
                            p.fogStart, p.fogEnd, p.lightningRatePerMin,
                            p.precip, p.density, p.transitionTicks, p.underCoverFactor
                    ));
                }
            });
            // Marked handled at once; the queued work runs later.
            ctx.get().setPacketHandled(true);
        }
    }

    public record SetActiveProfileMsg(String id) {
        public static void encode(SetActiveProfileMsg m, FriendlyByteBuf buf) { buf.m_130070_(m.id); }
        public static SetActiveProfileMsg decode(FriendlyByteBuf buf) { return new SetActiveProfileMsg(buf.m_130277_()); }
        public static void handle(SetActiveProfileMsg m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // An id that is not in PROFILES, including one that arrives before any SyncAllMsg,
                // leaves the active profile unchanged. Instead, the local player, when present,
                // gets a message naming the id.
                if (ClientInit.PROFILES.containsKey(m.id)) {
                    ClientInit.setActiveProfileFromServer(m.id);
                } else {
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_("Unknown weather profile: " + m.id), true);
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public record EnterFxMsg(
            String title,
            String subtitle,
            String style,
            String stingerId,
            String ambientId,
            int fadeIn, int stay, int fadeOut
    ) {
        /**
         * Null stinger and ambient ids are written as empty strings. Because decode turns an empty
         * string back into null, a caller that passes an empty id also sees null on the client.
         */
        public static void encode(EnterFxMsg m, FriendlyByteBuf buf) {
            buf.m_130070_(m.title);
            buf.m_130070_(m.subtitle);
            buf.m_130070_(m.style);
            buf.m_130070_(m.stingerId == null ? "" : m.stingerId);
            buf.m_130070_(m.ambientId == null ? "" : m.ambientId);
            buf.m_130130_(m.fadeIn);
            buf.m_130130_(m.stay);
            buf.m_130130_(m.fadeOut);
        }
        public static EnterFxMsg decode(FriendlyByteBuf buf) {
            String title = buf.m_130277_();
            String sub  = buf.m_130277_();
            String style= buf.m_130277_();
            String stingerId = buf.m_130277_();
            String ambientId = buf.m_130277_();
            // The three ints are fadeIn, stay and fadeOut in that order.
            int fadeIn  = buf.m_130242_();
            int stay    = buf.m_130242_();
            int fadeOut = buf.m_130242_();
            if (stingerId.isEmpty()) stingerId=null;
            if (ambientId.isEmpty()) ambientId=null;
            return new EnterFxMsg(title, sub, style, stingerId, ambientId, fadeIn, stay, fadeOut);
        }
        public static void handle(EnterFxMsg m, Supplier<NetworkEvent.Context> ctx) {
            // Passes the fields to ClientInit.onEnterDistrictFx on the client thread, with null
            // ids wherever decode converted empty strings.
            ctx.get().enqueueWork(() ->
                    ClientInit.onEnterDistrictFx(
                            m.title, m.subtitle, m.style, m.stingerId, m.ambientId,
                            m.fadeIn, m.stay, m.fadeOut
                    )
            );
            ctx.get().setPacketHandled(true);
        }
    }
}
