// Stand-in for Forge: net.minecraftforge.event.TickEvent (only the members the mod calls).
package net.minecraftforge.event;

public class TickEvent {
}
