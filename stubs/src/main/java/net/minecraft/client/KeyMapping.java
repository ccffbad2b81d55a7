// Stand-in for Minecraft: net.minecraft.client.KeyMapping (only the members the mod calls).
package net.minecraft.client;

public class KeyMapping {
}
