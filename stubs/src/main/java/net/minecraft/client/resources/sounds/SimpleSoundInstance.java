// Stand-in for Minecraft (simple sound instances): only the members the mod calls. Keeps its sound id and source.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    public final ResourceLocation id;
    public final SoundSource source;

    public SimpleSoundInstance(ResourceLocation id, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z,
                               boolean relative) {
        this.id = id; this.source = source;
    }

    /** forUI: a sound played to the interface, not placed in the world. */
    public static SimpleSoundInstance m_119745_(SoundEvent sound) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, 0.25f, 1.0f, null, false, 0,
                Attenuation.NONE, 0, 0, 0, true);
    }
}
