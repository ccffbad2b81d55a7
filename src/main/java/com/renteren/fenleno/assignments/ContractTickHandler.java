/*
 * Runs the server-side lifecycle of active contract instances once every 20 server ticks. Each
 * cycle checks an instance for a missing dimension, an expired timer, participants arriving near
 * the spawn location, and whether all its spawned mobs are dead. Arrival spawns mobs from the
 * assignment definition's mob list. Each mob is placed on the ground around the spawn location,
 * joined to a per-instance scoreboard team and given its configured attributes and effects. An
 * instance ends through completeContractInternal or failContractInternal, which share the notify,
 * waypoint-clear, mob-despawn and team-removal steps before giving rewards or fail cooldowns and
 * removing the instance from ActiveContractManager.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Server-side tick handler for contracts.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractTickHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Counts END-phase server ticks since the last processing cycle. It is static and shared by
     * all instances, and it starts from zero again after a restart.
     */
    private static int tickCounter = 0;

    /**
     * Marker string given to every spawned Mob; nothing in this class reads it back.
     */
    private static final String CONTRACT_MOB_TAG = "cd_contract_mob";

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is counted, so each server tick advances tickCounter once, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Run every second
        tickCounter++;
        // The counter reaches 20 on the 20th counted tick and is then reset, so instances are
        // processed on ticks 20, 40, 60 and so on.
        if (tickCounter < 20) return;
        tickCounter = 0;

        ActiveContractManager activeManager = ActiveContractManager.get(server);
        // The loop iterates a copy because completing or failing an instance removes it from the
        // manager while the loop is running.
        Collection<ActiveContractInstance> instances = new ArrayList<>(activeManager.getAllInstances());

        for (ActiveContractInstance instance : instances) {
            tickContractInstance(server, activeManager, instance);
        }
    }

    private static void tickContractInstance(MinecraftServer server, ActiveContractManager activeManager, ActiveContractInstance instance) {
        // One tick value, read once, is used for both the timer check and the HUD, so the two
        // agree within this cycle.
        long currentTick = server.m_129783_().m_46467_();

        // Get the level where the contract is happening
        ServerLevel level = server.m_129880_(instance.getDimension());
        // A dimension that no longer resolves fails the instance at once, which also removes it,
        // so later cycles never see it.
        if (level == null) {
            LOGGER.warn("Contract instance in unknown dimension: {}", instance.getDimension());
            failContractInternal(server, activeManager, instance, "Dimension not found");
            return;
        }

        // If mobs exist, ensure they are on the contract team
        if (instance.areMobsSpawned()) {
            // Re-adds every loaded contract mob to the instance's team each cycle, and creates the
            // team again if it is absent.
            ensureContractTeamMembership(level, instance);
        }

        // Check timer
        if (instance.isTimerExpired(currentTick)) {
            // The timer is tested before the kill check. If the limit passes in the same cycle
            // that the last mob dies, the contract fails rather than completes.
            failContractInternal(server, activeManager, instance, "Time limit exceeded!");
            return;
        }

        // Gather currently online participants
        List<ServerPlayer> onlineParticipants = new ArrayList<>();
        // Offline participants are left out. The list is rebuilt every cycle and used by both the
        // arrival check and the HUD.
        for (UUID id : instance.getAllParticipantIds()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) onlineParticipants.add(p);
        }

        // If mobs haven't spawned yet, check proximity
        if (!instance.areMobsSpawned() && !instance.hasPlayerArrived()) {
            // A true result means the instance was already failed and removed, so nothing more may
            // run on it. False means either nobody is near yet or the mobs have spawned, and in
            // that case the death check below runs in this same cycle.
            if (checkProximityAndSpawn(server, activeManager, level, instance, onlineParticipants)) {
                return;
            }
        }

        // If mobs are spawned, check if all dead
        if (instance.areMobsSpawned()) {
            // The level is queried at the spawn location first; any exception from that is dropped
            // so the death check still runs.
            try { level.m_46745_(instance.getSpawnLocation()); } catch (Exception ignored) {}
            // Completion depends only on the instance's own mob list, so participants do not need
            // to be online for it.
            if (instance.areAllMobsDead(level)) {
                completeContractInternal(server, activeManager, instance);
                return;
            }
        }

        // Notify progress (HUD update)
        sendHudUpdate(server, instance, onlineParticipants, currentTick);
    }

    private static boolean checkProximityAndSpawn(MinecraftServer server, ActiveContractManager activeManager, ServerLevel level,
                                                  ActiveContractInstance instance, List<ServerPlayer> onlineParticipants) {
        // With nobody online the instance just waits, because arrival can only be detected from
        // online players.
        if (onlineParticipants.isEmpty()) return false;

        boolean anyInRange = false;
        for (ServerPlayer player : onlineParticipants) {
            BlockPos playerPos = player.m_20183_();
            // One participant in range is enough for the whole group to count as arrived.
            if (instance.isPlayerInRange(playerPos)) {
                anyInRange = true;
                break;
            }
        }

        if (!anyInRange) return false;

        // Arrival is stored before spawning. If spawning then fails the contract, the flag is
        // already set, and the caller's outer check will not try again.
        instance.setPlayerHasArrived(true);
        activeManager.m_77762_();

        for (ServerPlayer p : onlineParticipants) {
            p.m_213846_(Component.m_237113_("Arrived at " + instance.getDistrictDisplay() + "!").m_130938_(s -> s.m_178520_(0x55FFFF).m_131136_(true)));
            p.m_213846_(Component.m_237113_("Enemies spawning...").m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }

        // The spawn result becomes this method's result: true only when spawning failed the
        // contract.
        return spawnContractMobs(server, activeManager, level, instance);
    }

    private static boolean spawnContractMobs(MinecraftServer server, ActiveContractManager activeManager, ServerLevel level, ActiveContractInstance instance) {
        ContractDataManager dataManager = ContractDataManager.get(server);
        ContractDefinition contractDef = dataManager.getContract(instance.getContractId());

        // Each missing piece of configuration fails the contract and returns true, so the tick
        // handler stops working on the removed instance.
        if (contractDef == null) {
            LOGGER.error("Contract definition not found: {}", instance.getContractId());
            failContractInternal(server, activeManager, instance, "Contract definition missing");
            return true;
        }

        AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, contractDef.getAssignmentId());
        if (assignmentDef == null) {
            LOGGER.error("Assignment definition not found: {}", contractDef.getAssignmentId());
            failContractInternal(server, activeManager, instance, "Assignment definition missing");
            return true;
        }

        List<AssignmentDefinition.MobConfig> mobs = assignmentDef.getMobs();
        LOGGER.info("[Contracts] Spawning mobs for assignment {} mobs={}", assignmentDef.getId(), mobs == null ? 0 : mobs.size());
        // An absent or empty mob list fails the contract before any team or entity is created.
        if (mobs == null || mobs.isEmpty()) {
            LOGGER.warn("No mobs configured for assignment: {}", contractDef.getAssignmentId());
            failContractInternal(server, activeManager, instance, "No enemies configured");
            return true;
        }

        BlockPos spawnCenter = instance.getSpawnLocation();
        RandomSource random = level.m_213780_();
        // The team is looked up or created once here and shared by every mob in this spawn.
        PlayerTeam team = ensureContractTeam(level, instance);

        for (AssignmentDefinition.MobConfig mobConfig : mobs) {
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(mobConfig.getEntityType());
            // An unknown entity id skips only that config entry; the remaining entries still
            // spawn.
            if (entityType == null) {
                LOGGER.warn("Unknown entity type: {}", mobConfig.getEntityType());
                continue;
            }

            int count = mobConfig.getCount();
            int spawnRadius = mobConfig.getSpawnRadius();

            for (int i = 0; i < count; i++) {
                // Each offset is (r - 0.5) * 2 * radius with r in [0, 1), which gives a value in
                // [-radius, radius). For radius 5, r = 0.9 gives 4.0 and r = 0.1 gives -4.0.
                double offsetX = (random.m_188500_() - 0.5) * 2 * spawnRadius;
                double offsetZ = (random.m_188500_() - 0.5) * 2 * spawnRadius;

                // The int cast truncates toward zero, so offsets of 0.7 and -0.7 both become 0; a
                // radius of 0 always yields the centre column.
                BlockPos spawnPos = spawnCenter.m_7918_((int) offsetX, 0, (int) offsetZ);

                // The Y of the spawn centre is discarded. Each mob stands on the height that the
                // MOTION_BLOCKING_NO_LEAVES heightmap gives for its own column, so leaves do not
                // count as ground.
                int groundY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    spawnPos.m_123341_(), spawnPos.m_123343_());
                spawnPos = new BlockPos(spawnPos.m_123341_(), groundY, spawnPos.m_123343_());

                Entity entity = entityType.m_20615_(level);
                if (entity == null) {
                    LOGGER.warn("Failed to create entity: {}", mobConfig.getEntityType());
                    continue;
                }

                // Adding 0.5 centres the mob on the block; yaw is random in [0, 360) and pitch is
                // level.
                entity.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                    random.m_188501_() * 360.0F, 0.0F);

                if (entity instanceof Mob mob) {
                    mob.m_21530_();
                    mob.m_21553_(false);
                    mob.m_20049_(CONTRACT_MOB_TAG);

                    // Add mob to contract team so friendly fire prevention applies to these mobs only
                    try {
                        // Team assignment and leashing are each wrapped in their own try block, so
                        // a failure in either still lets the mob spawn.
                        level.m_6188_().m_6546_(mob.m_6302_(), team);
                    } catch (Exception ignored) {}
                    // Leash radius is spawnRadius + 12 with a floor of 16: radius 2 gives 16,
                    // radius 10 gives 22.
                    int leashRadius = Math.max(16, spawnRadius + 12);
                    try { mob.m_21446_(spawnCenter, leashRadius); } catch (Exception ignored) {}

                    // Each configured attribute id that resolves and exists on this mob has its
                    // base value replaced; unknown ids are skipped without a log.
                    if (mobConfig.getAttributes() != null) {
                        mobConfig.getAttributes().forEach((attrId, value) -> {
                            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
                            if (attr != null) {
                                AttributeInstance attributeInstance = mob.m_21051_(attr);
                                if (attributeInstance != null) attributeInstance.m_22100_(value);
                            }
                        });
                        // After the attributes are applied, current health is set to the max
                        // health value, so a raised maximum starts full. This step runs only when
                        // an attribute map exists.
                        AttributeInstance maxHealthAttr = mob.m_21051_(Attributes.f_22276_);
                        if (maxHealthAttr != null) {
                            mob.m_21153_((float) maxHealthAttr.m_22115_());
                        }
                    }

                    // Apply custom status effects defined in contract config
                    applyEffectsFromConfig(mob, mobConfig);
                }

                // The entity is added to the level only after it is fully configured. Its UUID is
                // recorded whether or not it is a Mob, so it counts toward the death check.
                level.m_7967_(entity);
                instance.addSpawnedMob(entity.m_20148_());
            }
        }

        // This flag is set even when every config entry was skipped, in which case the instance
        // has no recorded mobs.
        instance.setMobsSpawned(true);
        activeManager.m_77762_();

        LOGGER.info("Spawned mobs for contract: {}", instance.getContractId());
        // False tells the caller that the contract is still active.
        return false;
    }

    private static void applyEffectsFromConfig(Mob mob, AssignmentDefinition.MobConfig cfg) {
        Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = cfg.getEffects();
        // A null or empty effect map leaves the mob unchanged.
        if (effects == null || effects.isEmpty()) return;

        for (Map.Entry<ResourceLocation, AssignmentDefinition.EffectConfig> entry : effects.entrySet()) {
            ResourceLocation effectId = entry.getKey();
            AssignmentDefinition.EffectConfig effectCfg = entry.getValue();

            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            // An unknown effect id is logged and skipped; the other effects still apply.
            if (effect == null) {
                LOGGER.warn("Unknown effect {} on mob {} in contract", effectId, mob);
                continue;
            }

            int durationTicks = effectCfg.getDurationTicks();
            int amplifier = effectCfg.getAmplifier();

            // Duration and amplifier come straight from the config, with no clamping.
            MobEffectInstance effectInstance = new MobEffectInstance(
                effect,
                durationTicks,
                amplifier,
                false, // ambient
                true,  // visible particles
                true   // show icon
            );

            // Public method to add/override effect
            mob.m_7292_(effectInstance);

            LOGGER.debug("Applied effect {} (amp={}, dur={}) to contract mob {}",
                effectId, amplifier, durationTicks, mob);
        }
    }
    
    /**
     * Public API to complete a contract.
     */
    public static void completeContract(MinecraftServer server, ActiveContractInstance instance) {
        // Null arguments are ignored. Both public entry points look up the manager and reuse the
        // same internal paths as the tick handler.
        if (server == null || instance == null) return;
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        completeContractInternal(server, activeManager, instance);
    }
    
    /**
     * Public API to fail a contract.
     */
    public static void failContract(MinecraftServer server, ActiveContractInstance instance, String reason) {
        if (server == null || instance == null) return;
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        failContractInternal(server, activeManager, instance, reason);
    }

    private static void completeContractInternal(MinecraftServer server, ActiveContractManager activeManager, ActiveContractInstance instance) {
        // Check if already completed (avoid double completion)
        if (activeManager.getInstance(instance.getContractInstanceId()) == null) return;

        // Reached only while the instance is still registered. A repeated call after removal
        // returns on the line above, with no second message, reward or cooldown.
        LOGGER.info("Contract completed: {}", instance.getContractId());

        notifyParticipants(server, instance, Component.m_237113_("Contract Completed!").m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)));

        // Clear minimap waypoints
        for (UUID memberId : instance.getAllParticipantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            if (player != null) ContractWaypointHandler.clearWaypoint(player);
        }

        // Cleanup mobs
        ServerLevel level = server.m_129880_(instance.getDimension());
        if (level != null) {
            // Mobs and the team are cleaned up only if the dimension still resolves.
            instance.despawnAllMobs(level);
            cleanupContractTeam(level, instance);
        }

        // Rewards
        ContractDataManager dataManager = ContractDataManager.get(server);
        ContractDefinition contractDef = dataManager.getContract(instance.getContractId());

        if (contractDef != null) {
            AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, contractDef.getAssignmentId());
            if (assignmentDef != null) {
                long currentTick = server.m_129783_().m_46467_();
                AssignmentProgressData progressData = AssignmentProgressData.get(server);

                for (UUID memberId : instance.getAllParticipantIds()) {
                    ServerPlayer player = server.m_6846_().m_11259_(memberId);
                    // Offline participants get no reward and no completion record for this run.
                    if (player == null) continue;

                    // firstTime is read before markCompleted records this run. Reversing the two
                    // would make every completion look like a repeat.
                    AssignmentProgressData.ProgressEntry progressEntry = progressData.get(memberId, assignmentDef.getId());
                    boolean firstTime = progressEntry == null || !progressEntry.completedOnce;

                    int cooldownSeconds = assignmentDef.getCooldownSeconds();
                    progressData.markCompleted(memberId, assignmentDef.getId(), cooldownSeconds, currentTick);

                    ServerLevel storageLevel = server.m_129783_();
                    AssignmentRewardOverridesData rewardData = AssignmentRewardOverridesData.get(storageLevel);

                    giveContractRewards(player, assignmentDef, rewardData, firstTime);
                }
            }
        }

        // Notify contract manager
        ContractManager.get(server).onOverworldContractFinished(server, instance, true);

        // Removal comes last, after ContractManager has been told, so the registration check at
        // the top guards the whole sequence.
        activeManager.removeInstance(instance.getContractInstanceId());
        activeManager.m_77762_();
    }

    private static void failContractInternal(MinecraftServer server, ActiveContractManager activeManager, ActiveContractInstance instance, String reason) {
        if (activeManager.getInstance(instance.getContractInstanceId()) == null) return;

        // A null or blank reason becomes the generic text; for example, a reason of two spaces is
        // shown as Contract failed.
        String safeReason = (reason == null || reason.isBlank()) ? "Contract failed" : reason;
        LOGGER.info("Contract failed: {} - {}", instance.getContractId(), safeReason);

        notifyParticipants(server, instance, Component.m_237113_("Contract Failed: " + safeReason).m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));

        // Clear minimap waypoints
        for (UUID memberId : instance.getAllParticipantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            if (player != null) ContractWaypointHandler.clearWaypoint(player);
        }

        // Cleanup mobs
        ServerLevel level = server.m_129880_(instance.getDimension());
        if (level != null) {
            instance.despawnAllMobs(level);
            cleanupContractTeam(level, instance);
        }

        // Apply fail cooldown (per participant)
        ContractDataManager dataManager = ContractDataManager.get(server);
        ContractDefinition contractDef = dataManager.getContract(instance.getContractId());
        // Cooldowns go to every participant, online or not, but only when the definition has a
        // fail cooldown and the instance has a trainer id.
        if (contractDef != null && contractDef.hasFailCooldown()) {
            ContractPlayerData playerData = ContractPlayerData.get(server);
            long currentTick = server.m_129783_().m_46467_();

            String trainerId = instance.getTrainerId();
            if (trainerId != null) {
                for (UUID memberId : instance.getAllParticipantIds()) {
                    playerData.applyFailCooldown(memberId, trainerId, contractDef.getFailCooldownSeconds(), currentTick);
                }
            }
        }

        // Notify contract manager
        ContractManager.get(server).onOverworldContractFinished(server, instance, false);

        activeManager.removeInstance(instance.getContractInstanceId());
        activeManager.m_77762_();
    }

    private static void notifyParticipants(MinecraftServer server, ActiveContractInstance instance, Component message) {
        for (UUID memberId : instance.getAllParticipantIds()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberId);
            if (player != null) player.m_213846_(message);
        }
    }

    private static void giveContractRewards(ServerPlayer player, AssignmentDefinition assignmentDef,
                                            AssignmentRewardOverridesData rewardData, boolean firstTime) {

        // The one-time quest reward is given only on a player's first completion. A non-empty
        // override stack takes the place of the definition's quest reward.
        if (firstTime) {
            ItemStack questOverride = rewardData.getQuestReward(assignmentDef.getId());
            if (!questOverride.m_41619_()) {
                giveStackReward(player, questOverride);
            } else {
                AssignmentDefinition.Reward questReward = assignmentDef.getQuestReward();
                if (questReward != null) giveReward(player, questReward);
            }
        }

        // The repeat reward follows the same override rule and is given on every completion,
        // including the first.
        ItemStack repeatOverride = rewardData.getRepeatReward(assignmentDef.getId());
        if (!repeatOverride.m_41619_()) {
            giveStackReward(player, repeatOverride);
        } else {
            AssignmentDefinition.Reward repeatReward = assignmentDef.getRepeatReward();
            if (repeatReward != null) giveReward(player, repeatReward);
        }

        List<AssignmentRewardOverridesData.RandomReward> randomRewards = rewardData.getRandomRewards(assignmentDef.getId());
        if (randomRewards != null && !randomRewards.isEmpty()) {
            for (AssignmentRewardOverridesData.RandomReward rr : randomRewards) {
                if (rr.stack.m_41619_() || rr.chance <= 0.0) continue;
                // Each random reward rolls independently: a draw in [0, 1) at or below chance
                // wins. So chance 0.25 pays about a quarter of the time, 1.0 or more always pays,
                // and zero or less is skipped above.
                if (player.m_217043_().m_188500_() <= rr.chance) giveStackReward(player, rr.stack);
            }
        }
    }

    private static void giveStackReward(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return;
        // The stored stack is copied, so the override data is not itself placed in the inventory;
        // whatever the inventory does not take is dropped at the player.
        ItemStack copy = stack.m_41777_();
        boolean added = player.m_150109_().m_36054_(copy);
        if (!added) player.m_36176_(copy, false);
    }

    private static void giveReward(ServerPlayer player, AssignmentDefinition.Reward reward) {
        if (reward == null) return;

        ResourceLocation itemId = reward.getItem();
        // Counts below 1 are raised to 1, so 0 or -3 both give a single item.
        int count = Math.max(1, reward.getCount());

        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // An unknown item id gives nothing for this reward and is only logged.
        if (item == null) {
            LOGGER.warn("Unknown reward item {} in assignment", itemId);
            return;
        }

        ItemStack stack = new ItemStack(item, count);
        boolean added = player.m_150109_().m_36054_(stack);
        if (!added) player.m_36176_(stack, false);
    }

    private static void sendHudUpdate(MinecraftServer server, ActiveContractInstance instance, List<ServerPlayer> onlineParticipants, long currentTick) {
        if (onlineParticipants.isEmpty()) return;

        // With a time limit, negative remaining seconds are clamped to 0; without a limit the
        // value stays -1 and is never shown.
        int remainingSeconds = instance.hasTimeLimit() ? instance.getRemainingSeconds(currentTick) : -1;
        if (remainingSeconds < 0 && instance.hasTimeLimit()) remainingSeconds = 0;

        int color;
        // Colour is cyan with no limit, red at 10 s or less, orange at 60 s or less and grey above
        // that; for example, 75 s is grey, 45 s orange and 8 s red.
        if (!instance.hasTimeLimit()) color = 0x55FFFF;
        else if (remainingSeconds <= 10) color = 0xFF5555;
        else if (remainingSeconds <= 60) color = 0xFFAA00;
        else color = 0xAAAAAA;

        String district = safeShort(instance.getDistrictDisplay(), 22);
        BlockPos target = instance.getSpawnLocation();

        for (ServerPlayer player : onlineParticipants) {
            int meters = horizontalDistanceMeters(player, target);
            String timePart = instance.hasTimeLimit() ? formatMMSS(remainingSeconds) : "--:--";
            // Before arrival the middle part is the rounded horizontal distance. After arrival it
            // is Arrived! until mobs spawn and Fight! after that, giving a line such as Contract
            // 01:15 | 120m | followed by the district.
            String midPart = instance.hasPlayerArrived() ? (instance.areMobsSpawned() ? "Fight!" : "Arrived!") : (meters + "m");

            String msg = "Contract " + timePart + " | " + midPart + " | " + district;

            player.m_5661_(
                Component.m_237113_(msg).m_130938_(s -> s.m_178520_(color).m_131136_(true)),
                true
            );
        }
    }

    /**
     * Distance ignores height and is measured to the block centre. A player at X 10.5, Z 0.5 and a
     * target block at 0, 0 give dx 10 and dz 0, so the result is 10.
     */
    private static int horizontalDistanceMeters(ServerPlayer player, BlockPos target) {
        double tx = target.m_123341_() + 0.5;
        double tz = target.m_123343_() + 0.5;
        double dx = player.m_20185_() - tx;
        double dz = player.m_20189_() - tz;
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    /**
     * Negative input is treated as zero. 75 gives 01:15, and 6000 gives 100:00 because minutes are
     * not capped.
     */
    private static String formatMMSS(int totalSeconds) {
        int minutes = Math.max(0, totalSeconds) / 60;
        int seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Trimmed text longer than max keeps max - 1 characters plus an ellipsis, so a 30-character
     * name with max 22 becomes 21 characters and the ellipsis. Null or blank input gives Unknown.
     */
    private static String safeShort(String s, int max) {
        if (s == null || s.isBlank()) return "Unknown";
        s = s.trim();
        if (s.length() <= max) return s;
        return s.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * The 36-character UUID string loses its four hyphens, leaving 32 hex digits. The first 14 of
     * those follow cc, giving a 16-character name that is the same on every call for one instance.
     */
    private static String contractTeamName(ActiveContractInstance instance) {
        String raw = instance.getContractInstanceId().toString().replace("-", "");
        return "cc" + raw.substring(0, 14);
    }

    /**
     * Returns the existing team unchanged or creates a new one. The two flags are set only at
     * creation, so a team that already exists keeps its current settings.
     */
    private static PlayerTeam ensureContractTeam(ServerLevel level, ActiveContractInstance instance) {
        Scoreboard sb = level.m_6188_();
        String name = contractTeamName(instance);
        PlayerTeam team = sb.m_83489_(name);
        if (team == null) {
            team = sb.m_83492_(name);
            team.m_83355_(false);
            team.m_83362_(true);
        }
        return team;
    }

    /**
     * Mobs are looked up by UUID in this level, and ids that do not resolve to a loaded Mob are
     * skipped. An error while adding one mob is swallowed, so the loop continues to the rest.
     */
    private static void ensureContractTeamMembership(ServerLevel level, ActiveContractInstance instance) {
        PlayerTeam team = ensureContractTeam(level, instance);
        Scoreboard sb = level.m_6188_();
        for (UUID id : instance.getSpawnedMobIds()) {
            Entity e = level.m_8791_(id);
            if (e instanceof Mob mob) {
                try { sb.m_6546_(mob.m_6302_(), team); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Removes the instance's team if it exists; both end paths call this right after despawning
     * the mobs.
     */
    private static void cleanupContractTeam(ServerLevel level, ActiveContractInstance instance) {
        Scoreboard sb = level.m_6188_();
        PlayerTeam team = sb.m_83489_(contractTeamName(instance));
        if (team != null) {
            try { sb.m_83475_(team); } catch (Exception ignored) {}
        }
    }
}
