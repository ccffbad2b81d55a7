// Stand-in for Forge: net.minecraftforge.client.event.ClientPlayerNetworkEvent (only the members the mod calls).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
}
