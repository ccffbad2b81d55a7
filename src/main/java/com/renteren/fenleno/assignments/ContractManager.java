/*
 * Keeps in-memory contract boards keyed by trainer, pool and grade, rolls them from
 * ContractDataManager once their refresh tick passes, and lets a player take a contract from a
 * board. Taking a contract removes it from every board of that trainer. Boards exist only after
 * getVisibleContractsForTrainer has built them, so startContract can succeed only for contracts a
 * prior board lookup has offered. A start checks the party host, any existing contract, the
 * trainer cooldown and board availability. It then takes either an overworld spawn-point path
 * through ActiveContractManager or an arena path through AssignmentManager. Both paths record the
 * contract in the player and instance maps, and the two completion callbacks clear those entries
 * again.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Manages contract boards per trainer and pool.
 * 
 * Each trainer can have multiple boards (one per pool and grade).
 * Only shows contracts for that trainer (or unassigned ones) and the matching pool.
 */
public class ContractManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static ContractManager INSTANCE;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the server
     * argument is not read, so boards and maps are shared by every caller in this process.
     */
    public static ContractManager get(MinecraftServer server) {
        if (INSTANCE == null) {
            INSTANCE = new ContractManager();
        }
        return INSTANCE;
    }

    // Grade buckets, iterated in a deterministic order
    private static final String[] GRADE_ORDER = new String[] {
        "grade_grade5",
        "grade_grade4",
        "grade_grade3",
        "grade_semi2",
        "grade_grade2",
        "grade_semi1",
        "grade_grade1",
        "grade_specialgrade"
    };

    /**
     * Board state for a specific trainer + pool + grade combination.
     */
    private static class BoardState {
        final String trainerId;
        final String poolKey;
        final String gradeKey; // e.g., "grade_grade5" or "" for ungraded
        /**
         * Starts at 0, which makes a new board due on its first lookup; forceRefreshTrainer writes
         * 0 again to force a reroll.
         */
        long nextRefreshTick = 0L;
        /**
         * Contract ids offered on this board in roll order, pinned ones first and weighted picks
         * after them; ids leave the list when a player takes them or when their definition no
         * longer resolves.
         */
        final List<ResourceLocation> activeContracts = new ArrayList<>();

        BoardState(String trainerId, String poolKey, String gradeKey) {
            this.trainerId = trainerId;
            // Null pool and grade become "", so the filter comparisons and boardKey see the same
            // value for a missing key.
            this.poolKey = poolKey == null ? "" : poolKey;
            this.gradeKey = gradeKey == null ? "" : gradeKey;
        }
    }

    // Key: trainerId|poolKey|gradeKey, Value: BoardState
    private final Map<String, BoardState> boardStates = new HashMap<>();

    /**
     * One unseeded Random serves every roll, so boards differ between runs.
     */
    private final Random random = new Random();

    /**
     * Player UUID to contract id for each participant of a contract started here; while an entry
     * exists, startContract refuses that player until a completion callback or the stale-entry
     * cleanup removes it.
     */
    private final Map<UUID, ResourceLocation> activeContractByPlayer = new HashMap<>();
    /**
     * Maps an overworld contract instance id or an arena assignment instance id back to its
     * contract id, so the completion callbacks can tell which contract an instance belonged to.
     */
    private final Map<UUID, ResourceLocation> contractByAssignmentInstance = new HashMap<>();

    private ContractManager() {
    }

    /**
     * Get visible contracts for a specific trainer scoped to a pool.
     * 
     * @param server The Minecraft server
     * @param trainerId The trainer ID
     * @param poolKey The pool key to filter by (empty = no pool filter)
     * @return List of visible contract definitions
     */
    public List<ContractDefinition> getVisibleContractsForTrainer(MinecraftServer server, String trainerId, String poolKey) {
        // A missing server or trainer returns an empty list without creating any board.
        if (server == null || trainerId == null || trainerId.isEmpty()) {
            return Collections.emptyList();
        }

        ServerLevel overworld = server.m_129783_();
        // Falls back to tick 0 without an overworld; a new board still rolls because 0 >= 0.
        long currentTick = overworld != null ? overworld.m_46467_() : 0L;

        ContractDataManager dataManager = ContractDataManager.get(server);
        if (dataManager == null) {
            return Collections.emptyList();
        }

        ContractConfigData cfg = ContractConfigData.get(server);
        int refreshSeconds = cfg.getRefreshSecondsForTrainer(trainerId);
        // slotCount applies per board, so one lookup can return up to nine times slotCount
        // contracts: eight grade boards plus the ungraded one.
        int slotCount = cfg.getSlotCountForTrainer(trainerId);
        // Converts seconds to ticks at 20 per second, clamping negatives to 0; for example, 300 s
        // gives 6000 ticks, while 0 sets nextRefreshTick to the current tick, so every lookup
        // rerolls.
        long refreshIntervalTicks = Math.max(0, refreshSeconds) * 20L;

        String normalizedPoolKey = poolKey == null ? "" : poolKey;

        // For each grade bucket, ensure state is updated and (re)rolled if due
        for (String gradeKey : GRADE_ORDER) {
            // Each grade board has its own due tick, but all boards of a trainer share one
            // interval and are usually created together, so they tend to refresh together.
            BoardState state = getOrCreateBoardState(trainerId, normalizedPoolKey, gradeKey);
            boolean timeToRefresh = currentTick >= state.nextRefreshTick;
            if (timeToRefresh) {
                rollContractsForBoard(server, state, dataManager, cfg, currentTick, slotCount, refreshIntervalTicks);
            }
        }
        // Handle any ungraded bucket
        BoardState ungraded = getOrCreateBoardState(trainerId, normalizedPoolKey, "");
        boolean timeToRefreshUngraded = currentTick >= ungraded.nextRefreshTick;
        if (timeToRefreshUngraded) {
            rollContractsForBoard(server, ungraded, dataManager, cfg, currentTick, slotCount, refreshIntervalTicks);
        }

        // Aggregate in stable grade order
        List<ContractDefinition> visible = new ArrayList<>();
        // Every roll finishes before aggregation, so the result reflects freshly rolled boards;
        // exact grade matching puts each contract on at most one board here, so the list has no
        // duplicates.
        for (String gradeKey : GRADE_ORDER) {
            BoardState state = getOrCreateBoardState(trainerId, normalizedPoolKey, gradeKey);
            addBoardContractsToVisibleList(state, dataManager, visible);
        }
        // Append ungraded state (if any)
        addBoardContractsToVisibleList(ungraded, dataManager, visible);

        return visible;
    }

    /**
     * Marks every board of the trainer, across all pools and grades, as due; the reroll itself
     * happens on the next getVisibleContractsForTrainer call for each pool.
     */
    public void forceRefreshTrainer(String trainerId) {
        if (trainerId == null || trainerId.isEmpty()) {
            return;
        }
        for (BoardState state : boardStates.values()) {
            if (trainerId.equals(state.trainerId)) {
                state.nextRefreshTick = 0L;
            }
        }
    }

    private void addBoardContractsToVisibleList(BoardState state, ContractDataManager dataManager, List<ContractDefinition> out) {
        // Loops over a copy, so ids whose definition no longer resolves can be removed from the
        // live list mid-loop without a ConcurrentModificationException.
        for (ResourceLocation contractId : new ArrayList<>(state.activeContracts)) {
            ContractDefinition def = dataManager.getContract(contractId);
            if (def == null) {
                state.activeContracts.remove(contractId);
                continue;
            }
            out.add(def);
        }
    }

    private BoardState getOrCreateBoardState(String trainerId, String poolKey, String gradeKey) {
        String key = boardKey(trainerId, poolKey, gradeKey);
        // Stores the new board in the map, so later lookups and isContractAvailableOnTrainer see
        // the same object.
        return boardStates.computeIfAbsent(key, k -> new BoardState(trainerId, poolKey, gradeKey));
    }

    private String boardKey(String trainerId, String poolKey, String gradeKey) {
        String p = poolKey == null ? "" : poolKey;
        String g = gradeKey == null ? "" : gradeKey;
        // Joins the three parts with "|"; for example, trainer "a", no pool and grade_grade5 give
        // "a||grade_grade5".
        return trainerId + "|" + p + "|" + g;
    }

    /**
     * Roll contracts for a trainer's board state.
     * Only adds contracts that match: trainerId (or empty), poolKey and requiredGradeTag for the assignment.
     */
    private void rollContractsForBoard(MinecraftServer server, BoardState state, ContractDataManager dataManager,
                                       ContractConfigData cfg, long currentTick, int slotCount, long refreshIntervalTicks) {
        // Clearing first means a contract taken since the last roll can be offered again.
        state.activeContracts.clear();

        // Build candidate pool: only contracts matching trainer + pool and exact grade requirement
        List<ContractDefinition> allContracts = new ArrayList<>();
        for (ContractDefinition def : dataManager.getAllContracts()) {
            if (def == null) continue;
            // Filter by trainerId (empty trainerId = available to all)
            if (def.hasTrainerId() && !state.trainerId.equals(def.getTrainerId())) {
                continue;
            }
            // Filter by poolKey (empty = no pool filter)
            if (state.poolKey != null && !state.poolKey.isEmpty() && !state.poolKey.equals(def.getPoolKey())) {
                continue;
            }

            // Contracts whose assignment does not resolve are never offered.
            AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, def.getAssignmentId());
            if (assignmentDef == null) {
                continue;
            }
            String requiredGradeTag = assignmentDef.getRequiredGradeTag();
            String normalizedRequired = requiredGradeTag == null ? "" : requiredGradeTag;
            // Exact match: an assignment tagged grade_semi1 lands only on the grade_semi1 board,
            // an untagged one only on the ungraded board, and a tag outside GRADE_ORDER on no
            // board at all.
            if (!Objects.equals(normalizedRequired, state.gradeKey)) {
                continue;
            }
            allContracts.add(def);
        }

        // Pins are looked up by trainer and grade only, which is why the pool filter below is
        // applied to each pin.
        Set<ResourceLocation> pinned = cfg.getPinnedContracts(state.trainerId, state.gradeKey);
        // Pins fill slots first, in the set's iteration order, and stop once slotCount is reached;
        // a slotCount of 0 skips pins entirely.
        if (!pinned.isEmpty() && slotCount > 0) {
            for (ResourceLocation pinnedId : pinned) {
                if (state.activeContracts.size() >= slotCount) {
                    break;
                }

                ContractDefinition def = dataManager.getContract(pinnedId);
                if (def == null) {
                    continue;
                }

                // Re-apply trainer and pool filters to avoid stale pins
                if (def.hasTrainerId() && !state.trainerId.equals(def.getTrainerId())) {
                    continue;
                }
                if (state.poolKey != null && !state.poolKey.isEmpty() && !state.poolKey.equals(def.getPoolKey())) {
                    continue;
                }

                AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, def.getAssignmentId());
                if (assignmentDef == null) {
                    continue;
                }
                String requiredGradeTag = assignmentDef.getRequiredGradeTag();
                String normalizedRequired = requiredGradeTag == null ? "" : requiredGradeTag;
                if (!Objects.equals(normalizedRequired, state.gradeKey)) {
                    continue;
                }

                if (!state.activeContracts.contains(def.getId())) {
                    state.activeContracts.add(def.getId());
                }
                // Removing the pin from the candidates stops the weighted pick from adding the
                // same contract a second time.
                allContracts.removeIf(c -> c != null && c.getId().equals(def.getId()));
            }
        }

        // For example, slotCount 3 with one valid pin leaves 2 slots for weighted picks.
        int remainingSlots = Math.max(0, slotCount - state.activeContracts.size());

        // Choose up to N unique by weight
        int targetCount = Math.min(remainingSlots, allContracts.size());
        // Sampling without replacement: each chosen definition is removed from the candidates, so
        // a board never holds a contract twice, and fewer candidates than slots just fills what
        // exists.
        for (int i = 0; i < targetCount && !allContracts.isEmpty(); i++) {
            ContractDefinition chosen = pickWeighted(random, allContracts);
            if (chosen == null) break;
            state.activeContracts.add(chosen.getId());
            allContracts.remove(chosen);
        }

        // The next due tick is set even when the roll found nothing, so an empty board waits the
        // full interval.
        state.nextRefreshTick = currentTick + refreshIntervalTicks;
    }

    /**
     * Roulette selection in which negative weights count as 0; for example, weights 1 and 3 total
     * 4, so a roll of 0 picks the first and 1 to 3 the second. A zero-weight entry is never chosen
     * while the total is positive, and an all-zero list is picked uniformly.
     */
    private ContractDefinition pickWeighted(Random random, List<ContractDefinition> candidates) {
        if (candidates.isEmpty()) return null;
        int totalWeight = 0;
        for (ContractDefinition def : candidates) {
            totalWeight += Math.max(0, def.getWeight());
        }
        if (totalWeight <= 0) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        int roll = random.nextInt(totalWeight);
        for (ContractDefinition def : candidates) {
            roll -= Math.max(0, def.getWeight());
            if (roll < 0) return def;
        }
        return candidates.get(candidates.size() - 1);
    }

    /**
     * Called when a player tries to start a specific contract.
     * 
     * @param server The Minecraft server
     * @param player The player starting the contract
     * @param contractDef The contract definition to start
     * @param trainerId The trainer ID for board availability
     */
    public void startContract(MinecraftServer server, ServerPlayer player, ContractDefinition contractDef, String trainerId) {
        // Null inputs return without any message.
        if (server == null || player == null || contractDef == null) return;

        // Party/host check
        AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
        AssignmentParty party = partyManager.getPartyForPlayer(player.m_20148_());
        // Only party members who are not the host are refused; a player outside any party may
        // start.
        if (party != null && !party.isHost(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("Only the party host can start a contract.")
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        // Check if participant already has active contract instance (authoritative)
        ActiveContractManager activeManager = ActiveContractManager.get(server);
        // A local entry with no matching instance is dropped below unless its player is still in an
        // assignment (an arena contract), and an instance without a local entry still blocks.
        boolean hasActiveContract = activeContractByPlayer.containsKey(player.m_20148_())
            || activeManager.hasActiveContract(player.m_20148_());

        // Clean stale mapping if instance no longer exists
        if (activeContractByPlayer.containsKey(player.m_20148_()) && !activeManager.hasActiveContract(player.m_20148_())
                && AssignmentManager.get(server).getActiveAssignments().stream()
                        .noneMatch(a -> a.getParticipants().contains(player.m_20148_()))) {
            // The local entry is dropped only when there is no active instance and no running
            // assignment lists the player, so an arena contract keeps blocking while its
            // assignment runs.
            activeContractByPlayer.remove(player.m_20148_());
            hasActiveContract = false;
        }

        if (hasActiveContract) {
            player.m_213846_(Component.m_237113_("You already have an active contract. Finish it before taking another.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // A fail cooldown recorded for this trainer blocks a new start until it runs out.
        ContractPlayerData cooldowns = ContractPlayerData.get(server);
        // Unlike the board lookup, this reads the overworld tick with no fallback.
        long nowTick = server.m_129783_().m_46467_();
        // The cooldown is keyed by player and trainer, so a failed contract with one trainer does
        // not block other trainers.
        if (cooldowns.isOnCooldown(player.m_20148_(), trainerId, nowTick)) {
            player.m_213846_(Component.m_237113_("You are on cooldown with this trainer for "
                    + cooldowns.getRemainingSeconds(player.m_20148_(), trainerId, nowTick) + "s.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // The contract must still be on one of this trainer's boards; consumeContractOnTrainer has
        // already removed any contract another player took.
        if (!isContractAvailableOnTrainer(trainerId, contractDef.getId())) {
            player.m_213846_(Component.m_237113_("That contract was already taken.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        // If spawn mechanics are explicitly enabled OR a pool name is set, use overworld spawning
        boolean overworldPath = contractDef.usesOverworldSpawning();
        String sp = contractDef.getSpawnPoolName();
        // For example, a contract with overworld spawning off but a non-blank spawn pool name
        // still takes the overworld path; only contracts with neither setting run in the arena.
        if (!overworldPath && sp != null && !sp.isBlank()) {
            overworldPath = true;
        }

        if (overworldPath) {
            startContractOverworld(server, player, contractDef, trainerId);
        } else {
            startContractArena(server, player, contractDef, trainerId);
        }
    }

    /**
     * Resolves the spawn pool and point before charging the accept cost, so a configuration error
     * reports without taking items.
     */
    private void startContractOverworld(MinecraftServer server, ServerPlayer player, ContractDefinition contractDef, String trainerId) {
        UUID playerId = player.m_20148_();
        ResourceLocation contractId = contractDef.getId();
        long currentTick = server.m_129783_().m_46467_();

        if (!isContractAvailableOnTrainer(trainerId, contractId)) {
            player.m_213846_(Component.m_237113_("That contract was already taken.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);
        ContractSpawnPool pool = poolManager.getPool(contractDef.getSpawnPoolName());

        if (pool == null || pool.isEmpty()) {
            player.m_213846_(Component.m_237113_("Contract configuration error: Spawn pool not found!")
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        ContractSpawnPoint spawnPoint = pool.getRandomSpawnPoint();
        if (spawnPoint == null) {
            player.m_213846_(Component.m_237113_("Contract configuration error: No valid spawn points!")
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return;
        }

        if (contractDef.hasAcceptCost()) {
            if (!deductAcceptCost(player, contractDef)) {
                return;
            }
        }

        List<UUID> partyMembers = new ArrayList<>();
        AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
        // startContract has already refused non-host party members, so a party is found here only
        // when the player hosts it.
        AssignmentParty party = partyManager.getPartyForHost(playerId);
        if (party != null) {
            partyMembers.addAll(party.getMembers());
        }

        // The instance records the current tick as its start, which the time limit is measured
        // from.
        ActiveContractInstance instance = new ActiveContractInstance(
            contractId,
            playerId,
            partyMembers,
            spawnPoint.getPosition(),
            spawnPoint.getDimension(),
            spawnPoint.getDistrictId(),
            spawnPoint.getDistrictDisplay(),
            currentTick,
            contractDef.getTimeLimitSeconds(),
            contractDef.getDetectionRadius()
        );
        instance.setTrainerId(trainerId);

        ActiveContractManager activeManager = ActiveContractManager.get(server);
        activeManager.addInstance(instance);

        // Marks the host and every party member as busy, and maps the instance id to the contract
        // for onOverworldContractFinished.
        activeContractByPlayer.put(playerId, contractId);
        for (UUID memberId : partyMembers) {
            activeContractByPlayer.put(memberId, contractId);
        }
        contractByAssignmentInstance.put(instance.getContractInstanceId(), contractId);

        // Removes the contract from every board of this trainer, so no one else can take it until
        // that board rerolls.
        consumeContractOnTrainer(trainerId, contractId);

        BlockPos pos = spawnPoint.getPosition();
        String districtDisplay = spawnPoint.getDistrictDisplay();
        ContractWaypointHandler.setWaypoint(player, pos, districtDisplay);

        for (UUID memberId : partyMembers) {
            if (memberId.equals(playerId)) continue;
            // Members who are not online are skipped and get no waypoint.
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member != null) {
                ContractWaypointHandler.setWaypoint(member, pos, districtDisplay);
            }
        }

        player.m_213846_(Component.m_237113_("✓ Contract Accepted!")
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)));

        LOGGER.info("Started overworld contract {} for player {}", contractId, player.m_7755_().getString());
    }

    /**
     * Clears the busy entries of all participants whatever the outcome; the contract id serves
     * only the log line and falls back to the instance's own id when the map has no entry.
     */
    public void onOverworldContractFinished(MinecraftServer server, ActiveContractInstance instance, boolean success) {
        if (server == null || instance == null) return;

        UUID instanceId = instance.getContractInstanceId();
        ResourceLocation contractId = contractByAssignmentInstance.remove(instanceId);
        if (contractId == null) {
            contractId = instance.getContractId();
        }

        for (UUID participantId : instance.getAllParticipantIds()) {
            activeContractByPlayer.remove(participantId);
        }

        LOGGER.info("Overworld contract finished: {} (success={})", contractId, success);
    }

    /**
     * The cost is charged before the assignment is resolved, so each later failure refunds it.
     */
    private void startContractArena(MinecraftServer server, ServerPlayer player, ContractDefinition contractDef, String trainerId) {
        ResourceLocation contractId = contractDef.getId();

        if (!isContractAvailableOnTrainer(trainerId, contractId)) {
            player.m_213846_(Component.m_237113_("That contract was already taken.")
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return;
        }

        if (contractDef.hasAcceptCost()) {
            if (!deductAcceptCost(player, contractDef)) {
                return;
            }
        }

        AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, contractDef.getAssignmentId());
        if (assignmentDef == null) {
            player.m_213846_(Component.m_237113_("This contract is misconfigured (assignment not found).")
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            LOGGER.warn("Contract {} references missing assignment {}", contractId, contractDef.getAssignmentId());
            refundAcceptCost(player, contractDef);
            return;
        }

        AssignmentManager assignmentManager = AssignmentManager.get(server);
        // A null result means the assignment did not start; the cost is returned and the contract
        // stays on the board.
        AssignmentInstance instance = assignmentManager.startAssignment(assignmentDef, player);

        if (instance == null) {
            refundAcceptCost(player, contractDef);
            return;
        }

        // Busy entries come from the started assignment's participants rather than from the party.
        for (UUID pid : instance.getParticipants()) {
            activeContractByPlayer.put(pid, contractId);
        }
        contractByAssignmentInstance.put(instance.getId(), contractId);
        consumeContractOnTrainer(trainerId, contractId);

        player.m_213846_(Component.m_237113_("✓ Contract Accepted!")
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)));
    }

    /**
     * Returns early for assignments not started as contracts, and clears busy entries using the
     * instance's participant list at completion time.
     */
    public void onAssignmentCompleted(MinecraftServer server, AssignmentInstance instance, boolean success) {
        if (server == null || instance == null) return;

        UUID assignmentInstanceId = instance.getId();
        ResourceLocation contractId = contractByAssignmentInstance.remove(assignmentInstanceId);
        if (contractId == null) {
            return;
        }

        for (UUID pid : instance.getParticipants()) {
            activeContractByPlayer.remove(pid);
        }
    }

    /**
     * True if any board of the trainer, in any pool or grade, lists the id.
     */
    private boolean isContractAvailableOnTrainer(String trainerId, ResourceLocation contractId) {
        if (trainerId == null || trainerId.isEmpty() || contractId == null) {
            return false;
        }

        for (BoardState state : boardStates.values()) {
            if (!trainerId.equals(state.trainerId)) continue;
            if (state.activeContracts.contains(contractId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only this trainer's boards lose the id; other trainers' boards that rolled the same contract
     * keep it.
     */
    private void consumeContractOnTrainer(String trainerId, ResourceLocation contractId) {
        if (trainerId == null || trainerId.isEmpty() || contractId == null) {
            return;
        }

        for (BoardState state : boardStates.values()) {
            if (!trainerId.equals(state.trainerId)) continue;
            state.activeContracts.remove(contractId);
        }
    }

    /**
     * Counts the whole inventory before removing anything, so a shortfall takes no items.
     */
    private boolean deductAcceptCost(ServerPlayer player, ContractDefinition contractDef) {
        Item costItem = ForgeRegistries.ITEMS.getValue(contractDef.getAcceptCostItem());
        if (costItem == null) {
            player.m_213846_(Component.m_237113_("This contract has an invalid accept cost.")
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return false;
        }

        // A count of 0 or less passes the check, and the removal loop then takes nothing.
        int required = contractDef.getAcceptCostCount();
        int playerHas = countItemInInventory(player, costItem);

        if (playerHas < required) {
            player.m_213846_(Component.m_237113_("You need " + required + "× ")
                .m_7220_(costItem.m_41466_())
                .m_7220_(Component.m_237113_(" to accept this contract. You have " + playerHas + "."))
                .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return false;
        }

        removeItemFromInventory(player, costItem, required);
        player.m_213846_(Component.m_237113_("Paid " + required + "× ").m_7220_(costItem.m_41466_())
            .m_130938_(s -> s.m_178520_(0x55FFAA)));
        return true;
    }

    private void refundAcceptCost(ServerPlayer player, ContractDefinition contractDef) {
        if (contractDef.hasAcceptCost()) {
            Item costItem = ForgeRegistries.ITEMS.getValue(contractDef.getAcceptCostItem());
            if (costItem != null) {
                // The refund is added as one new stack of the configured count.
                player.m_150109_().m_36054_(new ItemStack(costItem, contractDef.getAcceptCostCount()));
                player.m_213846_(Component.m_237113_("Contract start failed. Cost refunded.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)));
            }
        }
    }

    private int countItemInInventory(ServerPlayer player, Item item) {
        int count = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Matches on the Item alone, so stacks differing only in tags or data all count.
            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    private void removeItemFromInventory(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() == item) {
                // Shrinks stacks in slot order; for example, needing 5 with stacks of 3 and 4
                // empties the first and leaves 2 in the second.
                int toRemove = Math.min(remaining, stack.m_41613_());
                stack.m_41774_(toRemove);
                remaining -= toRemove;
            }
        }
    }
}
