// Stand-in for Forge: net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (only the members the mod calls).
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
