// Stand-in for Minecraft (a network connection; in one process it only names the server player at its end): only the members the mod calls.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    /** The server player this connection serves. */
    public final ServerPlayer player;

    public Connection(ServerPlayer player) { this.player = player; }
}
