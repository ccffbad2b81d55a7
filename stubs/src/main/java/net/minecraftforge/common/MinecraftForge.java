// Stand-in for Forge: net.minecraftforge.common.MinecraftForge (only the members the mod calls).
package net.minecraftforge.common;

public class MinecraftForge {
}
