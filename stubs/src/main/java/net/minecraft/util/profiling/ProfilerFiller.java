// Stand-in for Minecraft (profiler): nothing is measured here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
