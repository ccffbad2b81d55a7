// Stand-in for Forge: net.minecraftforge.network.NetworkRegistry (only the members the mod calls).
package net.minecraftforge.network;

public class NetworkRegistry {
}
