// Stand-in for Minecraft (sound instances): only the members the mod calls.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }
}
