// Stand-in for Forge: net.minecraftforge.event.entity.EntityMobGriefingEvent (only the members the mod calls).
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent {
}
