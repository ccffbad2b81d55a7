// Stand-in for Minecraft (the server's player list): only the members the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Sends a system message to every player. */
    public void m_240416_(Component msg, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_213846_(msg);
    }

    public void add(ServerPlayer p) { if (!players.contains(p)) players.add(p); }

    public void remove(ServerPlayer p) { players.remove(p); }
}
