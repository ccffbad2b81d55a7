// Stand-in for Forge: net.minecraftforge.event.AddReloadListenerEvent (only the members the mod calls).
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
