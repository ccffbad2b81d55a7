// Stand-in for Minecraft (mob effect type): only the members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    public MobEffect() {}

    /** applyEffectTick: runs each tick for which m_6584_ says yes; vanilla effects do nothing here. */
    public void m_6742_(LivingEntity entity, int amplifier) {}
    /** isDurationEffectTick */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return id == null ? "effect.unknown" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }
}
