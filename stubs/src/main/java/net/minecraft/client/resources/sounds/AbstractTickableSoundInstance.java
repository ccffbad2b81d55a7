// Stand-in for Minecraft (tickable sound instances): only the members the mod calls. The SoundManager ticks them.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    public final SoundEvent sound;
    public final SoundSource source;
    protected float f_119573_ = 1.0f;          // volume
    protected float f_119574_ = 1.0f;          // pitch
    protected double f_119575_, f_119576_, f_119577_; // x, y, z
    protected boolean f_119578_;               // looping
    protected int f_119579_;                   // delay
    protected Attenuation f_119580_ = Attenuation.LINEAR;
    protected boolean f_119582_;               // relative
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound; this.source = source;
    }

    /** tick, once per client tick while playing. */
    public abstract void m_7788_();

    public boolean m_7801_() { return stopped; }

    protected final void m_119609_() { stopped = true; }
}
