// Stand-in for Minecraft: net.minecraft.world.entity.RelativeMovement (only the members the mod calls).
package net.minecraft.world.entity;

public enum RelativeMovement {
}
