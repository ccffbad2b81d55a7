// Stand-in for Forge: net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (only the members the mod calls).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
