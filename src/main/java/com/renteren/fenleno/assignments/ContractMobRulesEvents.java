package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Contract mob rules:
 * - Contract mobs do NOT drop items and give NO XP.
 * - Contract mobs never aggro each other or attack each other.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractMobRulesEvents {

    /**
     * Entity tag that marks a contract mob. The tag alone is not enough for the rules below: the
     * mob's UUID must also be listed by an active instance, or the mob was killed while listed
     * (KILLED_IN_CONTRACT_TAG, set by ContractLifecycleEvents when it unlists the dead mob).
     */
    private static final String CONTRACT_MOB_TAG = "cd_contract_mob";
    static final String KILLED_IN_CONTRACT_TAG = "cd_contract_killed";

    // ==========================================================
    // Helpers
    // ==========================================================

    private static ActiveContractInstance findInstanceForMob(MinecraftServer server, UUID mobId) {
        // Null input yields null, which every caller treats as "leave the event alone".
        if (server == null || mobId == null) return null;

        ActiveContractManager activeManager = ActiveContractManager.get(server);
        for (ActiveContractInstance instance : activeManager.getAllInstances()) {
            // Instances whose mobs are not spawned are skipped even if their id list still holds
            // this mob. The first matching instance wins.
            if (!instance.areMobsSpawned()) continue;
            if (!instance.getSpawnedMobIds().contains(mobId)) continue;
            return instance;
        }
        return null;
    }

    /**
     * Only Mob instances count. Any other living entity carrying the tag is never treated as a
     * contract mob.
     */
    private static boolean isContractMob(LivingEntity entity) {
        return entity instanceof Mob && entity.m_19880_().contains(CONTRACT_MOB_TAG);
    }

    // ==========================================================
    // 1) No drops
    // ==========================================================

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;

        // Only contract mobs
        if (!isContractMob(dead)) return;

        MinecraftServer server = dead.m_9236_().m_7654_();
        if (server == null) return;

        // Only if it still belongs to an active instance, or died while it did
        if (!dead.m_19880_().contains(KILLED_IN_CONTRACT_TAG) && findInstanceForMob(server, dead.m_20148_()) == null) return;

        // Remove the ItemEntity entities so they can't be collected
        for (ItemEntity drop : new ArrayList<>(event.getDrops())) {
            // The loop walks a copy, so the event's list can be cleared afterwards without
            // disturbing the iteration.
            if (drop != null) drop.m_146870_();
        }
        event.getDrops().clear();
    }

    // ==========================================================
    // 2) No XP
    // ==========================================================

    @SubscribeEvent
    public static void onXp(LivingExperienceDropEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;

        if (!isContractMob(dead)) return;

        MinecraftServer server = dead.m_9236_().m_7654_();
        if (server == null) return;

        if (!dead.m_19880_().contains(KILLED_IN_CONTRACT_TAG) && findInstanceForMob(server, dead.m_20148_()) == null) return;

        // XP is zeroed rather than the event cancelled. Tagged mobs no longer listed by an active
        // instance, and not killed while listed, keep their XP.
        event.setDroppedExperience(0);
    }

    // ==========================================================
    // 3) Never aggro / never attack each other
    // ==========================================================

    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        LivingEntity target = event.getNewTarget();
        if (attacker.m_9236_().m_5776_()) return;

        if (!isContractMob(attacker)) return;
        // A null new target fails this check, so clearing a target is never blocked.
        if (!(target instanceof LivingEntity)) return;
        if (!isContractMob(target)) return;

        MinecraftServer server = attacker.m_9236_().m_7654_();
        if (server == null) return;

        // The instance is found from the attacker only. A tagged mob from a different contract
        // stays a valid target.
        ActiveContractInstance instance = findInstanceForMob(server, attacker.m_20148_());
        if (instance == null) return;

        // If both mobs are part of the same contract, block targeting
        if (instance.getSpawnedMobIds().contains(target.m_20148_())) {
            // Besides the event's new target, the mob's own current target is reset with
            // m_6710_(null).
            event.setNewTarget(null);
            if (attacker instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Sources whose m_7639_() is not a LivingEntity, including null, are never blocked.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;

        LivingEntity target = event.getEntity();
        if (attacker.m_9236_().m_5776_()) return;

        if (!isContractMob(attacker)) return;
        if (!isContractMob(target)) return;

        MinecraftServer server = attacker.m_9236_().m_7654_();
        if (server == null) return;

        ActiveContractInstance instance = findInstanceForMob(server, attacker.m_20148_());
        if (instance == null) return;

        if (instance.getSpawnedMobIds().contains(target.m_20148_())) {
            // Only damage between mobs of the same instance is cancelled. Mobs from different
            // contracts can still hurt each other.
            event.setCanceled(true);
            if (attacker instanceof Mob mob) {
                mob.m_6710_(null);
            }
        }
    }
}
