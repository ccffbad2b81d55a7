/*
 * Runs contracts on the server: it starts one for a host and the eligible members of a matching
 * party, spawns its mobs, settles the contract when the last mob dies or the host dies, pays
 * rewards and moves it into cooldown. Three maps hold the shared state: activeContracts keeps each
 * created instance by id, while contractByMob and contractByPlayer map mob and player UUIDs back
 * to a contract id so event hooks can find the instance. startContract checks eligibility, asks
 * the arena manager for a location, creates the instance, registers participants and then spawns
 * mobs, each registered through registerMob. onMobKilled and onPlayerDied lead to completeSuccess,
 * completeStolen or completeFailure, and each of those ends in moveToCooldown, which removes
 * leftover mobs and drops the mappings so those players can start again. One shared manager is
 * reached through get, which replaces it when a different server is passed.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * In-memory contract manager for per-player contract instances.
 * Also handles completion, failure, respawn, and reward application.
 */
public class AssignmentContractManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Created lazily on first get, and created again when a different server is passed, so
     * in-memory maps do not carry over between server sessions.
     */
    private static AssignmentContractManager INSTANCE;
    /**
     * The server the current INSTANCE was built for, compared by reference in get.
     */
    private static MinecraftServer INSTANCE_SERVER;

    /**
     * A null server never forces a rebuild: it returns the existing manager, or a new one that
     * remembers a null server if none exists, and the next non-null server then rebuilds it and
     * discards its maps.
     */
    public static AssignmentContractManager get(MinecraftServer server) {
        if (INSTANCE == null || (server != null && server != INSTANCE_SERVER)) {
            INSTANCE = new AssignmentContractManager();
            INSTANCE_SERVER = server;
        }
        return INSTANCE;
    }

    /**
     * Keyed by instance id; an instance is still here after it enters COOLDOWN, so getInstance and
     * getActiveContracts still find it.
     */
    private final Map<UUID, AssignmentContractInstance> activeContracts = new HashMap<>();
    /**
     * Mob UUID to owning contract id; the entry goes when the mob is reported killed or when
     * cleanupMappings removes the contract's mobs.
     */
    private final Map<UUID, UUID> contractByMob = new HashMap<>();
    /**
     * Player UUID to contract id; a key here means the player counts as already in a contract,
     * which blocks starting or joining another.
     */
    private final Map<UUID, UUID> contractByPlayer = new HashMap<>();

    private AssignmentContractManager() {}

    /**
     * Creates an UNCLAIMED instance with a random id and stores it in activeContracts; host,
     * participants and state are left for the caller, as startContract sets them next. Only the
     * level's key is kept, so cleanupMappings looks the level up again from the server.
     */
    public AssignmentContractInstance createInstance(
            ContractDefinition contractDef,
            AssignmentDefinition assignmentDef,
            ServerLevel arenaLevel,
            BlockPos arenaCenter
    ) {
        UUID id = UUID.randomUUID();
        AssignmentContractInstance instance =
                new AssignmentContractInstance(id, contractDef, assignmentDef, arenaLevel.m_46472_(), arenaCenter);
        activeContracts.put(id, instance);
        return instance;
    }

    /**
     * A player already mapped to another contract is silently remapped to this one, so callers
     * check contractByPlayer first, as startContract does.
     */
    public void registerParticipant(AssignmentContractInstance instance, ServerPlayer player) {
        UUID pid = player.m_20148_();
        instance.addParticipant(pid);
        contractByPlayer.put(pid, instance.getId());
    }

    /** Helper to remove a player from a contract (party leave, etc.). */
    public void unregisterParticipant(AssignmentContractInstance instance, UUID playerId) {
        // Removes only the player's link; host id and state are untouched, so removing the host
        // leaves hostId pointing at them.
        instance.removeParticipant(playerId);
        contractByPlayer.remove(playerId);
    }

    /**
     * Linking the mob both ways lets onMobKilled find its contract from the mob's UUID alone.
     */
    public void registerMob(AssignmentContractInstance instance, Mob mob) {
        UUID mobId = mob.m_20148_();
        instance.addMobId(mobId);
        contractByMob.put(mobId, instance.getId());
    }

    /**
     * A read-only view over the live map, not a snapshot, so instances added later show up in it.
     */
    public Collection<AssignmentContractInstance> getActiveContracts() {
        return Collections.unmodifiableCollection(activeContracts.values());
    }

    public AssignmentContractInstance getInstance(UUID id) {
        return activeContracts.get(id);
    }

    // ================= START CONTRACT =================

    /**
     * Start a contract for the given host player.
     *
     * Behavior:
     *  - Host is required; only they may initiate.
     *  - If host is in a party and the party's assignment+giver exactly match this contract:
     *      -> all eligible party members are treated as participants.
     *  - For each candidate:
     *      -> must not already be in a contract
     *      -> must pass tag requirements
     *      -> must not be on cooldown for this assignment
     *  - Total eligible players must be within [minPlayers, maxPlayers].
     *  - Arena and mobs are spawned.
     */
    public void startContract(ContractDefinition contractDef, ServerPlayer host) {
        // Without a server the start stops and the host gets no message.
        MinecraftServer server = host.m_20194_();
        if (server == null) return;

        // The contract names only an assignment id; the full definition, with cooldown, party
        // size, arena and mobs, is looked up on every start.
        AssignmentDefinition def = AssignmentDefinitions.get(server, contractDef.getAssignmentId());
        if (def == null) {
            host.m_213846_(
                    Component.m_237113_("This contract's assignment is missing or invalid.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFF5555)
                                    .m_131136_(true)
                            )
            );
            return;
        }

        UUID hostId = host.m_20148_();

        // Host already in a contract?
        if (contractByPlayer.containsKey(hostId)) {
            host.m_213846_(
                    Component.m_237113_("You are already in a contract.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFF5555)
                                    .m_131136_(true)
                            )
            );
            return;
        }

        // Cooldown cache
        int cooldownSeconds = def.getCooldownSeconds();
        // Progress data and the tick are loaded only when a cooldown applies; with a cooldown of
        // zero or less both keep these defaults and the per-candidate cooldown check below is
        // skipped.
        AssignmentProgressData progress = null;
        long currentTick = 0L;
        if (cooldownSeconds > 0) {
            progress = AssignmentProgressData.get(server);
            currentTick = host.m_9236_().m_46467_();

            if (progress.isOnCooldown(hostId, def.getId(), cooldownSeconds, currentTick)) {
                long remainingSeconds =
                        progress.getRemainingSeconds(hostId, def.getId(), cooldownSeconds, currentTick);
                // Example: 125 remaining seconds gives minutes 2 and secondsLeft 5, shown as "2m
                // 5s".
                long minutes = remainingSeconds / 60;
                long secondsLeft = remainingSeconds % 60;

                host.m_213846_(
                        Component.m_237113_("You must wait " + minutes + "m " + secondsLeft + "s before retrying this contract.")
                                .m_130938_(style -> style
                                        .m_178520_(0xFFAA00)
                                        .m_131136_(true)
                                )
                );
                return;
            }
        }

        // Gather candidates: host + (optional) party members if party matches contract.
        List<ServerPlayer> candidatePlayers = new ArrayList<>();
        // The host goes first and passes the same checks as members; the host-already-in-contract
        // case was rejected above, so that check below can only trip for members.
        candidatePlayers.add(host);

        AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
        // Members join only when the host leads a party bound to this exact assignment and giver;
        // Objects.equals makes two null giver ids count as a match.
        AssignmentParty party = partyManager.getPartyForHost(hostId);

        if (party != null
                && def.getId().equals(party.getAssignmentId())
                && Objects.equals(def.getGiverId(), party.getGiverId())) {

            for (UUID memberId : party.getMembers()) {
                // The host is already in the list, and skipping them here stops them being added
                // twice.
                if (memberId.equals(hostId)) continue;

                ServerPlayer member = server.m_6846_().m_11259_(memberId);
                // Members whose lookup returns null are dropped without a message and do not count
                // toward the player minimum.
                if (member == null) continue;

                candidatePlayers.add(member);
            }
        }

        // Filter candidates by eligibility.
        List<ServerPlayer> eligiblePlayers = new ArrayList<>();
        // A candidate who fails a check is left out of eligiblePlayers. When the host fails the
        // in-contract or tag check, no message names that cause, and the host is only dropped from
        // the count.
        for (ServerPlayer p : candidatePlayers) {
            UUID pid = p.m_20148_();

            // Already in a contract?
            if (contractByPlayer.containsKey(pid)) {
                if (!pid.equals(hostId)) {
                    host.m_213846_(
                            Component.m_237113_(p.m_7755_().getString() + " is already in another contract.")
                                    .m_130938_(style -> style
                                            .m_178520_(0xFFAA00)
                                            .m_131136_(true)
                                    )
                    );
                    p.m_213846_(
                            Component.m_237113_("You are already in a contract; you can't join another yet.")
                                    .m_130938_(style -> style
                                            .m_178520_(0xFFAA00)
                                            .m_131136_(true)
                                    )
                    );
                }
                continue;
            }

            // Tag requirements.
            if (!RequestStartAssignmentPacket.passesTagRequirements(p, def)) {
                if (!pid.equals(hostId)) {
                    host.m_213846_(
                            Component.m_237113_(p.m_7755_().getString() + " does not meet the requirements.")
                                    .m_130938_(style -> style
                                            .m_178520_(0xFF5555)
                                            .m_131136_(true)
                                    )
                    );
                    p.m_213846_(
                            Component.m_237113_("You do not meet the requirements for this contract.")
                                    .m_130938_(style -> style
                                            .m_178520_(0xFF5555)
                                            .m_131136_(true)
                                    )
                    );
                }
                continue;
            }

            // Cooldown.
            if (cooldownSeconds > 0 && progress != null
                    && progress.isOnCooldown(pid, def.getId(), cooldownSeconds, currentTick)) {
                // progress is loaded only when cooldownSeconds > 0, which the condition above also
                // tests.
                long remainingSeconds =
                        progress.getRemainingSeconds(pid, def.getId(), cooldownSeconds, currentTick);
                long minutes = remainingSeconds / 60;
                long secondsLeft = remainingSeconds % 60;

                if (!pid.equals(hostId)) {
                    host.m_213846_(
                            Component.m_237113_(
                                    p.m_7755_().getString()
                                            + " is on cooldown (" + minutes + "m " + secondsLeft + "s)."
                            ).m_130938_(style -> style
                                    .m_178520_(0xFFAA00)
                                    .m_131136_(true)
                            )
                    );
                }

                // Unlike the two checks above, this message goes to the candidate even when the
                // candidate is the host.
                p.m_213846_(
                        Component.m_237113_(
                                "You must wait " + minutes + "m " + secondsLeft + "s before retrying this contract."
                        ).m_130938_(style -> style
                                .m_178520_(0xFFAA00)
                                .m_131136_(true)
                        )
                );
                continue;
            }

            // If we got here, this player is eligible.
            eligiblePlayers.add(p);
        }

        // Enforce min/max players.
        int minPlayers = Math.max(1, def.getMinPlayers());
        // minPlayers is at least 1 and maxPlayers never below it. Example: a config of min 0, max
        // 0 becomes the range 1 to 1, and min 4, max 2 becomes 4 to 4.
        int maxPlayers = Math.max(minPlayers, def.getMaxPlayers());
        int count = eligiblePlayers.size();

        if (count < minPlayers) {
            host.m_213846_(
                    Component.m_237113_(
                            "This contract requires between " + minPlayers + " and " + maxPlayers
                                    + " players; only " + count + " eligible player(s) right now."
                    ).m_130938_(style -> style
                            .m_178520_(0xFFAA00)
                            .m_131136_(true)
                    )
            );
            return;
        }

        if (count > maxPlayers) {
            host.m_213846_(
                    Component.m_237113_(
                            "This contract allows at most " + maxPlayers
                                    + " players; you currently have " + count + " eligible players."
                    ).m_130938_(style -> style
                            .m_178520_(0xFFAA00)
                            .m_131136_(true)
                    )
            );
            return;
        }

        // Arena type + radius → find free / prepare arena.
        String arenaType = def.getArenaType();
        int arenaRadius = def.getArenaRadius();
        // A missing or empty arena type, or a radius of zero or less, stops the start before any
        // arena work; nothing has been registered yet, so there is nothing to undo.
        if (arenaType == null || arenaType.isEmpty() || arenaRadius <= 0) {
            host.m_213846_(
                    Component.m_237113_("This contract's assignment has no arena configured yet.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFFAA00)
                                    .m_131136_(true)
                            )
            );
            return;
        }

        AssignmentManager assignmentManager = AssignmentManager.get(server);

        // The arena manager gets every running assignment and every contract instance; a null
        // result is reported to the host as no free arena.
        AssignmentArenaManager.ArenaLocation loc =
                AssignmentArenaManager.prepareArenaForContract(server,assignmentManager.getActiveAssignments(), getActiveContracts(), def);
        if (loc == null) {
            host.m_213846_(
                    Component.m_237113_("No free arenas are available for this contract right now.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFFAA00)
                                    .m_131136_(true)
                            )
            );
            return;
        }

        ServerLevel arenaLevel = loc.level();
        BlockPos arenaCenter = loc.center();

        // Create the contract instance.
        AssignmentContractInstance instance =
                createInstance(contractDef, def, arenaLevel, arenaCenter);

        // The host id is recorded even when the host was filtered out of eligiblePlayers;
        // onPlayerDied compares against it.
        instance.setHostId(hostId);
        instance.setState(AssignmentContractInstance.State.IN_PROGRESS);

        // Register all eligible players as participants.
        for (ServerPlayer p : eligiblePlayers) {
            // Participants are registered before spawning so that, if no mob spawns,
            // completeFailure can message them and cleanup can remove their mappings.
            registerParticipant(instance, p);
        }

        // Spawn mobs for this contract.
        spawnMobsForContract(instance, arenaLevel, host);
        // With no mobs, onMobKilled could never settle the contract, so it fails at once, which
        // messages participants and moves it to COOLDOWN.
        if (instance.getMobIds().isEmpty()) {
            LOGGER.warn("No mobs spawned for contract assignment {}", def.getId());
            completeFailure(instance, server);
            return;
        }

        // Notify players that the contract has started.
        for (ServerPlayer p : eligiblePlayers) {
            p.m_213846_(
                    Component.m_237113_("Contract started: " + contractDef.getId())
                            .m_130938_(style -> style
                                    .m_178520_(0x55FF55)
                                    .m_131136_(true)
                            )
            );
        }
    }

    /**
     * Called when a mob that belongs to a contract dies or is otherwise removed.
     * If the last contract mob was killed by one of the participants,
     * the contract is completed successfully.
     */
    public void onMobKilled(Mob mob, Entity killerEntity) {
        if (mob.m_9236_().f_46443_) return; // server-side only

        UUID mobId = mob.m_20148_();
        // The lookup also removes the mapping, so a second report for the same mob finds nothing
        // and returns; one mob can settle a contract only once.
        UUID contractId = contractByMob.remove(mobId);
        if (contractId == null) {
            // Not a contract mob we track.
            return;
        }

        AssignmentContractInstance instance = activeContracts.get(contractId);
        if (instance == null) {
            return;
        }

        // Remove the mob from the contract's mob set.
        instance.removeMobId(mobId);

        // Only treat it as a contract completion if a participant landed the final kill.
        ServerPlayer killerPlayer = null;
        // Any killer that is not a ServerPlayer, or a null killer, leaves killerPlayer null, so
        // the final kill cannot count as a participant's.
        if (killerEntity instanceof ServerPlayer sp) {
            killerPlayer = sp;
        }
        // This is worked out on every kill, but only the kill that empties the mob set uses it;
        // earlier kills by outsiders do not change the outcome.
        boolean killerInParty = (killerPlayer != null) && instance.getParticipants().contains(killerPlayer.m_20148_());

        // If there are still mobs, do nothing (contract continues).
        if (!instance.getMobIds().isEmpty()) {
            return;
        }

        // No reward if a non-group member killed it, or if nobody killed it fairly (e.g. it burned).
        MinecraftServer server = ((ServerLevel) mob.m_9236_()).m_7654_();

        // Example: of three mobs, two killed by outsiders and the last by a participant still
        // gives success, because only the final kill is judged.
        if (killerInParty) {
            completeSuccess(instance, server);
        } else {
            // Mobs were cleaned up externally (creeper explosion, burning, etc.) or killed by outsiders.
            completeStolen(instance, server);
        }
    }

    /**
     * Called when a player dies. If they're in a contract and they're the host,
     * we treat this as a failure.
     */
    public void onPlayerDied(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        UUID playerId = player.m_20148_();

        // Other participants are looked up too but return below; their death leaves them in the
        // contract.
        UUID contractId = contractByPlayer.get(playerId);
        if (contractId == null) {
            return;
        }

        AssignmentContractInstance instance = activeContracts.get(contractId);
        if (instance == null) {
            return;
        }

        // Only host death fails the contract.
        if (!playerId.equals(instance.getHostId())) {
            return;
        }

        completeFailure(instance, server);
    }

    /**
     * Successful completion: all participants get quest/repeat rewards (with cooldown gating).
     */
    private void completeSuccess(AssignmentContractInstance instance, MinecraftServer server) {
        AssignmentDefinition def = instance.getAssignmentDefinition();
        ContractDefinition contractDef = instance.getContractDefinition();

        AssignmentProgressData progressData = AssignmentProgressData.get(server);
        UUID hostId = instance.getHostId();

        // The tick stamped into completion data comes from the host's level, then from the
        // server's m_129783_ level if the host lookup is null, and stays 0 if both are missing.
        ServerPlayer host = server.m_6846_().m_11259_(hostId);
        long currentTick = 0L;
        if (host != null) {
            currentTick = host.m_9236_().m_46467_();
        } else if (server.m_129783_() != null) {
            // Fall back to the overworld time if host is offline.
            currentTick = server.m_129783_().m_46467_();
        }

        int cooldownSeconds = def.getCooldownSeconds();
        ResourceLocation assignmentId = def.getId();

        // Participants the server lookup cannot find are skipped entirely: no reward, no message
        // and no completion recorded for them.
        for (UUID playerId : instance.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            // Mark completion + check if first completion (for quest reward).
            boolean firstTime = progressData.markCompleted(playerId, assignmentId, cooldownSeconds, currentTick);

            // firstTime from markCompleted decides whether the quest reward is paid on top of the
            // repeat and random rewards.
            applyAssignmentRewards(instance, p, server, firstTime);

            p.m_213846_(
                    Component.m_237113_("Contract completed!")
                            .m_130938_(style -> style
                                    .m_178520_(0x55FF55)
                                    .m_131136_(true)
                            )
            );
        }

        moveToCooldown(instance, server, contractDef);
    }

    /**
     * Failure: just notify players and respawn/cooldown.
     * No rewards.
     */
    private void completeFailure(AssignmentContractInstance instance, MinecraftServer server) {
        // Only messages are sent; nothing is written to progress data, so failing records no
        // completion for anyone here.
        for (UUID playerId : instance.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            p.m_213846_(
                    Component.m_237113_("Contract failed.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFF5555)
                                    .m_131136_(true)
                            )
            );
        }

        ContractDefinition contractDef = instance.getContractDefinition();
        moveToCooldown(instance, server, contractDef);
    }

    /**
     * Contract was completed but NOT awarded to the players because someone else
     * (or the environment) finished the objective. Used for:
     *  - non-group kills
     *  - mob cleanup (despawn, creepers, lava, etc.)
     *
     * No player rewards or completion is recorded.
     */
    private void completeStolen(AssignmentContractInstance instance, MinecraftServer server) {
        // Same flow as completeFailure with a different message, and the text names another group
        // even when no player landed the final kill.
        for (UUID playerId : instance.getParticipants()) {
            ServerPlayer p = server.m_6846_().m_11259_(playerId);
            if (p == null) continue;

            p.m_213846_(
                    Component.m_237113_("Your contract was cancelled. Another group defeated the target.")
                            .m_130938_(style -> style
                                    .m_178520_(0xFFAA00)
                                    .m_131136_(true)
                            )
            );
        }

        ContractDefinition contractDef = instance.getContractDefinition();
        moveToCooldown(instance, server, contractDef);
    }

    /**
     * Clean up mobs/participants and move the contract into COOLDOWN, scheduling respawn
     * based on respawnSeconds in the contract.
     */
    private void moveToCooldown(AssignmentContractInstance instance, MinecraftServer server, ContractDefinition contractDef) {
        // Clean participants mapping so they can start new contracts.
        cleanupMappings(instance, server);

        // The respawn time is measured on the m_129783_ level's clock, or from 0 if that level is
        // null.
        ServerLevel baseLevel = server.m_129783_();
        long currentTick = (baseLevel != null) ? baseLevel.m_46467_() : 0L;

        int respawnSeconds = Math.max(0, contractDef.getRespawnSeconds());
        // Seconds become ticks at 20 per second, and the 20L makes the product a long so large
        // values do not overflow int. Example: respawnSeconds 90 gives 1800 ticks, so a contract
        // ending at tick 5000 is due again at 6800; a negative config is clamped to 0 and is due
        // at once.
        long cooldownTicks = respawnSeconds * 20L;

        // Participants stay in the instance's own set; only their contractByPlayer entries were
        // removed, so the instance still lists who ran it.
        instance.setState(AssignmentContractInstance.State.COOLDOWN);
        instance.setNextRespawnGameTime(currentTick + cooldownTicks);
    }

    /**
     * Remove contract mobs and participant mappings.
     */
    private void cleanupMappings(AssignmentContractInstance instance, MinecraftServer server) {
        // The stored level key is looked up again. If no level is found, mobs are not removed from
        // the world and their contractByMob entries remain, though the mob set is still cleared
        // below.
        ServerLevel arenaLevel = server.m_129880_(instance.getArenaLevel());
        if (arenaLevel != null) {
            // Kill any remaining mobs.
            for (UUID mobId : new ArrayList<>(instance.getMobIds())) {
                contractByMob.remove(mobId);
                Entity e = arenaLevel.m_8791_(mobId);
                if (e != null) {
                    e.m_146870_();
                }
            }
        }
        instance.getMobIds().clear();

        // Loops over a copy and removes only the map entries; the participant set itself is left
        // as it is.
        for (UUID playerId : new ArrayList<>(instance.getParticipants())) {
            contractByPlayer.remove(playerId);
        }
    }

    // ================= MOB SPAWNING =================

    public void spawnMobsForContract(
            AssignmentContractInstance instance,
            ServerLevel level,
            ServerPlayer host
    ) {
        // Spawns the mobs listed in the assignment around the arena centre, each aimed at the
        // given host and linked to the instance through registerMob.
        BlockPos center = instance.getArenaCenter();
        AssignmentDefinition def = instance.getAssignmentDefinition();

        // An empty or missing mob list leaves the instance with no mobs, which startContract
        // treats as a failure.
        if (def.getMobs() == null || def.getMobs().isEmpty()) {
            return;
        }

        // Platform radius is the arena radius, but never less than 8.
        int platformRadius = Math.max(def.getArenaRadius(), 8);

        for (AssignmentDefinition.MobConfig mobCfg : def.getMobs()) {
            ResourceLocation typeId = mobCfg.getEntityType();
            // An unknown type id is logged and skipped, and the other mob entries still spawn.
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            if (entityType == null) {
                LOGGER.warn("Unknown entity type {} in contract assignment {}", typeId, def.getId());
                continue;
            }

            // Counts and radii below 1 are raised to 1, so each entry whose type builds a Mob
            // spawns at least one.
            int count = Math.max(1, mobCfg.getCount());
            int configuredRadius = Math.max(1, mobCfg.getSpawnRadius());

            // Clamp radius so mobs spawn at least one block inside the platform edge.
            int spawnRadius =
                    Math.min(configuredRadius, platformRadius - 1);

            // Mobs are spaced evenly on a circle around the centre block. Example: count 4,
            // spawnRadius 5 and centre x=100, z=200 give angles 0, 90, 180 and 270 degrees and
            // positions (105.5, 200.5), (100.5, 205.5), (95.5, 200.5) and (100.5, 195.5).
            for (int i = 0; i < count; i++) {
                double angle = (Math.PI * 2.0) * i / count;
                double dx = center.m_123341_() + 0.5 + Math.cos(angle) * spawnRadius;
                double dz = center.m_123343_() + 0.5 + Math.sin(angle) * spawnRadius;
                // Every mob spawns at the centre's y, with no search for ground.
                double dy = center.m_123342_();

                Entity entity = entityType.m_20615_(level);

                if (entity instanceof Mob mob) {
                    mob.m_7678_(dx, dy, dz, level.f_46441_.m_188501_() * 360F, 0.0F);

                    // 1) Mark as assignment mob.
                    mob.m_20049_("assignment_mob");

                    // 2) Apply configured attributes (max health, damage, etc.).
                    applyAttributesFromConfig(mob, mobCfg);
                    // This read comes after applyAttributesFromConfig, so it sees any configured
                    // max health value.
                    AttributeInstance maxHealthAttr = mob.m_21051_(Attributes.f_22276_);
                    if (maxHealthAttr != null) {
                        mob.m_21153_((float) maxHealthAttr.m_22115_());
                    }

                    // Target the host of this contract instance.
                    mob.m_6710_(host);

                    // 3) Keep the mob from despawning.
                    mob.m_21530_();

                    // Register and track.
                    level.m_7967_(mob);
                    // Registered only after being added to the level and only when it is a Mob, so
                    // the mob set holds just mobs that were placed.
                    registerMob(instance, mob);
                } else {
                    LOGGER.warn("Entity type {} in contract assignment {} is not a Mob", typeId, def.getId());
                    // A built entity that is not a Mob is never added to the level or registered;
                    // the warning above is the only trace it leaves.
                    if (entity != null) {
                        entity.m_146870_();
                    }
                }
            }
        }
    }

    /**
     * Writes each configured value onto the mob's matching attribute instance. An unknown
     * attribute id, or an attribute the mob lacks, is logged and skipped so the rest still apply.
     */
    private void applyAttributesFromConfig(Mob mob, AssignmentDefinition.MobConfig cfg) {
        var attrs = cfg.getAttributes();
        if (attrs == null || attrs.isEmpty()) return;

        for (var entry : attrs.entrySet()) {
            ResourceLocation attrId = entry.getKey();
            double value = entry.getValue();

            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(attrId);
            if (attr == null) {
                LOGGER.warn("Unknown attribute {} on contract mob {}", attrId, mob);
                continue;
            }

            AttributeInstance instance = mob.m_21051_(attr);
            if (instance == null) {
                LOGGER.warn("Contract mob {} does not have attribute {}", mob, attrId);
                continue;
            }

            instance.m_22100_(value);
        }
    }

    /**
     * Pays up to three kinds of reward: the quest reward on first completion only, the repeat
     * reward every time, then the random extras. Overrides and the random list are read from data
     * attached to the server's m_129783_ level, and for quest and repeat a stored override
     * replaces the definition's reward.
     */
    private void applyAssignmentRewards(
            AssignmentContractInstance instance,
            ServerPlayer player,
            MinecraftServer server,
            boolean firstTime
    ) {
        AssignmentDefinition def = instance.getAssignmentDefinition();
        ResourceLocation assignmentId = def.getId();

        // Use overworld for persisted overrides data.
        ServerLevel storageLevel = server.m_129783_();
        AssignmentRewardOverridesData rewardData =
                AssignmentRewardOverridesData.get(storageLevel);

        if (firstTime) {
            // Quest reward: override wins if present.
            ItemStack questOverride = rewardData.getQuestReward(assignmentId);
            if (!questOverride.m_41619_()) {
                giveStackReward(player, questOverride, true);
            } else {
                giveReward(player, def.getQuestReward(), true);
            }
        }

        // Repeat reward.
        ItemStack repeatOverride = rewardData.getRepeatReward(assignmentId);
        if (!repeatOverride.m_41619_()) {
            giveStackReward(player, repeatOverride, false);
        } else {
            giveReward(player, def.getRepeatReward(), false);
        }

        // Random rewards: independent rolls against current list.
        List<AssignmentRewardOverridesData.RandomReward> randomRewards =
                rewardData.getRandomRewards(assignmentId);

        if (randomRewards != null && !randomRewards.isEmpty()) {
            // Each entry is rolled on its own, so several can pay out in one completion; an entry
            // with chance 0 or less never pays.
            for (AssignmentRewardOverridesData.RandomReward rr : randomRewards) {
                if (rr.stack.m_41619_()) continue;
                if (rr.chance <= 0.0) continue;

                if (player.m_217043_().m_188500_() <= rr.chance) {
                    giveStackReward(player, rr.stack, false);
                }
            }
        }
    }

    /**
     * The stack is copied so that the add call, which empties what it is given, leaves the stored
     * override or random-reward stack unchanged; when the add call reports failure, the copy goes
     * to m_36176_ instead.
     */
    private void giveStackReward(ServerPlayer player, ItemStack stack, boolean firstTime) {
        if (stack.m_41619_()) return;

        ItemStack copy = stack.m_41777_();
        Component name = copy.m_41786_(); // taken before add() empties the copy

        boolean added = player.m_150109_().m_36054_(copy);
        if (!added) {
            player.m_36176_(copy, false);
        }

        String prefix = firstTime
                ? "You received a first-time contract reward: "
                : "You received a repeat contract reward: ";

        player.m_213846_(
                Component.m_237113_(prefix)
                        .m_7220_(name)
                        .m_130938_(style -> style
                                .m_178520_(0x55FF55)
                                .m_131136_(true)
                        )
        );
    }

    /**
     * Builds a fresh stack from the item id, raising the count to at least 1; an unknown item id
     * is logged and nothing is given. Example: a reward with count 0 gives 1 item and the message
     * reads "1× " followed by the item name.
     */
    private void giveReward(ServerPlayer player, AssignmentDefinition.Reward reward, boolean firstTime) {
        if (reward == null) return;

        ResourceLocation itemId = reward.getItem();
        int count = Math.max(1, reward.getCount());

        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null) {
            LOGGER.warn("Unknown reward item {} in contract assignment", itemId);
            return;
        }

        ItemStack stack = new ItemStack(item, count);

        boolean added = player.m_150109_().m_36054_(stack);
        if (!added) {
            player.m_36176_(stack, false);
        }

        String text = firstTime
                ? "You received a first-time contract reward: " + count + "× " + item.m_41466_().getString()
                : "You received a repeat contract reward: " + count + "× " + item.m_41466_().getString();

        player.m_213846_(
                Component.m_237113_(text)
                        .m_130938_(style -> style
                                .m_178520_(0x55FFAA)
                                .m_131136_(true)
                        )
        );
    }
}
