// Stand-in for Forge: net.minecraftforge.registries.DeferredRegister (only the members the mod calls).
package net.minecraftforge.registries;

public class DeferredRegister {
}
