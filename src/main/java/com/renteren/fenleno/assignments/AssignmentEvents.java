/*
 * Routes entity deaths and server ticks to AssignmentManager and AssignmentContractManager. A
 * dying Mob is reported to both managers, and the contract manager also gets the killer taken from
 * the damage source. A dying ServerPlayer is reported to both managers as a player death. At the
 * end of each server tick, AssignmentManager processes its pending completions.
 */
package com.renteren.fenleno.assignments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hooks global game events into the AssignmentManager and AssignmentContractManager.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AssignmentEvents {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.m_9236_();

        // Returns early when f_46443_ is set; the cast to ServerLevel below runs only after this
        // check.
        if (level.f_46443_) return;

        // Mob died: forward to AssignmentManager and AssignmentContractManager
        if (entity instanceof Mob mob) {
            ServerLevel serverLevel = (ServerLevel) level;
            AssignmentManager.get(serverLevel.m_7654_()).onMobKilled(mob);
            
            // Also notify Contract Manager
            Entity killer = event.getSource().m_7639_(); // attacker
            // The killer from the damage source is passed on as it is, with no check on its type.
            AssignmentContractManager.get(serverLevel.m_7654_()).onMobKilled(mob, killer);
        }

        // Player died: notify both managers
        if (entity instanceof ServerPlayer player) {
            // A ServerPlayer is not a Mob, so a single death takes at most one of the two
            // branches.
            AssignmentManager.get(player.m_20194_()).onPlayerDied(player);
            AssignmentContractManager.get(player.m_20194_()).onPlayerDied(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so pending completions are processed once per tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        AssignmentManager.get(event.getServer()).tickPendingCompletions(event.getServer());
    }
}
