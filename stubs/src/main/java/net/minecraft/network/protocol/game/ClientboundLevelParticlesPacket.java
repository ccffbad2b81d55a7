// Stand-in for Minecraft (particles packet): plain data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public class ClientboundLevelParticlesPacket implements Packet<Object> {
    public final ParticleOptions particle;
    public final double x, y, z;
    public final int count;

    public ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                           float dx, float dy, float dz, float speed, int count) {
        // The limiter flag, offsets and speed are dropped, though Minecraft's packet keeps them.
        this.particle = particle;
        this.x = x; this.y = y; this.z = z;
        this.count = count;
    }
}
