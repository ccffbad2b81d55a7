// Stand-in for Minecraft (the server's player list): only the members the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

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

    /**
     * respawn (the death screen's Respawn button): the dead player leaves its level and this list; a new player takes its
     * place at the respawn position set on it (else the overworld's spawn), copies what it keeps (restoreFrom posts
     * PlayerEvent.Clone), joins, and PlayerEvent.PlayerRespawnEvent is posted.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        server.removePlayer(old);
        old.m_146870_();
        BlockPos pos = old.m_8961_();
        ServerLevel level = pos == null ? null : server.m_129880_(old.m_8963_());
        if (level == null) { level = server.m_129783_(); pos = level.m_220360_(); }
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        p.restoreFrom(old);
        p.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        server.addPlayer(p);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
        return p;
    }

    public void add(ServerPlayer p) { if (!players.contains(p)) players.add(p); }

    public void remove(ServerPlayer p) { players.remove(p); }
}
