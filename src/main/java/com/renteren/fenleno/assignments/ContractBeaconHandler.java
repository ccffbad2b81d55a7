package com.renteren.fenleno.assignments;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side handler that spawns beacon particles at contract spawn locations
 * to guide players to their destination.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractBeaconHandler {

    private static int tickCounter = 0;
    private static final int PARTICLE_INTERVAL = 10; // spawn particles every 10 ticks (0.5 seconds)

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both the START and END phases. Counting only END advances the
        // counter once per server tick.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        // One counter is shared by all instances, so every beacon pulses on the same tick, once
        // every tenth tick.
        tickCounter++;
        if (tickCounter < PARTICLE_INTERVAL) return;
        tickCounter = 0;

        // Iterate through all active contract instances
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        
        for (ActiveContractInstance instance : activeManager.getAllInstances()) {
            spawnBeaconForInstance(server, instance);
        }
    }

    /**
     * Shows the beacon for an instance that is still pending, but only while a party
     * member in the same dimension is within 100 blocks of the destination.
     */
    private static void spawnBeaconForInstance(MinecraftServer server, ActiveContractInstance instance) {
        // Only show beacon for instances that haven't arrived yet or are still pending
        if (instance.hasPlayerArrived() || instance.areMobsSpawned()) return;

        // Find the level for this instance's dimension
        ServerLevel level = server.m_129880_(instance.getDimension());
        if (level == null) return;

        BlockPos spawnLocation = instance.getSpawnLocation();

        boolean anyPlayerNearby = false;
        for (UUID memberId : instance.getAllParticipantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            // Offline members and members in another dimension are skipped, since a distance to a
            // position in another dimension would be meaningless.
            if (player == null || !player.m_9236_().m_46472_().equals(instance.getDimension())) continue;

            double distanceSq = player.m_20183_().m_123331_(spawnLocation);
            // 10000 is 100 squared, so the beacon shows only while someone is strictly closer than
            // 100 blocks.
            if (distanceSq < 10000.0) {
                anyPlayerNearby = true;
                break;
            }
        }
        if (!anyPlayerNearby) return;

        // Spawn beacon particles at the destination
        spawnBeaconParticles(level, spawnLocation);
    }

    /**
     * Spawn a pillar of particles from the spawn point up to 20 blocks high.
     */
    private static void spawnBeaconParticles(ServerLevel level, BlockPos center) {
        // Spawn particles going up from the spawn point to 20 blocks above it
        for (int y = 0; y < 20; y++) {
            // Create a vertical pillar effect at the center
            double x = center.m_123341_() + 0.5;
            double posY = center.m_123342_() + y;
            double z = center.m_123343_() + 0.5;

            // Spawn multiple particles in a ring around the pillar
            int particleCount = 4; // number of particles around the pillar
            // Four points at 0, 90, 180 and 270 degrees, radius 0.5, around the block centre (the
            // +0.5 on x and z).
            for (int i = 0; i < particleCount; i++) {
                double angle = (i * Math.PI * 2) / particleCount;
                double radius = 0.5; // small radius to create a visible pillar
                double offsetX = Math.cos(angle) * radius;
                double offsetZ = Math.sin(angle) * radius;

                level.m_8767_(
                    ParticleTypes.f_123810_,
                    x + offsetX,
                    posY,
                    z + offsetZ,
                    1, // particle count
                    0.0, // xSpeed
                    0.1, // ySpeed (slight upward drift)
                    0.0, // zSpeed
                    0.01 // particle speed
                );
            }

            // Also spawn a centre particle on every other level for visibility
            if (y % 2 == 0) {
                // Rows y = 0, 2, …, 18 get a centre particle, 10 in all. With the 80 ring
                // particles and 12 ground points, each pulse sends 102 particles per beacon.
                level.m_8767_(
                    ParticleTypes.f_175827_,
                    x,
                    posY,
                    z,
                    1,
                    0.0,
                    0.1,
                    0.0,
                    0.01
                );
            }
        }

        // Add a ground ring to mark the exact spot
        int ringPoints = 12;
        for (int i = 0; i < ringPoints; i++) {
            // Twelve points 30 degrees apart at radius 1.5, placed 0.1 above the block's base.
            double angle = (i * Math.PI * 2) / ringPoints;
            double radius = 1.5; // larger radius for ground ring
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            level.m_8767_(
                ParticleTypes.f_175830_,
                center.m_123341_() + 0.5 + offsetX,
                center.m_123342_() + 0.1,
                center.m_123343_() + 0.5 + offsetZ,
                1,
                0.0,
                0.0,
                0.0,
                0.0
            );
        }
    }
}
