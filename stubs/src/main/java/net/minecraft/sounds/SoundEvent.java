// Stand-in for Minecraft: net.minecraft.sounds.SoundEvent (only the members the mod calls).
package net.minecraft.sounds;

public class SoundEvent {
}
