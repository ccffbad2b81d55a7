// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel (only the members the mod calls).
package net.minecraft.server.level;

public class ServerLevel {
}
