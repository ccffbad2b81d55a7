// Stand-in for Minecraft (data shared by a spawn group): only the members the mod calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
