// Stand-in for Minecraft (a player's connection handler; in one process packets are kept, not sent): only the members the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_;
    public final Connection f_9742_;
    /** The vanilla packets sent to this player, newest last (the client stand-in may read them). */
    public final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) { f_9743_ = player; f_9742_ = new Connection(player); }

    /** send */
    public void m_9829_(Packet<?> p) { sent.add(p); if (sent.size() > 256) sent.remove(0); }
    /** teleport(x, y, z, yaw, pitch) within the player's level. */
    public void m_9774_(double x, double y, double z, float yaw, float pitch) { f_9743_.m_7678_(x, y, z, yaw, pitch); }
}
