// Stand-in for Minecraft: net.minecraft.client.resources.sounds.SimpleSoundInstance (only the members the mod calls).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
