// Stand-in for Minecraft: net.minecraft.core.Direction (only the members the mod calls).
package net.minecraft.core;

public enum Direction {
}
