package com.renteren.fenleno.assignments;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Represents a single instance of an active contract being completed
 * Tracks all data needed for spawned mobs, timers, and detection zones
 */
public class ActiveContractInstance {

    // Core identification
    private final UUID contractInstanceId;      // Unique ID for THIS instance
    private final ResourceLocation contractId;   // Which contract template is being used
    private final UUID hostPlayerId;            // Party leader who claimed the contract
    private final List<UUID> partyMemberIds;     // Party members involved

    // Spatial data
    private final BlockPos spawnLocation;        // Where mobs spawned
    private final ResourceKey<Level> dimension;       // Which dimension contract is in
    private final String districtId;             // District where contract is located
    private final String districtDisplay;        // Human-readable district name

    // Mob tracking
    private final List<UUID> spawnedMobIds;      // Entity UUIDs of spawned mobs
    private boolean mobsSpawned;                 // Have mobs been spawned yet?

    // Timer data
    private final long startTime;                // Server tick when contract was started
    private final int timeLimitSeconds;          // Duration (0 = no timer)

    // Detection data
    private final int detectionRadius;           // How close player needs to be to trigger
    private boolean playerHasArrived;            // Has player reached the location?

    // Trainer data (for trainer battle contracts)
    private String trainerId;                    // Trainer ID if spawned (null if not)

    /**
     * Always draws a fresh random instance id, so use it only for a newly started contract.
     * Reloads go through fromNBT so the id survives and the manager's player-to-instance keys stay
     * valid.
     */
    public ActiveContractInstance(
            ResourceLocation contractId,
            UUID hostPlayerId,
            List<UUID> partyMemberIds,
            BlockPos spawnLocation,
            ResourceKey<Level> dimension,
            String districtId,
            String districtDisplay,
            long startTime,
            int timeLimitSeconds,
            int detectionRadius
    ) {
        this(UUID.randomUUID(),
                contractId,
                hostPlayerId,
                partyMemberIds,
                spawnLocation,
                dimension,
                districtId,
                districtDisplay,
                startTime,
                timeLimitSeconds,
                detectionRadius);
    }

    // Private constructor used internally by fromNBT() to preserve UUID
    private ActiveContractInstance(
            UUID contractInstanceId,
            ResourceLocation contractId,
            UUID hostPlayerId,
            List<UUID> partyMemberIds,
            BlockPos spawnLocation,
            ResourceKey<Level> dimension,
            String districtId,
            String districtDisplay,
            long startTime,
            int timeLimitSeconds,
            int detectionRadius
    ) {
        this.contractInstanceId = contractInstanceId;
        this.contractId = contractId;
        this.hostPlayerId = hostPlayerId;
        // The list is copied, so later changes to the caller's list do not reach this instance. A
        // null party becomes an empty list, so the loops below never see null.
        this.partyMemberIds = new ArrayList<>(partyMemberIds != null ? partyMemberIds : List.of());
        this.spawnLocation = spawnLocation;
        this.dimension = dimension;
        this.districtId = districtId;
        this.districtDisplay = districtDisplay;
        // A new instance starts with no tracked mobs and mobsSpawned false. fromNBT restores both
        // after construction.
        this.spawnedMobIds = new ArrayList<>();
        this.mobsSpawned = false;
        this.startTime = startTime;
        this.timeLimitSeconds = timeLimitSeconds;
        this.detectionRadius = detectionRadius;
        this.playerHasArrived = false;
        this.trainerId = null; // Set when trainer is spawned
    }

    // Getters
    public UUID getContractInstanceId() { return contractInstanceId; }
    public ResourceLocation getContractId() { return contractId; }
    public UUID getHostPlayerId() { return hostPlayerId; }
    /**
     * Returns the internal list, not a copy, so edits through it change this instance.
     */
    public List<UUID> getPartyMemberIds() { return partyMemberIds; }
    public BlockPos getSpawnLocation() { return spawnLocation; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public String getDistrictId() { return districtId; }
    public String getDistrictDisplay() { return districtDisplay; }
    /**
     * Returns the internal list, not a copy. Callers adding here skip the null and duplicate
     * checks in addSpawnedMob.
     */
    public List<UUID> getSpawnedMobIds() { return spawnedMobIds; }
    public boolean areMobsSpawned() { return mobsSpawned; }
    public long getStartTime() { return startTime; }
    public int getTimeLimitSeconds() { return timeLimitSeconds; }
    public int getDetectionRadius() { return detectionRadius; }
    public boolean hasPlayerArrived() { return playerHasArrived; }
    public String getTrainerId() { return trainerId; }

    // Setters
    public void setMobsSpawned(boolean spawned) { this.mobsSpawned = spawned; }
    public void setPlayerHasArrived(boolean arrived) { this.playerHasArrived = arrived; }
    public void setTrainerId(String trainerId) { this.trainerId = trainerId; }

    /**
     * Gets all player UUIDs involved in this contract (host + party members)
     */
    public List<UUID> getAllParticipantIds() {
        // The set drops the host if the host is also listed as a party member. It keeps the host
        // first, then the party order, e.g. host A with party [A, B] gives [A, B].
        LinkedHashSet<UUID> set = new LinkedHashSet<>();
        set.add(hostPlayerId);
        set.addAll(partyMemberIds);
        return new ArrayList<>(set);
    }

    /**
     * Checks if a player is involved in this contract
     */
    public boolean isParticipant(UUID playerId) {
        // A null id never matches. partyMemberIds itself is never null because the constructor
        // replaces null.
        if (playerId == null) return false;
        if (playerId.equals(hostPlayerId)) return true;
        return partyMemberIds.contains(playerId);
    }

    /**
     * Adds a spawned mob ID to tracking
     */
    public void addSpawnedMob(UUID mobId) {
        // Null ids and repeats are ignored, so each mob is tracked once.
        if (mobId == null) return;
        if (!spawnedMobIds.contains(mobId)) {
            spawnedMobIds.add(mobId);
        }
    }

    /**
     * Checks if this contract has a time limit
     */
    public boolean hasTimeLimit() {
        // A zero or negative limit means no timer.
        return timeLimitSeconds > 0;
    }

    /**
     * Gets remaining time in seconds (or MAX_VALUE if no limit)
     */
    public int getRemainingSeconds(long currentTick) {
        if (!hasTimeLimit()) return Integer.MAX_VALUE;

        // Integer division truncates to whole seconds. For example, start 1000 and now 1650 is 650
        // ticks, or 32 s, which leaves 28 of a 60 s limit.
        long elapsed = currentTick - startTime;
        long elapsedSeconds = elapsed / 20; // 20 ticks per second
        int remaining = (int) (timeLimitSeconds - elapsedSeconds);

        // Clamped so an overrun reports 0, never a negative number.
        return Math.max(0, remaining);
    }

    /**
     * Checks if contract timer has expired
     */
    public boolean isTimerExpired(long currentTick) {
        if (!hasTimeLimit()) return false;
        // Because remaining is clamped, this is true exactly when it reaches 0. With start 0 and a
        // 60 s limit, it is true from tick 1200.
        return getRemainingSeconds(currentTick) <= 0;
    }

    /**
     * Checks if player is close enough to trigger arrival
     */
    public boolean isPlayerInRange(BlockPos playerPos) {
        // If already arrived, stay active
        if (playerHasArrived) return true;

        // Squared distances are compared so no square root is needed. A radius of 16 accepts a
        // squared distance of up to 256.
        double distanceSq = spawnLocation.m_123331_(playerPos);
        return distanceSq <= detectionRadius * detectionRadius;
    }

    /**
     * True only when every tracked mob is loaded and no longer alive. An unloaded mob keeps this
     * false until its chunk loads again.
     */
    public boolean areAllMobsDead(ServerLevel level) {
        // If mobs haven't been spawned yet, not dead
        if (!mobsSpawned) return false;

        // If mobs were spawned but none tracked, consider them dead (edge case)
        if (spawnedMobIds.isEmpty()) return true;

        for (UUID mobId : spawnedMobIds) {
            Entity mob = level.m_8791_(mobId);
            if (mob == null) {
                // Mob is not loaded, so it cannot be confirmed dead
                return false;
            }
            if (mob.m_6084_()) {
                // Found at least one alive spawned mob, so not all are dead
                return false;
            }
        }

        return true;
    }

    /**
     * Removes a mob UUID from tracking
     */
    public boolean removeSpawnedMob(UUID mobId) {
        if (mobId == null) return false;
        // Returns whether the id was tracked. If every id is removed while mobsSpawned is still
        // true, areAllMobsDead reports true through its empty-list rule.
        return spawnedMobIds.remove(mobId);
    }

    /**
     * Despawns all mobs for this contract
     */
    public void despawnAllMobs(ServerLevel level) {
        // Mobs that are not loaded are not discarded, yet their ids are still cleared below.
        for (UUID mobId : spawnedMobIds) {
            Entity mob = level.m_8791_(mobId);
            if (mob != null) {
                mob.m_146870_(); // Discard (despawn without drops)
            }
        }
        spawnedMobIds.clear();
        // Resetting the flag makes areAllMobsDead return false again, instead of true from the now
        // empty list.
        mobsSpawned = false;
    }

    /**
     * Serialize to NBT for persistence
     */
    public CompoundTag toNBT() {
        // Key names here must match those read in fromNBT. Each party member and mob is stored as
        // a compound holding one UUID.
        CompoundTag tag = new CompoundTag();

        tag.m_128362_("ContractInstanceId", contractInstanceId);
        tag.m_128359_("ContractId", contractId.toString());
        tag.m_128362_("HostPlayerId", hostPlayerId);

        // Party members
        ListTag partyMembersList = new ListTag();
        for (UUID memberId : partyMemberIds) {
            CompoundTag memberTag = new CompoundTag();
            memberTag.m_128362_("MemberId", memberId);
            partyMembersList.add(memberTag);
        }
        tag.m_128365_("PartyMembers", partyMembersList);

        // Spatial data
        tag.m_128405_("SpawnX", spawnLocation.m_123341_());
        tag.m_128405_("SpawnY", spawnLocation.m_123342_());
        tag.m_128405_("SpawnZ", spawnLocation.m_123343_());
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128359_("DistrictId", districtId);
        tag.m_128359_("DistrictDisplay", districtDisplay);

        // Mob tracking
        ListTag mobsList = new ListTag();
        for (UUID mobId : spawnedMobIds) {
            CompoundTag mobTag = new CompoundTag();
            mobTag.m_128362_("MobId", mobId);
            mobsList.add(mobTag);
        }
        tag.m_128365_("SpawnedMobs", mobsList);
        tag.m_128379_("MobsSpawned", mobsSpawned);

        // Timer data
        tag.m_128356_("StartTime", startTime);
        tag.m_128405_("TimeLimitSeconds", timeLimitSeconds);

        // Detection data
        tag.m_128405_("DetectionRadius", detectionRadius);
        tag.m_128379_("PlayerHasArrived", playerHasArrived);

        // Trainer data (for trainer battle contracts)
        if (trainerId != null) {
            // Written only when set. fromNBT checks the key, so a null trainer loads back as null
            // rather than a string.
            tag.m_128359_("TrainerId", trainerId);
        }

        return tag;
    }

    /**
     * Deserialize from NBT
     */
    public static ActiveContractInstance fromNBT(CompoundTag tag) {
        UUID contractInstanceId = tag.m_128342_("ContractInstanceId");
        ResourceLocation contractId = ResourceLocation.m_135820_(tag.m_128461_("ContractId"));

        // An unparsable id throws. ActiveContractManager.load catches this and skips only this
        // entry.
        if (contractId == null) {
            throw new IllegalStateException("Invalid ContractId: " + tag.m_128461_("ContractId"));
        }

        UUID hostPlayerId = tag.m_128342_("HostPlayerId");

        // Load party members
        List<UUID> partyMembers = new ArrayList<>();
        ListTag partyMembersList = tag.m_128437_("PartyMembers", 10);
        for (int i = 0; i < partyMembersList.size(); i++) {
            CompoundTag memberTag = partyMembersList.m_128728_(i);
            partyMembers.add(memberTag.m_128342_("MemberId"));
        }

        BlockPos spawnLocation = new BlockPos(
                tag.m_128451_("SpawnX"),
                tag.m_128451_("SpawnY"),
                tag.m_128451_("SpawnZ")
        );
        ResourceLocation dimLoc = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // The same rule applies to the dimension. The key is rebuilt against the dimension
        // registry from the saved location.
        if (dimLoc == null) {
            throw new IllegalStateException("Invalid Dimension: " + tag.m_128461_("Dimension"));
        }
        ResourceKey<Level> dimension = ResourceKey.m_135785_(
                Registries.f_256858_,
                dimLoc
        );
        String districtId = tag.m_128461_("DistrictId");
        String districtDisplay = tag.m_128461_("DistrictDisplay");
        long startTime = tag.m_128454_("StartTime");
        int timeLimitSeconds = tag.m_128451_("TimeLimitSeconds");
        int detectionRadius = tag.m_128451_("DetectionRadius");

        // Create instance using private constructor that preserves UUID
        ActiveContractInstance instance = new ActiveContractInstance(
                contractInstanceId,  // Pass the loaded UUID to preserve it
                contractId,
                hostPlayerId,
                partyMembers,
                spawnLocation,
                dimension,
                districtId,
                districtDisplay,
                startTime,
                timeLimitSeconds,
                detectionRadius
        );

        // Restore state
        instance.mobsSpawned = tag.m_128471_("MobsSpawned");
        instance.playerHasArrived = tag.m_128471_("PlayerHasArrived");

        // Restore trainer ID if present
        if (tag.m_128441_("TrainerId")) {
            instance.trainerId = tag.m_128461_("TrainerId");
        }

        // Restore mob tracking
        ListTag mobsList = tag.m_128437_("SpawnedMobs", 10);
        for (int i = 0; i < mobsList.size(); i++) {
            CompoundTag mobTag = mobsList.m_128728_(i);
            // Ids are appended directly, without the duplicate check in addSpawnedMob.
            instance.spawnedMobIds.add(mobTag.m_128342_("MobId"));
        }

        return instance;
    }
}
