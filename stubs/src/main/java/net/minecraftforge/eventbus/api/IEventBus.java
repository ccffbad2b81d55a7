// Stand-in for Forge: net.minecraftforge.eventbus.api.IEventBus (only the members the mod calls).
package net.minecraftforge.eventbus.api;

public interface IEventBus {
}
