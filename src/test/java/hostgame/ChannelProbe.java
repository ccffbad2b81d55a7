package hostgame;

import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraftforge.network.NetworkRegistry;

/** Runs inside the game (ClientLauncher.Handle.call): the names of the registered network channels. */
public class ChannelProbe implements Supplier<String> {
    @Override
    public String get() {
        TreeSet<String> names = new TreeSet<>();
        synchronized (NetworkRegistry.CHANNELS) {
            NetworkRegistry.CHANNELS.keySet().forEach(id -> names.add(id.toString()));
        }
        return String.join(" ", names);
    }
}
