// Stand-in for Minecraft: net.minecraft.server.ServerAdvancementManager (only the members the mod calls).
package net.minecraft.server;

public class ServerAdvancementManager {
}
