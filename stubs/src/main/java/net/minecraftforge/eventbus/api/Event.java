// Stand-in for Forge: net.minecraftforge.eventbus.api.Event (only the members the mod calls).
package net.minecraftforge.eventbus.api;

public class Event {
}
