package com.renteren.fenleno.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * Wrapper para teletransporte que preserva las pociones (mobEffects) que el jugador
 * tenía antes de llamar a {@link ServerPlayer#m_8999_}.
 */
public final class EffectSafeTeleport {

    private EffectSafeTeleport() {
    }

    /**
     * Teletransporta al jugador conservando sus efectos activos.
     * Los efectos se restauran justo después del teletransporte y otra vez en el tick siguiente.
     */
    public static void teleport(ServerPlayer player, ServerLevel destination,
                                double x, double y, double z, float yaw, float pitch) {
        // Copies are taken before m_8999_ runs, so the snapshot keeps the values from before the
        // call whatever happens to the player's own instances.
        List<MobEffectInstance> snapshot = new ArrayList<>();
        for (MobEffectInstance eff : player.m_21220_()) {
            snapshot.add(new MobEffectInstance(eff));
        }

        player.m_8999_(destination, x, y, z, yaw, pitch);

        // Restaurar inmediatamente por si vanilla limpió las pociones al cambiar de level.
        restore(player, snapshot);

        // Repetir la restauración en el tick siguiente, si el jugador sigue presente.
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            // Scheduled for the current tick plus one. The same snapshot list is reused later,
            // which is why restore adds copies.
            server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
                if (!player.m_213877_()) {
                    restore(player, snapshot);
                }
            }));
        }
    }

    private static void restore(ServerPlayer player, List<MobEffectInstance> snapshot) {
        for (MobEffectInstance eff : snapshot) {
            MobEffectInstance current = player.m_21124_(eff.m_19544_());
            // An effect is re-added only when it is missing or its current m_19564_ is lower.
            // Equal or higher values stay, so a repeated restore changes nothing.
            if (current == null || current.m_19564_() < eff.m_19564_()) {
                // Pasa una copia para que el player no comparta la misma instancia con el snapshot.
                player.m_7292_(new MobEffectInstance(eff));
            }
        }
        // Sync al cliente de cada efecto activo.
        for (MobEffectInstance eff : player.m_21220_()) {
            // One packet per active effect, including effects the restore left untouched.
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(player.m_19879_(), eff));
        }
    }
}
