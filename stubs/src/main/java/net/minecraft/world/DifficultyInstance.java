// Stand-in for Minecraft (local difficulty at a place): only the members the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    public DifficultyInstance(float effective) {}
}
