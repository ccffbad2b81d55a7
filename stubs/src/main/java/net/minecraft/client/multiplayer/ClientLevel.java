// Stand-in for Minecraft (the client's level): only the members the mod calls. A client-side Level; with the server given, its game time is the server's.
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private long dayTime;

    public ClientLevel(ResourceKey<Level> dimension, MinecraftServer server) { super(dimension, true, server); }

    /** setDayTime (the client's own sky time). */
    public void m_104746_(long time) { dayTime = time; }

    /** addParticle: no particle engine here. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}

    /** getDayTime. */
    public long m_46468_() { return dayTime; }
}
