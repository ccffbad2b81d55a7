// Stand-in for Minecraft (mob effect update packet): plain data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<Object> {
    public final int entityId;
    /**
     * Keeps the instance itself, while Minecraft copies its values when the packet is built.
     */
    public final MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) {
        this.entityId = entityId;
        this.effect = effect;
    }
}
