package com.renteren.fenleno.bounties.impl;

import com.renteren.fenleno.core.BountyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event subscriber that forwards player kills to {@link BountyManager}.
 *
 * - Subscribes to Forge's {@link LivingDeathEvent}.
 * - Identifies when a {@link ServerPlayer} was killed by another {@link ServerPlayer}
 *   (including attribution for projectiles and owned entities).
 * - Calls {@code BountyManager.get(level).onPlayerKill(...)}.
 *
 * Notes:
 * - No-op on the client. All processing occurs server-side.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BountyKillListener {

    private BountyKillListener() {}

    @SubscribeEvent
    public static void onPlayerKilled(LivingDeathEvent e) {
        // Only player victims are handled here. Deaths of all other entities go to
        // NpcBountyKillListener.
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;

        ServerPlayer killer = resolveKiller(e);
        if (killer == null) return;

        // The cast relies on the victim being a ServerPlayer, which was checked above.
        ServerLevel lvl = (ServerLevel) victim.m_9236_();
        // This is the same clock value that NpcBountyTicker passes to BountyManager.tick.
        long now = lvl.m_7654_().m_129921_();
        ResourceKey<Level> dim = lvl.m_46472_();
        BlockPos pos = victim.m_20183_();

        // A killer equal to the victim is not filtered out here.
        BountyManager.get(lvl).onPlayerKill(lvl, killer, victim, now, dim, pos);
    }

    /**
     * Credit goes to the first ServerPlayer found, in this order: the m_7639_ entity, the owner of
     * a Projectile from m_7640_, then the owner of an OwnableEntity attacker. Returns null when
     * none is a player.
     */
    private static ServerPlayer resolveKiller(LivingDeathEvent e) {
        DamageSource src = e.getSource();
        if (src == null) return null;

        // Direct attacker
        Entity attacker = src.m_7639_();
        if (attacker instanceof ServerPlayer sp) return sp;

        // Projectiles
        Entity direct = src.m_7640_();
        if (direct instanceof Projectile pr) {
            Entity owner = pr.m_19749_();
            if (owner instanceof ServerPlayer sp2) return sp2;
        }

        // Owned entities
        if (attacker instanceof OwnableEntity own) {
            Entity owner = own.m_269323_();
            if (owner instanceof ServerPlayer sp3) return sp3;
        }

        return null;
    }
}
