// Stand-in for Minecraft: net.minecraft.client.resources.DefaultPlayerSkin (only the members the mod calls).
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
