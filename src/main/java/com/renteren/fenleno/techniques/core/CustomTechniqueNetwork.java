/*
 * Lets the client ask the server to choose, drop or use a custom cursed technique. It does this
 * over one Forge SimpleChannel that carries nine packet types. Client code calls the static send
 * methods, and each wraps a request in its packet class and sends it to the server. There the
 * packet's handler re-checks the sender, whether isJCAvailable holds, and the player's current
 * technique through CustomTechniqueRegistry before acting. The four ability packets follow one
 * pattern: check the feature flag, check the player's cursed energy against the cost, and deduct
 * the cost only when the technique's hook returns true. register must run before any send so that
 * every packet class has an id.
 */
package com.renteren.fenleno.techniques.core;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class CustomTechniqueNetwork {

    /**
     * The same string is the version offered and the only version accepted on both sides, so a
     * client and server whose values differ will not share this channel.
     */
    private static final String PROTOCOL_VERSION = "2";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("fenleno", "custom_techniques"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * Counts up as register() adds message types. Ids are handed out in the order of the calls
     * below, so both sides must register the same types in the same order. A new packet added at
     * the end keeps the earlier ids unchanged.
     */
    private static int packetId = 0;

    /**
     * Registers each packet with its encoder, decoder and handler, and gives them ids 0 to 8 in
     * the order shown. Calling it a second time would register the same classes again under ids 9
     * and up.
     */
    public static void register() {
        INSTANCE.messageBuilder(SelectTechniquePacket.class, packetId++)
                .encoder(SelectTechniquePacket::encode)
                .decoder(SelectTechniquePacket::decode)
                .consumerMainThread(SelectTechniquePacket::handle)
                .add();

        INSTANCE.messageBuilder(RemoveTechniquePacket.class, packetId++)
                .encoder(RemoveTechniquePacket::encode)
                .decoder(RemoveTechniquePacket::decode)
                .consumerMainThread(RemoveTechniquePacket::handle)
                .add();

        INSTANCE.messageBuilder(CycleAbilityPacket.class, packetId++)
                .encoder(CycleAbilityPacket::encode)
                .decoder(CycleAbilityPacket::decode)
                .consumerMainThread(CycleAbilityPacket::handle)
                .add();

        INSTANCE.messageBuilder(ResetKeyPacket.class, packetId++)
                .encoder(ResetKeyPacket::encode)
                .decoder(ResetKeyPacket::decode)
                .consumerMainThread(ResetKeyPacket::handle)
                .add();

        INSTANCE.messageBuilder(SwitchTechniquePacket.class, packetId++)
                .encoder(SwitchTechniquePacket::encode)
                .decoder(SwitchTechniquePacket::decode)
                .consumerMainThread(SwitchTechniquePacket::handle)
                .add();

        INSTANCE.messageBuilder(MainTechniquePacket.class, packetId++)
                .encoder(MainTechniquePacket::encode)
                .decoder(MainTechniquePacket::decode)
                .consumerMainThread(MainTechniquePacket::handle)
                .add();

        INSTANCE.messageBuilder(DomainAmplificationPacket.class, packetId++)
                .encoder(DomainAmplificationPacket::encode)
                .decoder(DomainAmplificationPacket::decode)
                .consumerMainThread(DomainAmplificationPacket::handle)
                .add();

        INSTANCE.messageBuilder(ReverseCursedTechniquePacket.class, packetId++)
                .encoder(ReverseCursedTechniquePacket::encode)
                .decoder(ReverseCursedTechniquePacket::decode)
                .consumerMainThread(ReverseCursedTechniquePacket::handle)
                .add();

        INSTANCE.messageBuilder(SimpleDomainPacket.class, packetId++)
                .encoder(SimpleDomainPacket::encode)
                .decoder(SimpleDomainPacket::decode)
                .consumerMainThread(SimpleDomainPacket::handle)
                .add();
    }

    /**
     * The name is sent as typed. The server matches it ignoring case, and silently does nothing if
     * no technique has that name or the player already has one.
     */
    public static void sendSelectTechnique(String techniqueName) {
        INSTANCE.sendToServer(new SelectTechniquePacket(techniqueName));
    }

    public static void sendRemoveTechnique() {
        INSTANCE.sendToServer(new RemoveTechniquePacket());
    }

    /**
     * true steps to the previous ability slot, false to the next. The technique's
     * getPreviousSlot/getNextSlot decide how the ends wrap.
     */
    public static void sendCycleAbility(boolean backwards) {
        INSTANCE.sendToServer(new CycleAbilityPacket(backwards));
    }

    public static void sendResetKey() {
        INSTANCE.sendToServer(new ResetKeyPacket());
    }

    public static void sendSwitchTechnique() {
        INSTANCE.sendToServer(new SwitchTechniquePacket());
    }

    public static void sendMainTechnique() {
        INSTANCE.sendToServer(new MainTechniquePacket());
    }

    public static void sendDomainAmplification() {
        INSTANCE.sendToServer(new DomainAmplificationPacket());
    }

    public static void sendReverseCursedTechnique() {
        INSTANCE.sendToServer(new ReverseCursedTechniquePacket());
    }

    public static void sendSimpleDomain() {
        INSTANCE.sendToServer(new SimpleDomainPacket());
    }

    /**
     * Carries the chosen technique's name from the selection screen to the server.
     */
    public static class SelectTechniquePacket {
        private final String techniqueName;

        public SelectTechniquePacket(String techniqueName) {
            this.techniqueName = techniqueName;
        }

        /**
         * Must stay paired with decode, which reads back the one field this writes.
         */
        public static void encode(SelectTechniquePacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.techniqueName);
        }

        public static SelectTechniquePacket decode(FriendlyByteBuf buf) {
            return new SelectTechniquePacket(buf.m_130277_());
        }

        /**
         * The body is queued with enqueueWork and does not run inside this call, so
         * setPacketHandled below is reached before the work itself runs.
         */
        public static void handle(SelectTechniquePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                // Refuses a second pick: a player who already holds a registered custom technique
                // must remove it first.
                if (CustomTechniqueRegistry.getPlayerTechnique(player) != null) return;

                CustomTechnique technique = CustomTechniqueRegistry.getByName(msg.techniqueName);
                if (technique == null) return;

                CustomTechniqueHelper.giveTechnique(player, technique);

                // Records the registry's spelling of the name, not the client's, under the
                // persistent key. The name is written only after giveTechnique has run.
                player.getPersistentData().m_128359_("fenleno:custom_technique", technique.getTechniqueName());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Has no fields. Its arrival is the whole request, so encode writes nothing and decode just
     * builds a new instance.
     */
    public static class RemoveTechniquePacket {

        public static void encode(RemoveTechniquePacket msg, FriendlyByteBuf buf) {

        }

        public static RemoveTechniquePacket decode(FriendlyByteBuf buf) {
            return new RemoveTechniquePacket();
        }

        public static void handle(RemoveTechniquePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                // The technique is reset before the persistent key is removed. That keeps the key
                // in step with the same key SelectTechniquePacket writes.
                CustomTechniqueHelper.resetTechnique(player);

                player.getPersistentData().m_128473_("fenleno:custom_technique");
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class CycleAbilityPacket {
        private final boolean backwards;

        public CycleAbilityPacket(boolean backwards) {
            this.backwards = backwards;
        }

        public static void encode(CycleAbilityPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.backwards);
        }

        public static CycleAbilityPacket decode(FriendlyByteBuf buf) {
            return new CycleAbilityPacket(buf.readBoolean());
        }

        /**
         * Reads the player's technique id and current slot from the player variables, then moves
         * one slot in the requested direction and stores it through setAbility.
         */
        public static void handle(CycleAbilityPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
                if (playerVars == null) return;

                double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
                // The id is a double and is looked up in the registry's Double-keyed map. An id
                // with no registered custom technique ends the handler with no change.
                CustomTechnique technique = CustomTechniqueRegistry.getById(techniqueId);
                if (technique == null) return;

                // The slot is kept as a double and cut to int here. For example, 2.0 becomes slot
                // 2, and backwards asks getPreviousSlot(2).
                int currentSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);
                int newSlot = msg.backwards ? technique.getPreviousSlot(currentSlot) : technique.getNextSlot(currentSlot);

                CustomTechniqueHelper.setAbility(playerVars, technique, newSlot, player);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class ResetKeyPacket {

        public static void encode(ResetKeyPacket msg, FriendlyByteBuf buf) {

        }

        public static ResetKeyPacket decode(FriendlyByteBuf buf) {
            return new ResetKeyPacket();
        }

        /**
         * Hands the reset key to the player's technique through onResetKey. Nothing is checked or
         * charged here, so any cost or cooldown is left to the technique.
         */
        public static void handle(ResetKeyPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                technique.onResetKey(player.m_284548_(), player);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class SwitchTechniquePacket {
        public static void encode(SwitchTechniquePacket msg, FriendlyByteBuf buf) {}

        public static SwitchTechniquePacket decode(FriendlyByteBuf buf) {
            return new SwitchTechniquePacket();
        }

        public static void handle(SwitchTechniquePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                // Only techniques that say they have a switchable form get the call. For others
                // the packet is dropped without effect.
                if (technique.hasSwitchableTechnique()) {
                    technique.onSwitchTechnique(player.m_284548_(), player);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class MainTechniquePacket {
        public static void encode(MainTechniquePacket msg, FriendlyByteBuf buf) {}

        public static MainTechniquePacket decode(FriendlyByteBuf buf) {
            return new MainTechniquePacket();
        }

        /**
         * The cost check and deduction follow one pattern, shared with the domain amplification,
         * reverse cursed technique and simple domain packets. Cursed energy must be at least the
         * cost before the hook is tried. The cost is taken only if onMainTechnique returns true.
         * For example, with 100 energy and cost 30 a successful use leaves 70. With 20 energy the
         * hook is never called, and a hook that returns false leaves all 100.
         */
        public static void handle(MainTechniquePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                if (technique.hasMainTechnique()) {
                    Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
                    if (playerVars == null) return;

                    double cost = technique.getMainTechniqueCost();
                    double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);

                    // An equal amount is enough, so energy 30 against cost 30 passes and drops to
                    // 0.
                    if (currentCE >= cost) {

                        if (technique.onMainTechnique(player.m_284548_(), player)) {
                            // The new value is computed from the energy read before the hook ran.
                            // Any change the hook makes to cursed energy itself is overwritten
                            // here.
                            CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
                            // Sends the changed variables to the player. It runs only when a
                            // deduction happened.
                            CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
                        }
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class DomainAmplificationPacket {
        public static void encode(DomainAmplificationPacket msg, FriendlyByteBuf buf) {}

        public static DomainAmplificationPacket decode(FriendlyByteBuf buf) {
            return new DomainAmplificationPacket();
        }

        public static void handle(DomainAmplificationPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                // Same flow as MainTechniquePacket: the flag is checked, then energy against
                // getDomainAmplificationCost, and the cost is taken only when
                // onDomainAmplification returns true.
                if (technique.hasDomainAmplification()) {
                    Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
                    if (playerVars == null) return;

                    double cost = technique.getDomainAmplificationCost();
                    double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);

                    if (currentCE >= cost) {

                        if (technique.onDomainAmplification(player.m_284548_(), player)) {
                            CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
                            CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
                        }
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class ReverseCursedTechniquePacket {
        public static void encode(ReverseCursedTechniquePacket msg, FriendlyByteBuf buf) {}

        public static ReverseCursedTechniquePacket decode(FriendlyByteBuf buf) {
            return new ReverseCursedTechniquePacket();
        }

        public static void handle(ReverseCursedTechniquePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                // Same flow as MainTechniquePacket, using the reverse cursed technique flag, cost
                // and hook.
                if (technique.hasReverseCursedTechnique()) {
                    Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
                    if (playerVars == null) return;

                    double cost = technique.getReverseCursedTechniqueCost();
                    double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);

                    if (currentCE >= cost) {

                        if (technique.onReverseCursedTechnique(player.m_284548_(), player)) {
                            CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
                            CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
                        }
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static class SimpleDomainPacket {
        public static void encode(SimpleDomainPacket msg, FriendlyByteBuf buf) {}

        public static SimpleDomainPacket decode(FriendlyByteBuf buf) {
            return new SimpleDomainPacket();
        }

        public static void handle(SimpleDomainPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                if (!CustomTechniqueHelper.isJCAvailable()) return;

                CustomTechnique technique = CustomTechniqueRegistry.getPlayerTechnique(player);
                if (technique == null) return;

                // Same flow as MainTechniquePacket, using the simple domain flag, cost and hook.
                if (technique.hasSimpleDomain()) {
                    Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
                    if (playerVars == null) return;

                    double cost = technique.getSimpleDomainCost();
                    double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);

                    if (currentCE >= cost) {

                        if (technique.onSimpleDomain(player.m_284548_(), player)) {
                            CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
                            CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
                        }
                    }
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
