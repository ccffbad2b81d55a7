// Stand-in for Minecraft: net.minecraft.world.InteractionResult (only the members the mod calls).
package net.minecraft.world;

public enum InteractionResult {
}
