// Stand-in for Forge: asks whether an entity may grief; DEFAULT keeps the game rule, ALLOW/DENY override it.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) { super(entity); }
}
