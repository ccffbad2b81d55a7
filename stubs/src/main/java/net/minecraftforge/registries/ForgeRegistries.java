// Stand-in for Forge: net.minecraftforge.registries.ForgeRegistries (only the members the mod calls).
package net.minecraftforge.registries;

public class ForgeRegistries {
}
