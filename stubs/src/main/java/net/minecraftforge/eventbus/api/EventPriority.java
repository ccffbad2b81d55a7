// Stand-in for Forge: net.minecraftforge.eventbus.api.EventPriority (only the members the mod calls).
package net.minecraftforge.eventbus.api;

public enum EventPriority {
}
