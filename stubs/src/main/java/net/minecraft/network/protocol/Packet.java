// Stand-in for Minecraft (network packet): packets here are plain data handed to the receiver in process.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
