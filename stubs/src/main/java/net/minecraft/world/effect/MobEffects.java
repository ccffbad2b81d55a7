// Stand-in for Minecraft: net.minecraft.world.effect.MobEffects (only the members the mod calls).
package net.minecraft.world.effect;

public class MobEffects {
}
