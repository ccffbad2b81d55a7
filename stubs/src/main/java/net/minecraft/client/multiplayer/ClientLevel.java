// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientLevel (only the members the mod calls).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
