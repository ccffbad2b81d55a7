// Stand-in for Minecraft: net.minecraft.util.profiling.ProfilerFiller (only the members the mod calls).
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
