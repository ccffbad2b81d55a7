// Stand-in for Forge: creates channels and keeps every channel by name; holds the in-process client's player.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("NetworkRegistry");
    /** All channels created so far, by name, in creation order. */
    public static final Map<ResourceLocation, SimpleChannel> CHANNELS = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** The server-side player of the in-process client (sender of client-to-server messages); the launcher sets it. */
    public static volatile Supplier<ServerPlayer> clientPlayer = () -> null;

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        String v = version.get();
        if (!clientAccepted.test(v) || !serverAccepted.test(v))
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + v);
        synchronized (CHANNELS) {
            if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel " + name + " is already registered");
            SimpleChannel ch = new SimpleChannel(name);
            CHANNELS.put(name, ch);
            LOG.info("Registered network channel {} (version {})", name, v);
            return ch;
        }
    }
}
