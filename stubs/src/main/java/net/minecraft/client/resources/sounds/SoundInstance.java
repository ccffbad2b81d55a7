// Stand-in for Minecraft: net.minecraft.client.resources.sounds.SoundInstance (only the members the mod calls).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
