// Stand-in for Minecraft: net.minecraft.server.TickTask (only the members the mod calls).
package net.minecraft.server;

public class TickTask {
}
