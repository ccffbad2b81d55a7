// Stand-in for Forge: net.minecraftforge.network.NetworkDirection (only the members the mod calls).
package net.minecraftforge.network;

public enum NetworkDirection {
}
