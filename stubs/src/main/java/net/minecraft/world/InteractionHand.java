// Stand-in for Minecraft: net.minecraft.world.InteractionHand (only the members the mod calls).
package net.minecraft.world;

public enum InteractionHand {
}
