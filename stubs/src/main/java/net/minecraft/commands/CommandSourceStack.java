// Stand-in for Minecraft (who runs a command: server, level, entity, permission level): only the members the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity; // null for the console
    private final int permission;

    /** A player's source: {@code new CommandSourceStack(server, player.m_284548_(), player, permissionLevel)}. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permission) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
    }

    public boolean m_6761_(int level) { return permission >= level; }
    public MinecraftServer m_81377_() { return server; }
    public ServerLevel m_81372_() { return level; }
    public Entity m_81373_() { return entity; }
    public Vec3 m_81371_() { return entity != null ? entity.m_20182_() : new Vec3(0, 0, 0); }
    public boolean m_230897_() { return entity instanceof ServerPlayer; }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException(() -> "A player is required to run this command here");
    }

    /** Feedback: sent to the player (who prints it), or printed as the server's. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { send(message.get()); }

    public void m_81352_(Component message) { send(message); }

    private void send(Component message) {
        if (entity instanceof ServerPlayer p) p.m_213846_(message);
        else System.out.println("[server] " + message.getString());
    }
}
