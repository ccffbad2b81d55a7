// Stand-in for Forge: message targets; with one in-process client, a target either reaches that client or not.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PacketDistributor<T> {
    /** A null client player (no client hooked up) still receives, so every codec runs. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((p, client) -> client == null || p == client);
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
        new PacketDistributor<>((e, client) -> client == null || e == client || e.m_9236_() == client.m_9236_());

    private final BiPredicate<T, ServerPlayer> reaches;

    private PacketDistributor(BiPredicate<T, ServerPlayer> reaches) { this.reaches = reaches; }

    public PacketTarget with(Supplier<T> target) {
        T t = target.get();
        return new PacketTarget(client -> reaches.test(t, client));
    }

    public static class PacketTarget {
        private final Predicate<ServerPlayer> reachesClient;

        PacketTarget(Predicate<ServerPlayer> reachesClient) { this.reachesClient = reachesClient; }

        public boolean reaches(ServerPlayer clientPlayer) { return reachesClient.test(clientPlayer); }
    }
}
