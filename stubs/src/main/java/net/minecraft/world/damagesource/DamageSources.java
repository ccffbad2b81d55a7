// Stand-in for Minecraft (factory of common damage sources): only the members the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource m_269425_() { return new DamageSource("generic", null, null); }
    public DamageSource m_269075_(Player attacker) { return new DamageSource("player", attacker, attacker); }
}
