package com.renteren.fenleno.bounties.impl;

import com.renteren.fenleno.core.BountyManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge event subscriber that forwards NPC deaths to {@link BountyManager} so that
 * NPC-targeted bounties can be matched.
 *
 * - Listens for {@link LivingDeathEvent}.
 * - Acts only for server-side levels and **non-player** entities.
 * - Attributes credit to a {@link ServerPlayer} when possible (direct kill, projectile owner, or owned entity).
 * - Passes the victim's UUID and the resolved attacker to {@link BountyManager#onNpcKilled(ServerLevel, java.util.UUID, ServerPlayer)}.
 *
 * Notes:
 * - No-op on the client. All processing is confined to the server.
 * - Ignores player deaths.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NpcBountyKillListener {
    private NpcBountyKillListener() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent e) {
        // The level is checked first, so deaths on the client side do nothing.
        if (!(e.getEntity().m_9236_() instanceof ServerLevel lvl)) return;

        // Forward NPC deaths to BountyManager
        if (e.getEntity() instanceof ServerPlayer) return; // only for non-players

        // Player deaths returned above belong to BountyKillListener. Every other living entity
        // reaches this point, not only NPCs.
        ServerPlayer killer = resolveKiller(e);
        if (killer == null) return;

        // Only the victim's UUID is passed, so BountyManager matches NPC bounties by id alone.
        BountyManager.get(lvl).onNpcKilled(lvl, e.getEntity().m_20148_(), killer);
    }

    /**
     * This uses the same attribution order as BountyKillListener.resolveKiller. Keep the two in
     * step so that player and NPC kills credit the same player.
     */
    private static ServerPlayer resolveKiller(LivingDeathEvent e) {
        DamageSource src = e.getSource();
        if (src == null) return null;

        Entity attacker = src.m_7639_();
        if (attacker instanceof ServerPlayer sp) return sp;

        Entity direct = src.m_7640_();
        if (direct instanceof Projectile pr) {
            Entity owner = pr.m_19749_();
            if (owner instanceof ServerPlayer sp2) return sp2;
        }

        if (attacker instanceof OwnableEntity own) {
            Entity owner = own.m_269323_();
            if (owner instanceof ServerPlayer sp3) return sp3;
        }
        return null;
    }
}
