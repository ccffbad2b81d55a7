// Stand-in for Forge: net.minecraftforge.event.BuildCreativeModeTabContentsEvent (only the members the mod calls).
package net.minecraftforge.event;

public class BuildCreativeModeTabContentsEvent {
}
