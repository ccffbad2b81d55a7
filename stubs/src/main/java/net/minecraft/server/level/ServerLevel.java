// Stand-in for Minecraft (a server level): only the members the mod calls. Holds its own saved data
// storage; its tick posts LevelTickEvent START/END around ticking its (non-player) entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerLevel extends Level {
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false, server); }

    @Override
    public MinecraftServer m_7654_() { return server; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    public RegistryAccess m_9598_() { return server.m_206579_(); }

    public Scoreboard m_6188_() { return server.m_129896_(); }

    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(2.0f); }

    public BlockPos m_220360_() { return new BlockPos(0, GROUND_Y, 0); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : live()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> m_8583_() { return live(); }

    public boolean m_8860_(Entity e) { return m_7967_(e); }

    public void m_6325_(int chunkX, int chunkZ) {}

    public void m_46745_(BlockPos pos) {}

    /** Where sendParticles was asked to show particles (x, y, z), newest last; no client draws them here. */
    public final List<double[]> particlesSent = new ArrayList<>();

    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy,
                                                   double dz, double speed) {
        particlesSent.add(new double[] {x, y, z});
        if (particlesSent.size() > 4096) particlesSent.remove(0);
        return 0;
    }

    /** One level tick: LevelTickEvent START, each non-player entity's tick, LevelTickEvent END. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        for (Entity e : live()) if (!(e instanceof Player) && !e.m_213877_() && e.m_9236_() == this) e.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }
}
