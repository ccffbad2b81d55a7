// Stand-in for Forge: net.minecraftforge.eventbus.api.SubscribeEvent (only the members the mod calls).
package net.minecraftforge.eventbus.api;

public @interface SubscribeEvent {
}
