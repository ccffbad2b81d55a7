// Stand-in for Minecraft: net.minecraft.sounds.SoundSource (only the members the mod calls).
package net.minecraft.sounds;

public enum SoundSource {
}
