// Stand-in for Minecraft: net.minecraft.world.level.ClipContext (only the members the mod calls).
package net.minecraft.world.level;

public class ClipContext {
}
