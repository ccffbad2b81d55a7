/*
 * Fails a player's active contract once every member of its party is down. On each server player
 * death it looks up the dead player's instance and treats the party as wiped when no member is
 * both found on the server and passing m_6084_. The failure steps then run in order: message every
 * member who can be found and clear their waypoints, despawn the instance's mobs in its dimension,
 * apply the contract's fail cooldown per trainer through ContractPlayerData, and finally remove
 * the instance from ActiveContractManager.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Check if all party members are defeated after a player death. */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractPartyDeathCheck {
    
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Only server-side players are handled here; deaths of mobs and any other entities return
        // at once.
        if (!(event.getEntity() instanceof ServerPlayer deadPlayer)) return;
        
        MinecraftServer server = deadPlayer.m_20194_();
        if (server == null) return;
        
        UUID playerId = deadPlayer.m_20148_();
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        ActiveContractInstance instance = activeManager.getInstanceForPlayer(playerId);
        // A player who is not in any active instance needs no check.
        if (instance == null) return;
        
        // Check if all party members are now dead
        boolean allDead = true;
        // Only party member IDs are scanned. A member the lookup returns null for counts the same
        // as a dead one, so a party whose other members are offline fails as soon as the last
        // member who can be found goes down.
        for (UUID memberId : instance.getPartyMemberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null && member.m_6084_()) {
                allDead = false;
                break;
            }
        }
        
        if (allDead) {
            failContractDueToPartyWipe(server, activeManager, instance);
        }
    }
    
    /**
     * The order matters: the instance is read for its party, dimension, contract and trainer IDs
     * before removeInstance drops it at the very end.
     */
    private static void failContractDueToPartyWipe(MinecraftServer server, 
                                                   ActiveContractManager activeManager,
                                                   ActiveContractInstance instance) {
        LogUtils.getLogger().info("Contract {} failed due to party wipe", instance.getContractId());
        
        // Notify party members
        Component message = Component.m_237113_("✗ Contract Failed: All party members defeated!")
            .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true));
        
        for (UUID memberId : instance.getPartyMemberIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            if (player != null) {
                player.m_213846_(message);
                ContractWaypointHandler.clearWaypoint(player);
            }
        }
        
        // Despawn mobs
        ServerLevel level = server.m_129880_(instance.getDimension());
        // If the dimension gives no level, the mobs are left in place and the rest of the failure
        // still runs.
        if (level != null) {
            instance.despawnAllMobs(level);
        }
        
        // Apply fail cooldown
        ContractDataManager dataManager = ContractDataManager.get(server);
        ContractDefinition contractDef = dataManager.getContract(instance.getContractId());
        // The cooldown is applied only when the definition is found and has one; for example, 30
        // seconds at tick 1000 gives each member an expiry tick of 1600.
        if (contractDef != null && contractDef.hasFailCooldown()) {
            ContractPlayerData playerData = ContractPlayerData.get(server);
            long currentTick = server.m_129783_().m_46467_();
            String trainerId = instance.getTrainerId();
            
            // Cooldowns are keyed by trainer, so an instance with no trainer ID applies none.
            if (trainerId != null) {
                for (UUID memberId : instance.getPartyMemberIds()) {
                    playerData.applyFailCooldown(memberId, trainerId, 
                        contractDef.getFailCooldownSeconds(), currentTick);
                }
            }
        }
        
        // Remove instance
        activeManager.removeInstance(instance.getContractInstanceId());
    }
}
