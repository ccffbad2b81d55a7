// Stand-in for Minecraft (entities with an owner): only the members the mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    Entity m_269323_();
}
