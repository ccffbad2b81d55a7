// Stand-in for Minecraft: net.minecraft.world.InteractionResultHolder (only the members the mod calls).
package net.minecraft.world;

public class InteractionResultHolder {
}
