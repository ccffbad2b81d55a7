// Stand-in for Minecraft (relative teleport axes): only the members the mod calls.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
