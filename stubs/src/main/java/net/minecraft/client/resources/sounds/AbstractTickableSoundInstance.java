// Stand-in for Minecraft: net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (only the members the mod calls).
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
