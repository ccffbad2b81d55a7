// Stand-in for Minecraft: net.minecraft.server.MinecraftServer (only the members the mod calls).
package net.minecraft.server;

public class MinecraftServer {
}
