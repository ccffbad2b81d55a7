// Stand-in for Forge: a channel delivering in process. Each message is encoded into a FriendlyByteBuf, decoded and
// handled with a NetworkEvent.Context on the other side (client-to-server: sender = NetworkRegistry.clientPlayer).
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers each message within the same call, unlike Forge, which sends the bytes over a
 * connection and decodes them on the receiving side. Here the registration is found by the
 * message's exact class, and the message is encoded into a fresh buffer. It is then decoded from
 * that same buffer and handed to its handler, all on the calling thread. Any RuntimeException on
 * the way is logged and not rethrown.
 */
public class SimpleChannel {
    private static final Logger LOG = LoggerFactory.getLogger("SimpleChannel");

    /** direction null: either way. */
    public record Registration<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {}

    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        add(new Registration<>(id, type, encoder, decoder, handler, null));
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        add(new Registration<>(id, type, encoder, decoder, handler, direction.orElse(null)));
    }

    private void add(Registration<?> r) {
        if (byId.putIfAbsent(r.id(), r) != null)
            throw new IllegalArgumentException("Channel " + name + ": message id " + r.id() + " is already registered");
        byType.put(r.type(), r);
        LOG.debug("Channel {}: message {} = {} ({})", name, r.id(), r.type().getName(), r.direction() == null ? "any direction" : r.direction());
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(type, id, null); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(Class<M> type, int id, NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** The handler runs as enqueued work; the packet is then marked handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            handler = (m, ctx) -> {
                ctx.get().enqueueWork(() -> consumer.accept(m, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() { SimpleChannel.this.add(new Registration<>(id, type, encoder, decoder, handler, direction)); }
    }

    public <M> void sendToServer(M msg) {
        // The sender is whatever NetworkRegistry.clientPlayer supplies, which is null until a
        // launcher sets it. The handler's getSender() then gives null, whereas in Forge a
        // client-to-server message carries the player of the connection it came in on.
        deliver(msg, NetworkDirection.PLAY_TO_SERVER, NetworkRegistry.clientPlayer.get());
    }

    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        if (target.reaches(NetworkRegistry.clientPlayer.get())) deliver(msg, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** connection: the target player's connection; to a client, delivered only if it is the one client's (as send to PLAYER). */
    public <M> void sendTo(M msg, Connection connection, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_SERVER) sendToServer(msg);
        else send(PacketDistributor.PLAYER.with(() -> connection.player), msg);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M msg, NetworkDirection direction, ServerPlayer sender) {
        Registration<M> r = (Registration<M>) byType.get(msg.getClass());
        if (r == null) throw new IllegalArgumentException("Channel " + name + ": unregistered message type " + msg.getClass().getName());
        if (r.direction() != null && r.direction() != direction) {
            LOG.error("Channel {}: {} is registered {} but was sent {}; dropped", name, r.type().getSimpleName(), r.direction(), direction);
            return;
        }
        ByteBuf raw = Unpooled.buffer();
        try {
            r.encoder().accept(msg, new FriendlyByteBuf(raw));
            M decoded = r.decoder().apply(new FriendlyByteBuf(raw));
            if (raw.isReadable())
                LOG.warn("Channel {}: {} left {} unread byte(s) after decoding", name, r.type().getSimpleName(), raw.readableBytes());
            NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
            LOG.debug("Channel {}: delivering {} {}", name, r.type().getSimpleName(), direction);
            r.handler().accept(decoded, () -> ctx);
        } catch (RuntimeException e) {
            LOG.error("Channel {}: error while handling {} ({})", name, r.type().getSimpleName(), direction, e);
        } finally {
            raw.release();
        }
    }
}
