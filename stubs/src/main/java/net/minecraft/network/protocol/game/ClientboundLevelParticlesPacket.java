// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket (only the members the mod calls).
package net.minecraft.network.protocol.game;

public class ClientboundLevelParticlesPacket {
}
