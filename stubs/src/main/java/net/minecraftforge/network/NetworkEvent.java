// Stand-in for Forge: net.minecraftforge.network.NetworkEvent (only the members the mod calls).
package net.minecraftforge.network;

public class NetworkEvent {
}
