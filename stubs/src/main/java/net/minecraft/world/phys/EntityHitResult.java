// Stand-in for Minecraft (entity hit of a ray): only the members the mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Type m_6662_() { return Type.ENTITY; }

    // getEntity
    public Entity m_82443_() { return entity; }
}
