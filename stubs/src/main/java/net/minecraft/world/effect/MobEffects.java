// Stand-in for Minecraft (vanilla mob effects, registered by id): only the members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Each effect is a plain MobEffect with no tick action, unlike Minecraft, where poison and
 * regeneration act each tick.
 */
public class MobEffects {
    public static final MobEffect f_19596_ = reg("speed");
    public static final MobEffect f_19597_ = reg("slowness");
    public static final MobEffect f_19600_ = reg("strength");
    public static final MobEffect f_19606_ = reg("resistance");
    public static final MobEffect f_19610_ = reg("blindness");
    public static final MobEffect f_19619_ = reg("glowing");
    public static final MobEffect f_216964_ = reg("darkness");
    static {
        for (String s : new String[] {"haste", "mining_fatigue", "instant_health", "instant_damage", "jump_boost", "nausea",
                "regeneration", "fire_resistance", "water_breathing", "invisibility", "night_vision", "hunger", "weakness",
                "poison", "wither", "health_boost", "absorption", "saturation", "levitation", "luck", "unluck", "slow_falling"}) reg(s);
    }

    private static MobEffect reg(String path) {
        return BuiltInRegistries.f_256974_.register(new ResourceLocation("minecraft", path), new MobEffect());
    }
}
