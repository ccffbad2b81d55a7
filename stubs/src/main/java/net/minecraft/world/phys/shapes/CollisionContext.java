// Stand-in for Minecraft: net.minecraft.world.phys.shapes.CollisionContext (only the members the mod calls).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
