// Stand-in for Forge: net.minecraftforge.fml.DistExecutor (only the members the mod calls).
package net.minecraftforge.fml;

public class DistExecutor {
}
