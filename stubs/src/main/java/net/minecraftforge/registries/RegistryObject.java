// Stand-in for Forge: net.minecraftforge.registries.RegistryObject (only the members the mod calls).
package net.minecraftforge.registries;

public class RegistryObject {
}
