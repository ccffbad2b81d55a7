// Stand-in for Minecraft: net.minecraft.server.PlayerAdvancements (only the members the mod calls).
package net.minecraft.server;

public class PlayerAdvancements {
}
