// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket (only the members the mod calls).
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket {
}
