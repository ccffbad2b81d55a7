/*
 * Runs combat assignments on the server: a host and the eligible members of the host's party are
 * moved into an arena, fought by configured mobs, optionally helped by companions, then rewarded
 * or failed and sent back. startAssignment checks cooldowns, eligibility and player counts,
 * records each player's source position, moves everyone in and spawns mobs, undoing the start if
 * no mob spawns. Shared state is activeAssignments keyed by instance id plus reverse maps from
 * player, mob and companion UUIDs to that id; onMobKilled, onPlayerDied, forceRemovePlayer and
 * handleStuckCommand all resolve through them. Killing the last tracked mob calls completeSuccess,
 * which rewards and schedules the end; tickPendingCompletions must then run regularly so
 * endAssignment can clear entities, mappings and buffs and send players back.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MangroveRootsBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

public class AssignmentManager {

    /**
     * Shared logger; every message from the assignment paths uses an "[Assignments]" prefix,
     * except the attribute, effect and reward warnings.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Pending teleports after completion: assignment id -> game tick at which to teleport back
    private final Map<UUID, Long> pendingTeleportCountdowns = new HashMap<>();
    /**
     * Used only in the completion log line; the scheduled delay in completeSuccess is computed
     * separately as 10 * 20 = 200 ticks, so changing this constant alone does not change the wait.
     */
    private static final int COMPLETION_COUNTDOWN_SECONDS = 10;
    
    // Command timeout tracking: UUID -> Last use timestamp (System.currentTimeMillis())
    private final Map<UUID, Long> stuckCommandCooldowns = new HashMap<>();
    /**
     * Compared against whole elapsed seconds in handleStuckCommand; the timestamps map above holds
     * wall-clock milliseconds in memory, so the cooldown is lost when the manager is recreated.
     */
    private static final int STUCK_COMMAND_COOLDOWN_SECONDS = 60; // 1 minute

    /**
     * The one manager shared by all callers; every map below lives inside it, so all assignment
     * state is per process, not per world.
     */
    private static AssignmentManager INSTANCE;

    /**
     * Lazily creates the shared manager on the first call; the server argument is not consulted,
     * so later calls get the same object whichever server is passed.
     */
    public static AssignmentManager get(MinecraftServer server) {
        if (INSTANCE == null) {
            INSTANCE = new AssignmentManager();
        }
        return INSTANCE;
    }

    /**
     * Running instances keyed by instance id; the player, mob and companion maps below store these
     * ids as values, so an entry removed here makes the matching reverse lookups return null.
     */
    private final Map<UUID, AssignmentInstance> activeAssignments = new HashMap<>();
    // Map of any participant player UUID -> assignment id
    private final Map<UUID, UUID> assignmentByPlayer = new HashMap<>();
    /**
     * Mob UUID to instance id; filled only for mobs that were successfully added to the level, and
     * cleared per mob in onMobKilled or all at once in endAssignment.
     */
    private final Map<UUID, UUID> assignmentByMob = new HashMap<>();
    /**
     * Companion UUID to instance id; entries are added in spawnCompanionsForAssignment and only
     * removed in endAssignment.
     */
    private final Map<UUID, UUID> assignmentByCompanion = new HashMap<>();

    private AssignmentManager() {
    }

    /**
     * Returns a read-only view over the live map values, so callers see later starts and ends but
     * cannot add or remove instances through it.
     */
    public Collection<AssignmentInstance> getActiveAssignments() {
        return Collections.unmodifiableCollection(activeAssignments.values());
    }

    /**
     * Two-step lookup: companion to instance id, then id to instance; a stale id whose instance
     * has ended yields null rather than an error.
     */
    public AssignmentInstance getAssignmentForCompanion(UUID companionId) {
        UUID assignmentId = assignmentByCompanion.get(companionId);
        return assignmentId != null ? activeAssignments.get(assignmentId) : null;
    }

    /**
     * Same two-step lookup as for companions; null when the mob is untracked or its instance is
     * gone.
     */
    public AssignmentInstance getAssignmentForMob(UUID mobId) {
        UUID assignmentId = assignmentByMob.get(mobId);
        return assignmentId != null ? activeAssignments.get(assignmentId) : null;
    }

    /**
     * Answers from the mob map alone, so an entity counts as a mission enemy until its mapping is
     * removed, even if its instance has already ended.
     */
    public boolean isMissionEnemy(UUID entityId) {
        return assignmentByMob.containsKey(entityId);
    }

    /**
     * Answers from the companion map alone, which endAssignment clears for its instance's
     * companions.
     */
    public boolean isMissionCompanion(UUID entityId) {
        return assignmentByCompanion.containsKey(entityId);
    }

    /**
     * Returns the new instance, or null after telling the host why the start was refused; steps
     * run in a fixed order of checks, arena reservation, teleport in, tracking, mob spawn, respawn
     * point, buffs and companions, and a failed mob spawn undoes the tracking and teleport.
     */
    public AssignmentInstance startAssignment(AssignmentDefinition def, ServerPlayer host) {
        UUID hostId = host.m_20148_();

        // A host already mapped to any instance is refused before any cooldown or party work is
        // done.
        if (assignmentByPlayer.containsKey(hostId)) {
            host.m_213846_(Component.m_237113_("You are already in an assignment.")
                .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return null;
        }

        // Without a server there is no player list, progress data or arena to use, so the start is
        // silently refused.
        MinecraftServer server = host.m_20194_();
        if (server == null) {
            return null;
        }

        // === COOLDOWN CHECK (based on game ticks) ===
        int cooldownSeconds = def.getCooldownSeconds();
        // progress stays null when the definition has no cooldown, and the later per-player
        // cooldown check tests for that before using it.
        AssignmentProgressData progress = null;
        long currentTick = 0L;
        if (cooldownSeconds > 0) {
            progress = AssignmentProgressData.get(server);
            currentTick = host.m_9236_().m_46467_();

            if (progress.isOnCooldown(hostId, def.getId(), cooldownSeconds, currentTick)) {
                long remainingSeconds = progress.getRemainingSeconds(hostId, def.getId(), cooldownSeconds, currentTick);
                // Splits the remaining seconds for display, e.g. 135 seconds gives 135 / 60 = 2
                // and 135 % 60 = 15, printed as "2m 15s".
                long minutes = remainingSeconds / 60;
                long secondsLeft = remainingSeconds % 60;

                host.m_213846_(Component.m_237113_(
                    "You must wait " + minutes + "m " + secondsLeft + "s before retrying this assignment.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
                return null;
            }
        }

        // Build candidate list: host + online party members
        List<ServerPlayer> candidatePlayers = new ArrayList<>();
        // The host is always the first candidate, so the later loop checks the host with the same
        // rules as members.
        candidatePlayers.add(host);

        AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
        // Only a party hosted by this player adds members; a player who is a member of someone
        // else's party starts alone.
        AssignmentParty party = partyManager.getPartyForHost(hostId);
        if (party != null) {
            for (UUID memberId : party.getMembers()) {
                // Skips the host's own entry in the member list so the host is not added twice.
                if (memberId.equals(hostId)) continue;
                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                // Members who cannot be found in the player list are left out without any message.
                if (member == null) continue;
                candidatePlayers.add(member);
            }
        }

        // Filter by active assignment, tag requirements and cooldown
        List<ServerPlayer> eligiblePlayers = new ArrayList<>();
        // Each candidate faces three filters in turn: already in an assignment, tag requirements,
        // then cooldown; the first one that fails drops the player and the rest are not checked.
        for (ServerPlayer p : candidatePlayers) {
            UUID pid = p.m_20148_();

            // For the host this case cannot be reached because the host was checked at the top;
            // for members both sides are told.
            if (assignmentByPlayer.containsKey(pid)) {
                if (!pid.equals(hostId)) {
                    host.m_213846_(Component.m_237113_(p.m_7755_().getString() + " is already in another assignment.")
                        .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
                    p.m_213846_(Component.m_237113_("You are already in an assignment; you can't join another yet.")
                        .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
                }
                continue;
            }

            // The tag rule lives in RequestStartAssignmentPacket; a host who fails it is dropped
            // without any message, which then normally shows up as a player-count refusal.
            if (!RequestStartAssignmentPacket.passesTagRequirements(p, def)) {
                if (!pid.equals(hostId)) {
                    host.m_213846_(Component.m_237113_(p.m_7755_().getString() + " does not meet the requirements.")
                        .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
                    p.m_213846_(Component.m_237113_("You do not meet the requirements for this assignment.")
                        .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
                }
                continue;
            }

            // Cooldown check: skip but do not hard-block
            if (cooldownSeconds > 0 && progress != null
                && progress.isOnCooldown(pid, def.getId(), cooldownSeconds, currentTick)) {
                // Unlike the host check above, a member on cooldown only leaves the eligible list
                // and the start continues with the others; the member is told the time left even
                // when the host is not.
                long remainingSeconds = progress.getRemainingSeconds(pid, def.getId(), cooldownSeconds, currentTick);
                long minutes = remainingSeconds / 60;
                long secondsLeft = remainingSeconds % 60;

                if (!pid.equals(hostId)) {
                    host.m_213846_(Component.m_237113_(p.m_7755_().getString() + " is on cooldown (" + minutes + "m " + secondsLeft + "s).")
                        .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
                }
                p.m_213846_(Component.m_237113_("You must wait " + minutes + "m " + secondsLeft + "s before retrying this assignment.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
                continue;
            }

            eligiblePlayers.add(p);
        }

        // === PLAYER COUNT CHECK (AFTER eligibility) ===
        int minPlayers = Math.max(1, def.getMinPlayers());
        // The count compared below is the eligible list, not the candidate list, so ineligible
        // members never push a party over the maximum.
        int maxPlayers = Math.max(minPlayers, def.getMaxPlayers());
        int count = eligiblePlayers.size();

        // Both count checks run before anything is moved or spawned, so refusing here leaves no
        // state to undo.
        if (count < minPlayers) {
            host.m_213846_(Component.m_237113_(
                "This assignment requires between " + minPlayers + " and " + maxPlayers + " players; only " + count + " eligible player(s) right now.")
                .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
            return null;
        }
        if (count > maxPlayers) {
            host.m_213846_(Component.m_237113_(
                "This assignment allows at most " + maxPlayers + " players; you currently have " + count + " eligible players.")
                .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
            return null;
        }

        // Store each player's source level/pos before teleporting
        Map<UUID, ResourceKey<Level>> startLevels = new HashMap<>();
        Map<UUID, BlockPos> startPositions = new HashMap<>();

        // Source positions are captured before any teleport, so each player can later be returned
        // to where they stood, not to the arena.
        for (ServerPlayer p : eligiblePlayers) {
            startLevels.put(p.m_20148_(), p.m_9236_().m_46472_());
            startPositions.put(p.m_20148_(), p.m_20183_());
        }

        // Global source taken from the host
        ResourceKey<Level> sourceLevel = startLevels.getOrDefault(hostId, host.m_9236_().m_46472_());
        BlockPos sourcePos = startPositions.getOrDefault(hostId, host.m_20183_());

        String arenaType = def.getArenaType();
        int arenaRadius = def.getArenaRadius();
        // A definition without an arena type or with a radius of zero or less is refused before an
        // arena is reserved.
        if (arenaType == null || arenaType.isEmpty() || arenaRadius <= 0) {
            host.m_213846_(Component.m_237113_("This assignment does not have an arena configured yet. ")
                .m_7220_(Component.m_237113_("Ask an admin."))
                .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
            return null;
        }
        // Grab a free arena location
        AssignmentArenaManager.ArenaLocation loc = AssignmentArenaManager.prepareArena(server, activeAssignments.values(), def);
        // prepareArena receives the running instances so it can choose a spot they do not use;
        // null means no spot is free and the start is refused with nothing moved.
        if (loc == null) {
            host.m_213846_(Component.m_237113_("No free arenas are available for this assignment right now.")
                .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
            return null;
        }

        ServerLevel arenaLevel = loc.level();
        BlockPos arenaCenter = loc.center();

        // Close any open screens for ALL participants before teleporting
        for (ServerPlayer p : eligiblePlayers) {
            // Screens are closed for everyone before the teleport loop below, so no client still
            // has an assignment screen open after moving.
            AssignmentNetwork.sendToClient(new CloseAssignmentScreenPacket(), p);
        }

        // Teleport all to the arena center
        for (ServerPlayer p : eligiblePlayers) {
            // Every participant lands on the same block, shifted by 0.5 on X and Z to stand at the
            // block's centre; rotation is kept from the current values.
            p.m_8999_(
                arenaLevel,
                arenaCenter.m_123341_() + 0.5,
                arenaCenter.m_123342_(),
                arenaCenter.m_123343_() + 0.5,
                p.m_146908_(),
                p.m_146909_()
            );
        }

        // === CREATE INSTANCE ===
        Set<UUID> participants = new HashSet<>();
        // The participant set is built only from eligible players, so rejected members are never
        // tracked by this instance.
        for (ServerPlayer p : eligiblePlayers) {
            participants.add(p.m_20148_());
        }

        // The random id keys activeAssignments and names the scoreboard team and the per-instance
        // entity tag.
        AssignmentInstance instance = new AssignmentInstance(
            UUID.randomUUID(),
            def,
            hostId,
            participants,
            arenaLevel.m_46472_(),
            arenaCenter,
            sourceLevel,
            sourcePos,
            def.getGiverId()
        );
        // The instance is registered before mobs spawn, so anything spawned below can already be
        // resolved through the maps.
        activeAssignments.put(instance.getId(), instance);

        // Each participant is mapped to this instance id, which blocks them from starting or
        // joining another assignment until they are unmapped.
        for (UUID pid : participants) {
            assignmentByPlayer.put(pid, instance.getId());
        }

        // Persist per-player source level/pos into the instance (for later teleport-back)
        for (ServerPlayer p : eligiblePlayers) {
            UUID pid = p.m_20148_();
            // Per-player sources are stored on the instance for endAssignment and
            // handleStuckCommand, which prefer them over the host-wide source.
            instance.setPlayerSource(pid, startLevels.get(pid), startPositions.get(pid));
        }

        // === SPAWN MOBS ===
        boolean mobsSpawned = spawnMobsForAssignment(instance, arenaLevel, host);
        // Rollback path: undoes the registration, deletes the team made by the spawn attempt and
        // moves players back, so a failed start leaves no trace except any cooldown already
        // recorded elsewhere.
        if (!mobsSpawned) {
            // If no mobs were spawned, cancel the assignment and remove from tracking
            activeAssignments.remove(instance.getId());
            for (UUID pid : participants) {
                assignmentByPlayer.remove(pid);
            }

            // The spawn step creates the team before trying any mob, so the team exists here even
            // when no mob spawned.
            cleanupAssignmentTeam(arenaLevel, instance);
            
            // Teleport players back to their source location
            for (ServerPlayer p : eligiblePlayers) {
                UUID pid = p.m_20148_();
                ResourceKey<Level> srcLevel = startLevels.get(pid);
                BlockPos srcPos = startPositions.get(pid);
                // A source level that no longer resolves leaves that player in the arena, as does
                // a missing source position.
                ServerLevel srcServerLevel = server.m_129880_(srcLevel);
                if (srcServerLevel != null && srcPos != null) {
                    p.m_8999_(srcServerLevel, srcPos.m_123341_() + 0.5, srcPos.m_123342_(), srcPos.m_123343_() + 0.5, 
                                 p.m_146908_(), p.m_146909_());
                }
            }
            
            host.m_213846_(Component.m_237113_("Assignment failed to start: No mobs could be spawned.")
                .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return null;
        }

        // === SHARED RESPAWN POINT: set every player's respawn position to the host's location ===
        for (ServerPlayer p : eligiblePlayers) {
            // Every participant's respawn point is set to the host's source level and position, so
            // a player who dies in the arena reappears where the host started, not at their own
            // source.
            p.m_9158_(sourceLevel, sourcePos, p.m_146908_(), true, false);
        }

        // Buffs are applied only after the mob spawn succeeded, so the rollback path above has no
        // buffs to strip.
        applyPlayerMissionBuffs(instance, eligiblePlayers);

        // Companions spawn after mobs because their first target is picked from the already
        // tracked mission mobs.
        spawnCompanionsForAssignment(instance, arenaLevel, eligiblePlayers);

        for (ServerPlayer p : eligiblePlayers) {
            p.m_213846_(Component.m_237113_("Assignment started: " + def.getId())
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)));
        }

        // The caller gets the live instance that is also stored in activeAssignments.
        return instance;
    }

    /**
     * Fills a 17 by 17 square, dx and dz from -8 to 8 or 289 blocks, one block below center with a
     * single block state, writing each with flag value 3.
     */
    private void buildSimplePlatform(ServerLevel level, BlockPos center) {
        int radius = 8;
        int y = center.m_123342_() - 1;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = center.m_7918_(dx, -1, dz);
                level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            }
        }
    }

    /**
     * Spawn mobs for an assignment.
     * Returns true if at least one mob was successfully spawned, false otherwise.
     */
    private boolean spawnMobsForAssignment(AssignmentInstance instance, ServerLevel level, ServerPlayer host) {
        // Mob positions are worked out around the arena center stored on the instance, not around
        // the host.
        BlockPos center = instance.getCenter();
        AssignmentDefinition def = instance.getDefinition();

        // An empty or missing mob list counts as a failed spawn, so startAssignment rolls back the
        // whole start.
        if (def.getMobs() == null || def.getMobs().isEmpty()) {
            LOGGER.warn("[Assignments] No mobs configured for assignment {}", def.getId());
            return false;
        }

        // The platform radius is never below 8, so the clamp below allows at least 7 blocks of
        // spawn radius.
        int platformRadius = Math.max(def.getArenaRadius(), 8);

        // The team is made once per instance and shared by all its mobs.
        PlayerTeam team = ensureAssignmentTeam(level, instance);

        int successfulSpawns = 0;

        for (AssignmentDefinition.MobConfig mobCfg : def.getMobs()) {
            ResourceLocation typeId = mobCfg.getEntityType();
            // Each mob entry is resolved through the Forge entity registry; unknown ids are logged
            // and skipped while the other entries still spawn.
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            if (entityType == null) {
                LOGGER.warn("[Assignments] Unknown entity type {} in assignment {}", typeId, def.getId());
                continue;
            }

            // Counts and radii below 1 are raised to 1, so every known entry spawns at least one
            // mob.
            int count = Math.max(1, mobCfg.getCount());
            int configuredRadius = Math.max(1, mobCfg.getSpawnRadius());

            // === ENSURE MOBS SPAWN INSIDE BUILT ARENA ===
            // Clamp spawn radius to be within the platform
            int spawnRadius = Math.min(configuredRadius, platformRadius - 1);

            for (int i = 0; i < count; i++) {
                // Mobs of one entry are spread evenly on a circle; e.g. count 4 gives angles 0,
                // pi/2, pi and 3pi/2, and with spawnRadius 7 the second mob lands at X offset
                // about 0 and Z offset 7.
                double angle = (2 * Math.PI * i) / count;
                // The cast truncates toward zero, so on negative coordinates the point moves
                // toward the axis; e.g. -10 + 0.7 = -9.3 becomes -9.
                int spawnX = (int)(center.m_123341_() + Math.cos(angle) * spawnRadius);
                int spawnZ = (int)(center.m_123343_() + Math.sin(angle) * spawnRadius);

                // Find safe spawn position using smarter algorithm
                BlockPos safePos = findSafeSpawnPosition(level, spawnX, spawnZ, center.m_123342_());
                
                // A new entity is built for each loop pass; only a Mob gets positioned, set up and
                // added to the level.
                Entity entity = entityType.m_20615_(level);
                if (entity instanceof Mob mob) {
                    mob.m_7678_(safePos.m_123341_() + 0.5, safePos.m_123342_(), safePos.m_123343_() + 0.5,
                        level.f_46441_.m_188501_() * 360f, 0f);

                    // Two tags: a shared mission marker and an instance tag of "assignment_" plus
                    // the instance id with its dashes removed, 32 hex digits.
                    mob.m_20049_("assignment_mob");
                    mob.m_20049_("assignment_" + instance.getId().toString().replace("-", ""));

                    // Put mob on team for friendly fire protection
                    try {
                        // Any exception from the team assignment is ignored, so a mob that cannot
                        // join the team still spawns.
                        level.m_6188_().m_6546_(mob.m_6302_(), team);
                    } catch (Exception ignored) {
                    }

                    // Restrict mobs to a home radius around the arena center
                    int leashRadius = Math.max(16, spawnRadius + 12);
                    // The leash is at least 16 blocks; e.g. spawnRadius 7 gives max(16, 19) = 19.
                    // Failures are ignored like the team step.
                    try { mob.m_21446_(center, leashRadius); } catch (Exception ignored) {}

                    // === CONFIGURE ATTRIBUTES ===
                    applyAttributesFromConfig(mob, mobCfg);

                    // === APPLY STATUS EFFECTS ===
                    applyEffectsFromConfig(mob, mobCfg);

                    // === FULL HEALTH AND AGGRO ON HOST ===
                    var maxHealthAttr = mob.m_21051_(Attributes.f_22276_);
                    if (maxHealthAttr != null) {
                        // Health is set after attributes and effects are applied, so a raised
                        // max-health value in the config starts full instead of at the default.
                        mob.m_21153_((float) maxHealthAttr.m_22115_());
                    }

                    // Every mob of this instance is pointed at the host passed in from
                    // startAssignment.
                    setupMobTargeting(mob, host);

                    // Mission mobs should NOT despawn
                    mob.m_21530_();
                    // Mission mobs should not pick up loot
                    mob.m_21553_(false);

                    // Add to world
                    if (!level.m_7967_(mob)) {
                        // A mob the level refuses is discarded and never tracked, so it does not
                        // count toward successfulSpawns.
                        mob.m_146870_();
                        continue;
                    }

                    // === TRACK MOB ===
                    UUID mobId = mob.m_20148_();
                    // Both the instance's mob list and the reverse map get the id; onMobKilled
                    // relies on the two agreeing and repairs the map when they do not.
                    instance.addMobId(mobId);
                    assignmentByMob.put(mobId, instance.getId());
                    
                    successfulSpawns++;
                } else {
                    LOGGER.warn("[Assignments] Entity type {} is not a Mob", typeId);
                    if (entity != null) {
                        entity.m_146870_();
                    }
                }
            }
        }

        LOGGER.info("[Assignments] Spawned {} mobs for assignment {} (instance: {})", 
            successfulSpawns, def.getId(), instance.getId());
        
        // A single successful spawn is enough for the start to go ahead, even if other entries
        // failed.
        return successfulSpawns > 0;
    }

    /**
     * Reads companions from AssignmentMissionConfigData rather than the definition, places them on
     * a small ring near the center, and tracks them in the companion map so endAssignment can
     * remove them.
     */
    private void spawnCompanionsForAssignment(AssignmentInstance instance, ServerLevel level, List<ServerPlayer> participants) {
        AssignmentMissionConfigData.MissionConfig config = AssignmentMissionConfigData.get(level.m_7654_())
            .getConfig(instance.getDefinition().getId());
        // No companions configured means no spawn and no message.
        if (config.getCompanions().isEmpty()) {
            return;
        }

        BlockPos center = instance.getCenter();
        // Uses the same lower bound of 8 as the mob spawner so companions stay within the same
        // area.
        int platformRadius = Math.max(instance.getDefinition().getArenaRadius(), 8);

        int totalSpawned = 0;
        int companionOrdinal = 0;
        for (AssignmentMissionConfigData.CompanionConfig companionCfg : config.getCompanions()) {
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(companionCfg.getEntityType());
            if (entityType == null) {
                LOGGER.warn("[Assignments] Unknown companion entity type {} in assignment {}",
                    companionCfg.getEntityType(), instance.getDefinition().getId());
                continue;
            }

            // Count is at least 1 per known entry, and companionOrdinal runs across all entries,
            // so later entries continue around the ring instead of restarting.
            int count = Math.max(1, companionCfg.getCount());
            for (int i = 0; i < count; i++) {
                int ringCount = Math.max(1, count);
                // ringCount equals the entry's own count, so the step is 2pi / (count + 2) while
                // the ordinal keeps growing; e.g. count 2 gives a step of pi/2, placing ordinals 0
                // and 1 at angles 0 and pi/2.
                double angle = (2 * Math.PI * companionOrdinal) / Math.max(1, ringCount + 2);
                // Radius grows by one per companion from 4 and is capped at max(4, platformRadius
                // - 2); with platformRadius 8 the cap is 6, so ordinals 0, 1, 2, 3 get 4, 5, 6, 6.
                int spawnRadius = Math.min(4 + companionOrdinal, Math.max(4, platformRadius - 2));
                int spawnX = (int) (center.m_123341_() + Math.cos(angle) * spawnRadius);
                int spawnZ = (int) (center.m_123343_() + Math.sin(angle) * spawnRadius);
                // The ordinal is advanced before the Mob check, so a skipped entity still uses up
                // a ring slot.
                companionOrdinal++;

                // Uses the same column search as mobs, starting from the center's Y.
                BlockPos safePos = findSafeSpawnPosition(level, spawnX, spawnZ, center.m_123342_());

                Entity entity = entityType.m_20615_(level);
                // Anything that is not a Mob is discarded and logged, and spawning moves on to the
                // next companion.
                if (!(entity instanceof Mob companion)) {
                    LOGGER.warn("[Assignments] Companion entity type {} is not a Mob", companionCfg.getEntityType());
                    if (entity != null) {
                        entity.m_146870_();
                    }
                    continue;
                }

                companion.m_7678_(safePos.m_123341_() + 0.5, safePos.m_123342_(), safePos.m_123343_() + 0.5,
                    level.f_46441_.m_188501_() * 360f, 0f);
                // Tagged like mobs but with a companion marker, plus the same per-instance tag
                // built from the id without dashes.
                companion.m_20049_("assignment_companion");
                companion.m_20049_("assignment_" + instance.getId().toString().replace("-", ""));

                try {
                    // Companions get a wider leash than mobs: at least 24, e.g. platformRadius 20
                    // gives 32.
                    companion.m_21446_(center, Math.max(24, platformRadius + 12));
                } catch (Exception ignored) {}

                // Attributes come from the companion config; health is then filled to the
                // resulting maximum.
                applyAttributesToMob(companion, companionCfg.getAttributes());
                var maxHealthAttr = companion.m_21051_(Attributes.f_22276_);
                if (maxHealthAttr != null) {
                    companion.m_21153_((float) maxHealthAttr.m_22115_());
                }
                companion.m_21530_();
                companion.m_21553_(false);

                // Targets are chosen before the companion joins the level; only living mission
                // mobs already tracked on this instance are candidates.
                LivingEntity target = findClosestMissionEnemy(level, companion, instance);
                if (target instanceof Mob || target != null) {
                    setupCompanionTargeting(companion, target);
                } else {
                    // Without an enemy the companion is sent toward the nearest participant in
                    // this arena level.
                    ServerPlayer follow = findClosestParticipant(level.m_7654_(), level, companion, instance.getParticipants());
                    if (follow != null && companion.m_21573_() != null) {
                        companion.m_21573_().m_5624_(follow, 1.15D);
                    }
                }

                // A refused companion is discarded and not counted or tracked.
                if (!level.m_7967_(companion)) {
                    companion.m_146870_();
                    continue;
                }

                UUID companionId = companion.m_20148_();
                // Tracked both on the instance and in the reverse map, which isMissionCompanion
                // and getAssignmentForCompanion read.
                instance.addCompanionId(companionId);
                assignmentByCompanion.put(companionId, instance.getId());
                totalSpawned++;
            }
        }

        // The message reports the total over all entries and goes to every participant passed in.
        if (totalSpawned > 0) {
            for (ServerPlayer player : participants) {
                player.m_213846_(Component.m_237113_("Companion support deployed: " + totalSpawned)
                    .m_130938_(style -> style.m_178520_(0x55AAFF).m_131136_(true)));
            }
        }
    }

    /**
     * Precondition: players must not be empty, since the server is read from the first entry;
     * startAssignment only calls this after its count check ensures at least one player.
     */
    private void applyPlayerMissionBuffs(AssignmentInstance instance, List<ServerPlayer> players) {
        AssignmentMissionConfigData.MissionConfig config = AssignmentMissionConfigData.get(players.get(0).m_20194_())
            .getConfig(instance.getDefinition().getId());
        // A mission config with neither effects nor attributes leaves players untouched and
        // records nothing on the instance.
        if (config.getPlayerEffects().isEmpty() && config.getPlayerAttributes().isEmpty()) {
            return;
        }

        for (ServerPlayer player : players) {
            for (AssignmentMissionConfigData.PlayerEffectBuff effectBuff : config.getPlayerEffects()) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectBuff.getEffectId());
                if (effect == null) {
                    LOGGER.warn("[Assignments] Unknown player effect {} in assignment {}",
                        effectBuff.getEffectId(), instance.getDefinition().getId());
                    continue;
                }

                // Whatever the player already had for this effect is recorded on the instance
                // before being overwritten, so cleanupPlayerMissionBuffs can put it back.
                MobEffectInstance previous = player.m_21124_(effect);
                instance.recordPreviousPlayerEffect(player.m_20148_(), effectBuff.getEffectId(), previous);
                // The new instance uses the configured duration and amplifier, with the same three
                // flags as the mob effects below.
                player.m_7292_(new MobEffectInstance(effect, effectBuff.getDurationTicks(), effectBuff.getAmplifier(), false, true, true));
            }

            for (AssignmentMissionConfigData.PlayerAttributeBuff attrBuff : config.getPlayerAttributes()) {
                Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attrBuff.getAttributeId());
                if (attribute == null) {
                    LOGGER.warn("[Assignments] Unknown player attribute {} in assignment {}",
                        attrBuff.getAttributeId(), instance.getDefinition().getId());
                    continue;
                }

                AttributeInstance attrInstance = player.m_21051_(attribute);
                if (attrInstance == null) {
                    LOGGER.warn("[Assignments] Player {} does not have attribute {}",
                        player.m_7755_().getString(), attrBuff.getAttributeId());
                    continue;
                }

                // Any modifier already carrying this modifier id is removed first, so only one
                // modifier with that id is present after the add below.
                if (attrInstance.m_22111_(attrBuff.getModifierId()) != null) {
                    attrInstance.m_22120_(attrBuff.getModifierId());
                }
                // The modifier name is built from the assignment id, while the id from the config
                // is what cleanup matches on.
                attrInstance.m_22118_(new AttributeModifier(
                    attrBuff.getModifierId(),
                    "fenleno_assignment_" + instance.getDefinition().getId(),
                    attrBuff.getAmount(),
                    attrBuff.getOperation()));
            }
        }
    }

    /**
     * Undoes applyPlayerMissionBuffs for one player; attribute removal goes by the modifier ids in
     * the mission config read now, and effects are removed and restored from what the instance
     * recorded.
     */
    private void cleanupPlayerMissionBuffs(AssignmentInstance instance, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // The config is looked up again here, so modifiers are matched against the current config
        // for this assignment id.
        AssignmentMissionConfigData.MissionConfig config = AssignmentMissionConfigData.get(player.m_20194_())
            .getConfig(instance.getDefinition().getId());

        // Removal only happens when the modifier id is present, so calling this twice for the same
        // player leaves nothing to fail on.
        for (AssignmentMissionConfigData.PlayerAttributeBuff attrBuff : config.getPlayerAttributes()) {
            Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(attrBuff.getAttributeId());
            if (attribute == null) {
                continue;
            }
            AttributeInstance attrInstance = player.m_21051_(attribute);
            if (attrInstance != null && attrInstance.m_22111_(attrBuff.getModifierId()) != null) {
                attrInstance.m_22120_(attrBuff.getModifierId());
            }
        }

        // Effect ids are gathered in a set so each effect is handled once even when it appears
        // both in the config and in the instance records.
        Set<ResourceLocation> effectIds = new HashSet<>();
        for (AssignmentMissionConfigData.PlayerEffectBuff effectBuff : config.getPlayerEffects()) {
            effectIds.add(effectBuff.getEffectId());
        }
        // The instance records cover effects applied earlier even if they were since dropped from
        // the config.
        effectIds.addAll(instance.getPreviousPlayerEffects(player.m_20148_()).keySet());
        effectIds.addAll(instance.getPlayerEffectsWithoutPrevious(player.m_20148_()));

        for (ResourceLocation effectId : effectIds) {
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            if (effect == null) {
                continue;
            }
            // The current effect is removed first and the recorded previous one is then added back
            // as a new instance built from it; effects with no recorded previous value simply end.
            player.m_21195_(effect);
            MobEffectInstance previous = instance.getPreviousPlayerEffects(player.m_20148_()).get(effectId);
            if (previous != null) {
                player.m_7292_(new MobEffectInstance(previous));
            }
        }
    }

    /**
     * Writes each configured value to the matching attribute instance; unknown attribute ids and
     * attributes the mob lacks are logged and skipped.
     */
    private void applyAttributesToMob(Mob mob, Map<ResourceLocation, Double> attrs) {
        if (attrs == null || attrs.isEmpty()) {
            return;
        }
        for (var entry : attrs.entrySet()) {
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(entry.getKey());
            if (attr == null) {
                LOGGER.warn("Unknown attribute {} on mob {}", entry.getKey(), mob);
                continue;
            }
            AttributeInstance instance = mob.m_21051_(attr);
            if (instance == null) {
                LOGGER.warn("Mob {} does not have attribute {}", mob, entry.getKey());
                continue;
            }
            // The configured number is applied directly, not as a modifier, so nothing here needs
            // to be removed later.
            instance.m_22100_(entry.getValue());
        }
    }

    /**
     * Returns the nearest tracked mob of this instance found in the given level, or null when none
     * qualifies; squared distances are compared, which keeps the same order as real distances.
     */
    private LivingEntity findClosestMissionEnemy(ServerLevel level, Mob companion, AssignmentInstance instance) {
        LivingEntity closest = null;
        double closestDistSq = Double.MAX_VALUE;
        for (UUID mobId : instance.getMobIds()) {
            Entity entity = level.m_8791_(mobId);
            // Ids the level lookup does not return, non-living entities and ones failing the
            // m_6084_ check are skipped.
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                continue;
            }
            double distSq = companion.m_20280_(living);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = living;
            }
        }
        return closest;
    }

    /**
     * Same nearest search over participants, but only for players in the given level object;
     * offline players and those failing m_6084_ are skipped.
     */
    private ServerPlayer findClosestParticipant(MinecraftServer server, ServerLevel level, Mob mob, Set<UUID> participants) {
        ServerPlayer closest = null;
        double closestDistSq = Double.MAX_VALUE;
        for (UUID participantId : participants) {
            ServerPlayer player = server.m_6846_().m_11259_(participantId);
            if (player == null || !player.m_6084_() || player.m_9236_() != level) {
                continue;
            }
            double distSq = mob.m_20280_(player);
            if (distSq < closestDistSq) {
                closestDistSq = distSq;
                closest = player;
            }
        }
        return closest;
    }

    /**
     * Points one companion at one target through several calls in sequence, then the look control;
     * the target must not be null because its UUID is read for neutral mobs.
     */
    private void setupCompanionTargeting(Mob companion, LivingEntity target) {
        companion.m_6710_(target);
        companion.m_6703_(target);

        if (companion instanceof NeutralMob neutralMob) {
            // Neutral companions get Integer.MAX_VALUE, the largest int, along with the target's
            // UUID.
            neutralMob.m_7870_(Integer.MAX_VALUE);
            neutralMob.m_6925_(target.m_20148_());
        }

        if (companion.m_21573_() != null) {
            companion.m_21573_().m_5624_(target, 1.2D);
        }
        // The two 30.0F values are passed as they stand to the look control.
        companion.m_21563_().m_24960_(target, 30.0F, 30.0F);
    }
    /**
     * Configure mob targeting and AI
     */
    private void setupMobTargeting(Mob mob, ServerPlayer target) {
        // The same pair of target calls as for companions, but the target is always a player.
        mob.m_6710_(target);
        mob.m_6703_(target);

        // Anger neutral mobs persistently
        if (mob instanceof NeutralMob neutralMob) {
            neutralMob.m_7870_(Integer.MAX_VALUE);
            neutralMob.m_6925_(target.m_20148_());
        }

        if (mob instanceof Monster) {
            // Monsters already target players naturally
        }

        // Path toward the target player
        if (mob.m_21573_() != null) {
            // Mobs move toward the target at speed factor 1.0, below the 1.2 used for companions.
            mob.m_21573_().m_5624_(target, 1.0D);
        }
    }

    // === ASSIGNMENT TEAM HELPERS ===

    private PlayerTeam ensureAssignmentTeam(ServerLevel level, AssignmentInstance instance) {
        // Teams live on the arena level's scoreboard; an existing team with this name is reused,
        // so repeated calls for one instance return the same team.
        Scoreboard sb = level.m_6188_();
        String teamName = assignmentTeamName(instance);
        PlayerTeam team = sb.m_83489_(teamName);
        if (team == null) {
            team = sb.m_83492_(teamName);
            team.m_83355_(false);
            team.m_83362_(true);
        }
        return team;
    }

    private String assignmentTeamName(AssignmentInstance instance) {
        // Ensure <=16 chars by trimming dashes and using a prefix
        String raw = instance.getId().toString().replace("-", "");
        // Example: id 123e4567-e89b-12d3-a456-426614174000 becomes 32 hex digits, of which the
        // first 14 give "as123e4567e89b12", 16 characters; two ids sharing their first 14 digits
        // map to the same team.
        return "as" + raw.substring(0, Math.min(14, raw.length()));
    }

    /**
     * Removes the instance's team from the scoreboard if present; a missing team is a no-op.
     */
    private void cleanupAssignmentTeam(ServerLevel level, AssignmentInstance instance) {
        Scoreboard sb = level.m_6188_();
        String teamName = assignmentTeamName(instance);
        PlayerTeam team = sb.m_83489_(teamName);
        if (team != null) {
            // Any exception from removing the team is ignored, so cleanup carries on with the
            // entities and players.
            try { sb.m_83475_(team); } catch (Exception ignored) {}
        }
    }

    /**
     * Find a safe spawn position for mobs with better safety checks.
     * Prioritizes finding solid ground with clear space above.
     */
    private BlockPos findSafeSpawnPosition(ServerLevel level, int x, int z, int fallbackY) {
        // First try the exact column
        BlockPos result = findSafeSpawnPositionAt(level, x, z, fallbackY);
        // The exact column is tried first, and its result is used even if a nearby column would be
        // closer to fallbackY.
        if (result != null) {
            return result;
        }
        
        // Try small offsets in X/Z at the same Y
        int[] offsets = {1, -1, 2, -2, 3, -3};
        // Tries the 36 pairs with dx and dz each in {1, -1, 2, -2, 3, -3}, in that order, starting
        // at (+1, +1); pairs where one offset is zero, such as (+1, 0), are not in the list.
        for (int dx : offsets) {
            for (int dz : offsets) {
                result = findSafeSpawnPositionAt(level, x + dx, z + dz, fallbackY);
                if (result != null) {
                    return result;
                }
            }
        }
        
        // If all else fails, return the original position (Y might be off but at least we try)
        LOGGER.warn("[Assignments] Could not find safe spawn near {}, {} - using fallback Y={}", x, z, fallbackY);
        // The fallback position is returned without any checks, so it may lie inside blocks or in
        // the air.
        return new BlockPos(x, fallbackY, z);
    }
    
    /**
     * Find a safe spawn position at a specific column using the arena-build column anchor.
     * 
     * The spawn position is determined as follows:
     * 1. Use the provided Y (which is arenaCenter Y from arena-build)
     * 2. Scan DOWN to find where a 2-block-tall space begins (feet and head both passable)
     * 3. The spawn position is exactly that level (feet position)
     * 4. Verify solid ground below and no problematic blocks
     * 
     * This ensures mobs spawn on the actual arena floor, not in the air or underground.
     */
    private BlockPos findSafeSpawnPositionAt(ServerLevel level, int x, int z, int fallbackY) {
        // Clamp the starting Y to reasonable bounds
        int minY = level.m_141937_() + 1;
        // Bounds keep the search one above the level floor and two below the top, so the below and
        // head positions read by isValidSpawnPosition stay inside the level.
        int maxY = level.m_151558_() - 2;
        // Clamps the start into [minY, maxY]; e.g. with minY -63 and maxY 318, fallbackY 400
        // starts at 318 and fallbackY -100 starts at -63.
        int startY = Math.max(minY, Math.min(fallbackY, maxY));
        
        // Scan DOWNWARD from the fallback Y to find the first 2-block-tall air column
        // This finds where the arena floor actually is
        for (int y = startY; y >= minY; y--) {
            // The first valid Y at or below the start wins, so a floor below the arena level can
            // be chosen when the arena floor itself fails the checks.
            if (isValidSpawnPosition(level, x, y, z)) {
                return new BlockPos(x, y, z);
            }
        }
        
        // If scanning down didn't find anything, try scanning UP as a fallback
        // (in case the fallbackY was inside the floor)
        for (int y = startY + 1; y <= Math.min(maxY, startY + 20); y++) {
            // The upward scan covers at most 20 blocks above the start and stops at maxY.
            if (isValidSpawnPosition(level, x, y, z)) {
                return new BlockPos(x, y, z);
            }
        }
        
        // null tells findSafeSpawnPosition to move on to the next offset column.
        return null;
    }
    
    /**
     * Check if a position is a valid spawn location.
     * - Feet and head blocks must be passable
     * - Block directly below must be solid and not problematic
     * - No solid blocks around feet/head level
     */
    private boolean isValidSpawnPosition(ServerLevel level, int x, int y, int z) {
        // Three positions are checked: the block below, the feet position and the one above it.
        BlockPos feetPos = new BlockPos(x, y, z);
        BlockPos belowPos = feetPos.m_7495_();
        BlockPos headPos = feetPos.m_7494_();
        
        BlockState belowState = level.m_8055_(belowPos);
        BlockState feetState = level.m_8055_(feetPos);
        BlockState headState = level.m_8055_(headPos);
        
        // Check if we have solid ground below and passable space above
        boolean solidBelow = belowState.m_60783_(level, belowPos, Direction.UP);
        // Passable means the m_280555_ check on the state is false.
        boolean feetPassable = !feetState.m_280555_();
        boolean headPassable = !headState.m_280555_();
        
        // Failing any of the three basic checks rejects the spot before the more costly neighbour
        // scan.
        if (!solidBelow || !feetPassable || !headPassable) {
            return false;
        }
        
        // If the block below isn't a normal ground type, don't use this spot
        if (isProblematicBlock(belowState)) {
            // Even solid ground is refused when isProblematicBlock flags it.
            return false;
        }
        
        // Any solid neighbor at feet/head level rejects the spot
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                // Checks the 8 columns around the spot at feet and head height, 16 block reads in
                // all, and one hit rejects the spot.
                BlockPos adjacentFeet = new BlockPos(x + dx, y, z + dz);
                BlockPos adjacentHead = new BlockPos(x + dx, y + 1, z + dz);
                BlockState adjFeetState = level.m_8055_(adjacentFeet);
                BlockState adjHeadState = level.m_8055_(adjacentHead);
                
                if (adjFeetState.m_280555_() || adjHeadState.m_280555_()) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Check if a block is problematic to spawn on (leaves, logs, etc.)
     */
    private boolean isProblematicBlock(BlockState state) {
        // Rejects ground by block class or by text in the registry key, which includes the
        // namespace as well as the path.
        Block block = state.m_60734_();
        
        // Avoid leaves - they're part of trees
        if (block instanceof LeavesBlock) {
            // LeavesBlock instances are refused whatever their registry name.
            return true;
        }
        
        // Avoid logs/wood - they're part of trees
        if (block instanceof RotatedPillarBlock) {
            // Pillar blocks are only refused when the key contains "log", "wood" or "stem", so
            // other pillar blocks stay usable.
            String name = ForgeRegistries.BLOCKS.getKey(block).toString();
            if (name.contains("log") || name.contains("wood") || name.contains("stem")) {
                return true;
            }
        }
        
        // Avoid mangrove roots
        if (block instanceof MangroveRootsBlock) {
            return true;
        }
        
        // Check for common tree-related blocks by name
        String blockName = ForgeRegistries.BLOCKS.getKey(block).toString().toLowerCase();
        // The key is lowercased and checked for "root", "leaves" or "leaf"; a namespace containing
        // one of these also matches.
        if (blockName.contains("root") || blockName.contains("leaves") || blockName.contains("leaf")) {
            return true;
        }
        
        return false;
    }

    /**
     * Mob attributes go through the same writer as companion attributes.
     */
    private void applyAttributesFromConfig(Mob mob, AssignmentDefinition.MobConfig cfg) {
        applyAttributesToMob(mob, cfg.getAttributes());
    }

    private void applyEffectsFromConfig(Mob mob, AssignmentDefinition.MobConfig cfg) {
        // Effects are keyed by effect id, so each effect appears at most once per mob config.
        Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = cfg.getEffects();

        if (effects == null || effects.isEmpty()) {
            return;
        }

        for (var entry : effects.entrySet()) {
            ResourceLocation effectId = entry.getKey();
            AssignmentDefinition.EffectConfig effectCfg = entry.getValue();

            var effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
            if (effect == null) {
                LOGGER.warn("Unknown effect {} on mob {} in assignment", effectId, mob);
                continue;
            }

            // Duration and amplifier are passed on unchanged; no range check is done here.
            int durationTicks = effectCfg.getDurationTicks();
            int amplifier = effectCfg.getAmplifier();

            // Create a MobEffectInstance with:
            // - effect: the MobEffect type
            // - durationTicks: duration in ticks
            // - amplifier: amplifier level
            // - ambient: false
            // - visible: true (particles shown)
            // - showIcon: true (show potion icon)
            MobEffectInstance effectInstance = new MobEffectInstance(
                effect,
                durationTicks,
                amplifier,
                false,  // not ambient
                true,   // visible
                true    // show icon
            );

            // Applied before the mob joins the level, in the same setup pass as attributes.
            mob.m_7292_(effectInstance);

            LOGGER.debug("Applied effect {} (amp={}, dur={}) to mob {}",
                effectId, amplifier, durationTicks, mob);
        }
    }

    /**
     * Called when a mob dies. If it's a mission mob, handle it.
     */
    public void onMobKilled(Mob mob) {
        // Only handle on the server
        if (mob.m_9236_().f_46443_) {
            // The flag checked here marks a client-side level, where the assignment maps are not
            // used.
            return;
        }

        UUID mobId = mob.m_20148_();
        // Untracked mobs return straight away, so any other death passes through cheaply.
        UUID assignmentId = assignmentByMob.get(mobId);
        if (assignmentId == null) {
            return;
        }

        AssignmentInstance instance = activeAssignments.get(assignmentId);
        // The instance has ended but the mapping survived, so the mapping is dropped and nothing
        // else happens.
        if (instance == null) {
            assignmentByMob.remove(mobId);
            return;
        }

        // SAFETY CHECK: Make sure this mob is actually tracked by this assignment
        if (!instance.getMobIds().contains(mobId)) {
            // Mapping and mob list disagree; the mapping is dropped without counting this death
            // toward completion.
            LOGGER.warn("[Assignments] Mob {} was mapped to assignment {} but not in mob list!", mobId, assignmentId);
            assignmentByMob.remove(mobId);
            return;
        }

        // Remove this mob from tracking
        assignmentByMob.remove(mobId);
        // Removal from the instance list drives completion: only tracked mobs count, so spawned
        // extras or summons never block success.
        instance.getMobIds().remove(mobId);

        LOGGER.debug("[Assignments] Mob killed. Remaining mobs: {}", instance.getMobIds().size());

        // Check if all mobs are dead
        if (instance.getMobIds().isEmpty()) {
            // Only the death that empties the list triggers success, so with 3 mobs the third
            // tracked death calls completeSuccess, once.
            MinecraftServer server = ((ServerLevel) mob.m_9236_()).m_7654_();
            completeSuccess(instance, server);
        }
    }

    /**
     * Called when a player dies. If host dies, fail the assignment.
     * Non-host participants can die without failing.
     */
    public void onPlayerDied(ServerPlayer player) {
        // A player without a server is ignored.
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        UUID playerId = player.m_20148_();
        UUID assignmentId = assignmentByPlayer.get(playerId);
        if (assignmentId == null) {
            return;
        }

        AssignmentInstance instance = activeAssignments.get(assignmentId);
        if (instance == null) {
            return;
        }

        // Only fail if the HOST dies
        if (!playerId.equals(instance.getHostId())) {
            // Participants other than the host may die any number of times without effect.
            return;
        }

        // Failure ends the assignment at once; if the host dies during a completion countdown the
        // instance ends here and the later tick finds it gone.
        completeFailure(instance, server);
    }

    /**
     * Marks completion and rewards each online participant, then schedules endAssignment instead
     * of ending now, leaving the instance in activeAssignments during the countdown.
     */
    private void completeSuccess(AssignmentInstance instance, MinecraftServer server) {
        AssignmentDefinition def = instance.getDefinition();

        // Get current game tick for persisted cooldown tracking
        AssignmentProgressData progressData = AssignmentProgressData.get(server);
        
        // Game time from the host's level, else the overworld, else 0
        UUID hostId = instance.getHostId();
        // The tick comes from the host's level if the host is online, else the overworld, else
        // stays 0; it is used both for cooldowns and the teleport deadline.
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        long currentTick = 0;
        if (host != null) {
            currentTick = host.m_9236_().m_46467_();
        } else if (server.m_129783_() != null) {
            currentTick = server.m_129783_().m_46467_();
        }

        // Get cooldown duration
        int cooldownSeconds = def.getCooldownSeconds();

        // Give rewards to all participants and start cooldown immediately
        for (UUID playerId : instance.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            // markCompleted starts the cooldown and returns whether this was the player's first
            // completion, which decides the one-time rewards.
            boolean firstTime = progressData.markCompleted(playerId, def.getId(), cooldownSeconds, currentTick);
            applyAssignmentRewards(instance, p, server, firstTime);

            p.m_213846_(Component.m_237113_("Assignment completed!")
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)));

            // Show countdown message to player
            p.m_213846_(Component.m_237113_("Returning in 10 seconds...")
                .m_130938_(style -> style.m_178520_(0xFFFF55)));
        }

        // === SCHEDULE DELAYED TELEPORT ===
        // Store in pending teleports with a 10-second countdown at 20 ticks/second
        long teleportAtTick = currentTick + (10 * 20);
        // Example: completing at tick 5000 stores 5200, and tickPendingCompletions ends the
        // assignment on the first call where the overworld time is at least 5200.
        pendingTeleportCountdowns.put(instance.getId(), teleportAtTick);
        // The pending flag makes handleStuckCommand refuse and is passed to the contract manager
        // when the assignment ends.
        instance.setCompletionPending(true);

        LOGGER.info("[Assignments] Assignment {} completed, teleport scheduled in {} seconds", instance.getId(), COMPLETION_COUNTDOWN_SECONDS);
    }

    /**
     * Process pending teleports after completion.
     * Call this from a server tick event handler.
     */
    public void tickPendingCompletions(MinecraftServer server) {
        // Cheap exit for the common case with no countdowns running.
        if (pendingTeleportCountdowns.isEmpty()) {
            return;
        }

        // Get current game time
        long currentTick = server.m_129783_().m_46467_();

        // Due ids are collected first and removed afterwards, so the map is not changed while its
        // entries are being read.
        List<UUID> toProcess = new ArrayList<>();
        for (Map.Entry<UUID, Long> entry : pendingTeleportCountdowns.entrySet()) {
            if (currentTick >= entry.getValue()) {
                toProcess.add(entry.getKey());
            }
        }

        for (UUID assignmentId : toProcess) {
            // The entry is removed even when the instance has already ended, so stale countdowns
            // do not stay in the map.
            pendingTeleportCountdowns.remove(assignmentId);
            AssignmentInstance instance = activeAssignments.get(assignmentId);
            if (instance != null) {
                LOGGER.info("[Assignments] Processing delayed teleport for assignment {}", assignmentId);
                // endAssignment performs the actual return and cleanup; its contract call sees the
                // pending flag as true.
                endAssignment(instance, server);
            }
        }
    }

    /**
     * Check if an assignment is in completion countdown state.
     */
    public boolean isInCompletionCountdown(UUID assignmentId) {
        // Keyed by instance id, not player id; true from completeSuccess until the tick that ends
        // it.
        return pendingTeleportCountdowns.containsKey(assignmentId);
    }
    /**
     * Give full rewards for this assignment to a player.
     *
     * If firstTime == true  -> give quest reward (first completion).
     * Every completion      -> give repeat reward and roll random rewards.
     */
    private void applyAssignmentRewards(AssignmentInstance instance,
                                        ServerPlayer player,
                                        MinecraftServer server,
                                        boolean firstTime) {

        // Override data takes priority over the definition's rewards for both the first-time and
        // the repeat reward.
        AssignmentDefinition def = instance.getDefinition();
        ResourceLocation assignmentId = def.getId();
        
        // Always use the server's overworld SavedData storage
        ServerLevel storageLevel = server.m_129783_();
        // Overrides are read from the overworld's storage, so they are shared by all levels.
        AssignmentRewardOverridesData rewardData = AssignmentRewardOverridesData.get(storageLevel);

        // 1) One-time quest reward on first completion (with override support)
        if (firstTime) {
            ItemStack questOverride = rewardData.getQuestReward(assignmentId);
            // A non-empty override stack replaces the definition's quest reward; an empty one
            // falls back to it.
            if (!questOverride.m_41619_()) {
                giveStackReward(player, questOverride, true);
            } else {
                giveReward(player, def.getQuestReward(), true);
            }
        }

        // 2) Repeat (per-completion) reward (with override support)
        ItemStack repeatOverride = rewardData.getRepeatReward(assignmentId);
        // Runs on every completion, including the first, so a first clear yields both rewards.
        if (!repeatOverride.m_41619_()) {
            giveStackReward(player, repeatOverride, false);
        } else {
            giveReward(player, def.getRepeatReward(), false);
        }

        // 3) Random rewards (each has 0..1 chance)
        List<AssignmentRewardOverridesData.RandomReward> randomRewards =
                rewardData.getRandomRewards(assignmentId);

        if (randomRewards != null && !randomRewards.isEmpty()) {
            for (AssignmentRewardOverridesData.RandomReward rr : randomRewards) {
                // Empty stacks and chances of zero or below are skipped without drawing a roll.
                if (rr.stack.m_41619_()) continue;
                if (rr.chance <= 0.0) continue;
                // Simple roll
                double roll = player.m_217043_().m_188500_();
                // Each entry rolls separately with the player's random source; e.g. chance 0.25
                // gives the stack whenever the roll is at most 0.25, and several entries can pay
                // out in one completion.
                if (roll <= rr.chance) {
                    giveStackReward(player, rr.stack, false);
                }
            }
        }

        // 4) Advancement rewards from the overrides data
        applyAdvancementRewards(server, player, assignmentId, firstTime);
    }

    /**
     * Mirrors the item rewards with advancements: quest on first completion, repeat every time,
     * then independent random rolls.
     */
    private void applyAdvancementRewards(MinecraftServer server,
                                         ServerPlayer player,
                                         ResourceLocation assignmentId,
                                         boolean firstTime) {
        // Missing server, player or id skips all advancement rewards.
        if (server == null || player == null || assignmentId == null) return;

        // Always use overworld storage for world-persistent advancement rewards
        ServerLevel storageLevel = server.m_129783_();
        // No overworld means no override storage, so nothing is granted.
        if (storageLevel == null) return;

        AssignmentAdvancementOverridesData advData = AssignmentAdvancementOverridesData.get(storageLevel);

        if (firstTime) {
            ResourceLocation questAdv = advData.getQuestAdvancement(assignmentId);
            if (questAdv != null) {
                grantWholeAdvancement(player, questAdv);
            }
        }

        // Per-completion (repeat) advancement
        ResourceLocation repeatAdv = advData.getRepeatAdvancement(assignmentId);
        if (repeatAdv != null) {
            grantWholeAdvancement(player, repeatAdv);
        }

        // Null entries, entries without an id and chances of zero or below are skipped; the rest
        // roll like random items.
        for (AssignmentAdvancementOverridesData.RandomAdvancement rr : advData.getRandomAdvancements(assignmentId)) {
            if (rr == null) continue;
            if (rr.advancementId == null) continue;
            if (rr.chance <= 0.0) continue;
            if (player.m_217043_().m_188500_() <= rr.chance) {
                grantWholeAdvancement(player, rr.advancementId);
            }
        }
    }

    /**
     * Returns true when the advancement is already done or each remaining criterion has been
     * passed to the award call; false when it cannot be resolved or an exception is caught.
     */
    private boolean grantWholeAdvancement(ServerPlayer player, ResourceLocation advancementId) {
        try {
            if (player == null || advancementId == null) return false;

            MinecraftServer server = player.m_20194_();
            if (server == null) return false;

            Advancement advancement = server.m_129889_().m_136041_(advancementId);
            if (advancement == null) return false;

            AdvancementProgress prog = player.m_8960_().m_135996_(advancement);
            // An already finished advancement counts as success without awarding anything.
            if (prog.m_8193_()) return true;

            // Award every remaining criterion
            for (String criterion : prog.m_8219_()) {
                // The loop goes over the criteria the progress reports as remaining and awards
                // each one.
                player.m_8960_().m_135988_(advancement, criterion);
            }

            return true;
        } catch (Exception e) {
            // Exceptions are logged with the id and player name, and the caller gets false.
            LOGGER.warn("Failed to grant advancement {} to {}", advancementId, player.m_7755_().getString(), e);
            return false;
        }
    }
    // Helper: give an override stack reward + show chat line.
    private void giveStackReward(ServerPlayer player, ItemStack stack, boolean firstTime) {
        // Empty stacks give nothing and print no chat line.
        if (stack.m_41619_()) return;

        // The reward is handed out through copy, not the stored override stack.
        ItemStack copy = stack.m_41777_();
        Component name = copy.m_41786_(); // taken before add() empties the copy
        boolean added = player.m_150109_().m_36054_(copy);
        // If the inventory call reports failure, the same copy is passed to m_36176_ instead.
        if (!added) {
            player.m_36176_(copy, false);
        }

        String prefix = firstTime
                ? "You received a first-time reward: "
                : "You received a repeat reward: ";

        player.m_213846_(Component.m_237113_(prefix)
                .m_7220_(name)
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)));
    }

    /**
     * Every online participant is told first; endAssignment then removes entities and sends
     * players back.
     */
    private void completeFailure(AssignmentInstance instance, MinecraftServer server) {
        for (UUID playerId : instance.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            p.m_213846_(Component.m_237113_("Assignment failed.")
                .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
        }

        // The pending flag stays false on this path unless a countdown was already running.
        endAssignment(instance, server);
    }

    /**
     * Force-remove a player from their assignment and clean up state.
     */
    public boolean forceRemovePlayer(UUID playerId) {
        // Removing the mapping first means the return is true whenever the player had a mapping,
        // even if the instance is already gone.
        UUID assignmentId = assignmentByPlayer.remove(playerId);
        if (assignmentId == null) {
            return false;
        }

        AssignmentInstance instance = activeAssignments.get(assignmentId);
        // With no instance left only the mapping is dropped; there is no teleport here, the player
        // stays where they are.
        if (instance != null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                ServerPlayer player = server.m_6846_().m_11259_(playerId);
                if (player != null) {
                    // Buffs are only stripped from a player who is online.
                    cleanupPlayerMissionBuffs(instance, player);
                }
            }
            // Once the participant is removed, endAssignment no longer teleports or cleans up this
            // player.
            instance.getParticipants().remove(playerId);
            LOGGER.info("[Assignments] Force-removed player {} from assignment {}", playerId, assignmentId);

            // Cleanup empty assignments to free up the arena
            if (instance.getParticipants().isEmpty()) {
                // The last participant leaving ends the instance and frees the arena; no one is
                // left to teleport.
                LOGGER.info("[Assignments] No participants left, cleaning up assignment {}", assignmentId);
                MinecraftServer currentServer = ServerLifecycleHooks.getCurrentServer();
                if (currentServer != null) {
                    endAssignment(instance, currentServer);
                } else {
                    // Without a server only the instance and its mob mappings are dropped; no
                    // entities are removed.
                    activeAssignments.remove(assignmentId);

                    // Drop the mob mappings of this assignment
                    instance.getMobIds().forEach(mobId -> assignmentByMob.remove(mobId));
                }
            }
        }

        return true;
    }

    /**
     * Builds a stack from the definition's item id and count and hands it to the player; unknown
     * items log a warning and give nothing.
     */
    private void giveReward(ServerPlayer player, AssignmentDefinition.Reward reward, boolean firstTime) {
        if (reward == null) return;

        ResourceLocation itemId = reward.getItem();
        // Counts below 1 become 1, and the shown count uses the same clamped value.
        int count = Math.max(1, reward.getCount());
        Item item = ForgeRegistries.ITEMS.getValue(itemId);

        if (item == null) {
            LOGGER.warn("Unknown reward item {} in assignment", itemId);
            return;
        }

        ItemStack stack = new ItemStack(item, count);
        // Same fallback as giveStackReward when the inventory call reports failure.
        boolean added = player.m_150109_().m_36054_(stack);
        if (!added) {
            player.m_36176_(stack, false);
        }

        String text = firstTime
            ? "You received a first-time reward: " + count + "× " + item.m_41466_().getString()
            : "You received a repeat reward: " + count + "× " + item.m_41466_().getString();

        player.m_213846_(Component.m_237113_(text)
            .m_130938_(style -> style.m_178520_(0x55FFAA).m_131136_(true)));
    }

    /**
     * Handle /assignment stuck command.
     * 
     * Logic:
     * 1. Check if player is in an assignment
     * 2. Allow if no assignment mobs are alive in the arena level, or the player is outside the arena dimension
     * 3. Otherwise reject
     * 4. Teleport player to their stored source location
     * 5. Remove player from assignment
     * 6. Maintain 60-second cooldown per player
     */
    public String handleStuckCommand(ServerPlayer player, MinecraftServer server) {
        // Returns a chat string in every case; only the success path records the cooldown, so
        // refused attempts can be retried at once.
        UUID playerId = player.m_20148_();
        long currentTime = System.currentTimeMillis();
        
        // Check cooldown (based on system clock, not ticks)
        Long lastUsed = stuckCommandCooldowns.get(playerId);
        if (lastUsed != null) {
            // Whole seconds by integer division; e.g. a second use 59.9 seconds later gives 59
            // elapsed and 60 - 59 = 1 second remaining.
            long elapsedSeconds = (currentTime - lastUsed) / 1000L;
            if (elapsedSeconds < STUCK_COMMAND_COOLDOWN_SECONDS) {
                long remaining = STUCK_COMMAND_COOLDOWN_SECONDS - elapsedSeconds;
                return "§cYou must wait " + remaining + " seconds before using this command again.";
            }
        }
        
        // Check if player is in an assignment
        UUID assignmentId = assignmentByPlayer.get(playerId);
        // Only mapped players can use the command.
        if (assignmentId == null) {
            return "§cYou are not in an assignment.";
        }
        
        AssignmentInstance instance = activeAssignments.get(assignmentId);
        if (instance == null) {
            // A mapping to an ended instance is dropped and reported as released; no teleport
            // happens and the cooldown is not set.
            assignmentByPlayer.remove(playerId);
            return "§aYou have been released from a stale assignment.";
        }
        
        // Don't allow stuck command during completion countdown
        if (instance.isCompletionPending()) {
            // During the countdown, endAssignment will return the player anyway.
            return "§eThe assignment is already completing. Please wait for teleport.";
        }
        
        // Check if any mission mobs are still alive in the arena level
        boolean allMobsDead = true;
        // If the arena level is not loaded the loop is skipped and all mobs count as dead, which
        // allows the command.
        ServerLevel arenaLevel = server.m_129880_(instance.getArenaLevel());
        if (arenaLevel != null) {
            for (UUID mobId : instance.getMobIds()) {
                Entity entity = arenaLevel.m_8791_(mobId);
                // The first live tracked mob found ends the scan.
                if (entity != null && entity.m_6084_()) {
                    allMobsDead = false;
                    break;
                }
            }
        }
        
        // Also check if player is outside arena dimension (they might be stuck)
        boolean notInArena = !player.m_9236_().m_46472_().equals(instance.getArenaLevel());
        
        // Allowed when no tracked mob is alive or the player is in a different dimension than the
        // arena; refused only when both fail.
        if (!allMobsDead && !notInArena) {
            return "§cYou can only use this command when stuck. The mission is still active.";
        }
        
        // Update cooldown (based on system clock, not game ticks)
        stuckCommandCooldowns.put(playerId, currentTime);
        
        // Remove player from assignment
        assignmentByPlayer.remove(playerId);
        // Participant and mapping are removed before the teleport so endAssignment later skips
        // this player.
        instance.getParticipants().remove(playerId);

        // Clean up assignment buffs and restore pre-mission effects
        cleanupPlayerMissionBuffs(instance, player);
        
        // Teleport player back to their source location using recorded per-player source
        ResourceKey<Level> playerSourceKey = instance.getPlayerSourceLevel(playerId);
        // Source fallback order is the player's own recorded level, then the instance-wide source,
        // then the overworld.
        ServerLevel playerSourceLevel = (playerSourceKey != null) ? server.m_129880_(playerSourceKey) : null;
        
        if (playerSourceLevel == null) {
            // Fallback to global source level
            playerSourceLevel = server.m_129880_(instance.getSourceLevel());
            if (playerSourceLevel == null) {
                playerSourceLevel = server.m_129783_();
            }
        }
        
        BlockPos playerSourcePos = instance.getPlayerSourcePos(playerId);
        // Position fallback order is the player's recorded spot, then the instance-wide spot, then
        // the player's current position.
        if (playerSourcePos == null) {
            // Fallback to global source position
            BlockPos globalPos = instance.getSourcePos();
            if (globalPos != null) {
                playerSourcePos = globalPos;
            } else {
                playerSourcePos = player.m_20183_();
            }
        }
        
        // Lands on the block centre like the arena teleport.
        player.m_8999_(
            playerSourceLevel,
            playerSourcePos.m_123341_() + 0.5,
            playerSourcePos.m_123342_(),
            playerSourcePos.m_123343_() + 0.5,
            player.m_146908_(),
            player.m_146909_()
        );
        
        LOGGER.info("[Assignments] Player {} used stuck command to leave assignment {}", 
            player.m_7755_().getString(), assignmentId);
        
        // If all players have left, clean up the assignment
        if (instance.getParticipants().isEmpty()) {
            // The last participant leaving ends the assignment and removes its remaining mobs and
            // companions.
            endAssignment(instance, server);
        }
        
        return "§aYou have been teleported back. If this was an error, please report it.";
    }

    /**
     * Shared end path for success, failure, force removal and the stuck command; it unregisters
     * the instance, removes its team, mobs and companions, strips buffs and sends players back.
     */
    private void endAssignment(AssignmentInstance instance, MinecraftServer server) {
        UUID assignmentInstanceId = instance.getId();
        // Removal comes first, so lookups made during the rest of the cleanup already see the
        // instance as ended.
        activeAssignments.remove(assignmentInstanceId);
        // An assignment started through a contract frees its players' contract entries.
        ContractManager.get(server).onAssignmentCompleted(server, instance, instance.isCompletionPending());

        // When the arena level is not loaded the team and entity steps are skipped, but the id
        // lists are still cleared below.
        ServerLevel arenaLevel = server.m_129880_(instance.getArenaLevel());

        if (arenaLevel != null) {
            // Removed here as well as in the rollback path of startAssignment.
            cleanupAssignmentTeam(arenaLevel, instance);
        }

        // Remove remaining mission mobs
        if (arenaLevel != null) {
            // Copies the list before looping so the loop is independent of the list being cleared
            // right after; mappings are removed even when the entity is not found.
            for (UUID mobId : new ArrayList<>(instance.getMobIds())) {
                assignmentByMob.remove(mobId);
                Entity entity = arenaLevel.m_8791_(mobId);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
        }

        if (arenaLevel != null) {
            // Companions get the same treatment, and this is where their reverse mappings are
            // removed.
            for (UUID companionId : new ArrayList<>(instance.getCompanionIds())) {
                assignmentByCompanion.remove(companionId);
                Entity entity = arenaLevel.m_8791_(companionId);
                if (entity != null) {
                    entity.m_146870_();
                }
            }
        }

        // Clearing the lists means a later onMobKilled for this instance finds no tracked mob.
        instance.getMobIds().clear();
        instance.getCompanionIds().clear();

        // Clear all player assignments and teleport back
        for (UUID playerId : instance.getParticipants()) {
            // Remove from assignment tracking before teleporting
            assignmentByPlayer.remove(playerId);

            // The mapping is removed before the online check, so offline participants are also
            // released.
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            // Clean up assignment buffs and restore pre-mission effects
            cleanupPlayerMissionBuffs(instance, p);

            // Dead players get their buffs stripped but are not teleported; they appear at the
            // shared respawn point set at start.
            if (!p.m_6084_()) continue;

            // Use the stored per-player source level/pos so each player returns to their own place
            ResourceKey<Level> playerSourceKey = instance.getPlayerSourceLevel(playerId);
            // Same level fallback order as handleStuckCommand: own recorded level, instance-wide
            // source, then the overworld.
            ServerLevel playerSourceLevel = (playerSourceKey != null) ? server.m_129880_(playerSourceKey) : null;

            if (playerSourceLevel == null) {
                // Fallback to global source if mapping missing
                playerSourceLevel = server.m_129880_(instance.getSourceLevel());
                if (playerSourceLevel == null) {
                    playerSourceLevel = server.m_129783_();
                }
            }

            BlockPos playerSourcePos = instance.getPlayerSourcePos(playerId);
            if (playerSourcePos == null) {
                BlockPos globalPos = instance.getSourcePos();
                if (globalPos != null) {
                    playerSourcePos = globalPos;
                } else {
                    playerSourcePos = p.m_20183_();
                }
            }

            // Each living online participant is returned to their own source when recorded,
            // centred on the block.
            p.m_8999_(
                playerSourceLevel,
                playerSourcePos.m_123341_() + 0.5,
                playerSourcePos.m_123342_(),
                playerSourcePos.m_123343_() + 0.5,
                p.m_146908_(),
                p.m_146909_()
            );
        }
    }


}
