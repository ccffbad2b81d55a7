// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer (only the members the mod calls).
package net.minecraft.server.level;

public class ServerPlayer {
}
