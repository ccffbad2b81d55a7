// Stand-in for Minecraft (the sound manager): only the members the mod calls. Plays nothing, but keeps the playing instances: a plain one ends at the next tick, a tickable one is ticked until it stops itself.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) { if (!playing.contains(sound)) playing.add(sound); }
    public void m_120399_(SoundInstance sound) { playing.remove(sound); }
    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }

    /** getSoundEvent: no sound definitions are loaded, so every id is unknown. */
    public Object m_120384_(ResourceLocation id) { return null; }

    /** tick (called from Minecraft's client tick). */
    public void m_120389_(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof AbstractTickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) playing.remove(s);
            } else {
                playing.remove(s);
            }
        }
    }
}
