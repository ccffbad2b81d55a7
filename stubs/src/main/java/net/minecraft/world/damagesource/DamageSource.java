// Stand-in for Minecraft (a source of damage: kind, causing entity, direct entity): only the members the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity direct, causing;

    public DamageSource(String msgId, Entity direct, Entity causing) { this.msgId = msgId; this.direct = direct; this.causing = causing; }

    /** getEntity: the entity responsible (a projectile's owner, the attacker). */
    public Entity m_7639_() { return causing; }
    /** getDirectEntity: the entity that hit (the projectile itself, or the attacker). */
    public Entity m_7640_() { return direct; }
}
