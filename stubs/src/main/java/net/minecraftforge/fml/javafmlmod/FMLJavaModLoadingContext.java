// Stand-in for Forge: net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (only the members the mod calls).
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
