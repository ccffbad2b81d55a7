package com.renteren.fenleno.assignments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * ContractDefinition - Pure contract data
 * 
 * Contains:
 * - Gameplay parameters (timers, weights, costs)
 * - Pool key and spawn pool name
 * 
 * Does NOT contain:
 * - District information
 * - Active state
 * - Waypoints
 * - UI/display concerns
 */
public class ContractDefinition {
    private final ResourceLocation id;              // Unique identifier
    private final ResourceLocation assignmentId;    // Reference to the assignment
    private final String poolKey;                   // Pool key used to group contracts
    
    // Gameplay parameters
    private final int respawnSeconds;               // Time between respawns when active
    private final int weight;                       // Weight for weighted random selection
    private final ResourceLocation acceptCostItem;  // Item required to accept (null = free)
    private final int acceptCostCount;              // Amount of item required
    private final int failCooldownSeconds;          // Cooldown after failure
    
    // Spawn pool (Overworld spawning)
    private final String spawnPoolName;             // Name of SpawnPool to use (e.g. "contract/lab")
    
    // Quest completion time limit
    private final int timeLimitSeconds;             // Time limit for quest completion (0 = no limit)
    private final int detectionRadius;              // Radius for player detection
    private final boolean useArenaSystem;           // Whether to use the Arena System
    
    // Trainer association
    private final String trainerId;                 // Trainer ID - groups contracts by trainer
    
    /**
     * Constructor with all properties
     */
    public ContractDefinition(ResourceLocation id, ResourceLocation assignmentId, String poolKey,
                             int respawnSeconds, int weight, ResourceLocation acceptCostItem,
                             int acceptCostCount, int failCooldownSeconds, String spawnPoolName,
                             int timeLimitSeconds, int detectionRadius, boolean useArenaSystem, 
                             String trainerId) {
        // No argument is checked here. acceptCostItem may be null to mean free, and trainerId may
        // be null.
        this.id = id;
        this.assignmentId = assignmentId;
        this.poolKey = poolKey;
        this.respawnSeconds = respawnSeconds;
        this.weight = weight;
        this.acceptCostItem = acceptCostItem;
        this.acceptCostCount = acceptCostCount;
        this.failCooldownSeconds = failCooldownSeconds;
        this.spawnPoolName = spawnPoolName;
        this.timeLimitSeconds = timeLimitSeconds;
        this.detectionRadius = detectionRadius;
        this.useArenaSystem = useArenaSystem;
        this.trainerId = trainerId;
    }
    
    /**
     * Constructor without trainer ID (trainerId defaults to "")
     */
    public ContractDefinition(ResourceLocation id, ResourceLocation assignmentId, String poolKey,
                             int respawnSeconds, int weight, ResourceLocation acceptCostItem,
                             int acceptCostCount, int failCooldownSeconds, String spawnPoolName,
                             int timeLimitSeconds, int detectionRadius, boolean useArenaSystem) {
        // Equivalent to passing "" as trainerId, so hasTrainerId() is false.
        this(id, assignmentId, poolKey, respawnSeconds, weight, acceptCostItem, acceptCostCount, failCooldownSeconds, spawnPoolName, timeLimitSeconds, detectionRadius, useArenaSystem, "");
    }
    
    /**
     * Constructor with defaults (timeLimitSeconds = 0, detectionRadius = 50, useArenaSystem = true)
     */
    public ContractDefinition(ResourceLocation id, ResourceLocation assignmentId, String poolKey,
                             int respawnSeconds, int weight, ResourceLocation acceptCostItem,
                             int acceptCostCount, int failCooldownSeconds) {
        // With spawnPoolName "" and the arena system on, usesOverworldSpawning() is false for
        // these definitions.
        this(id, assignmentId, poolKey, respawnSeconds, weight, acceptCostItem, acceptCostCount, failCooldownSeconds, "", 0, 50, true, "");
    }

    // === GETTERS ===
    
    public ResourceLocation getId() { return id; }
    public ResourceLocation getAssignmentId() { return assignmentId; }
    public String getPoolKey() { return poolKey; }
    public int getRespawnSeconds() { return respawnSeconds; }
    public int getWeight() { return weight; }
    public ResourceLocation getAcceptCostItem() { return acceptCostItem; }
    public int getAcceptCostCount() { return acceptCostCount; }
    public int getFailCooldownSeconds() { return failCooldownSeconds; }
    public String getSpawnPoolName() { return spawnPoolName; }
    public int getTimeLimitSeconds() { return timeLimitSeconds; }
    public int getDetectionRadius() { return detectionRadius; }
    public boolean usesArenaSystem() { return useArenaSystem; }
    
    /**
     * Check if this contract uses Overworld spawning (arena system disabled AND spawnPoolName set)
     */
    public boolean usesOverworldSpawning() {
        // Both conditions are required. A spawn pool name alone does nothing while the arena
        // system is on.
        return !useArenaSystem && spawnPoolName != null && !spawnPoolName.isEmpty();
    }
    
    
    /**
     * Get Trainer ID
     */
    public String getTrainerId() { return trainerId; }
    
    /**
     * Check if trainer ID is set
     */
    public boolean hasTrainerId() { return trainerId != null && !trainerId.isEmpty(); }
    
    // === HELPER METHODS ===
    
    public boolean hasAcceptCost() {
        // A cost item with a count of 0 or less counts as free.
        return acceptCostItem != null && acceptCostCount > 0;
    }
    
    public boolean hasTimeLimit() {
        // 0 and negative values both mean no limit.
        return timeLimitSeconds > 0;
    }
    
    public boolean hasFailCooldown() {
        return failCooldownSeconds > 0;
    }
    
    // === NBT SERIALIZATION ===
    
    /**
     * Save to NBT
     */
    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        
        // id and assignmentId must be non-null, since toString is called on them.
        tag.m_128359_("Id", id.toString());
        tag.m_128359_("AssignmentId", assignmentId.toString());
        tag.m_128359_("PoolKey", poolKey);
        tag.m_128405_("RespawnSeconds", respawnSeconds);
        tag.m_128405_("Weight", weight);
        
        // The count is written only together with the item. fromNBT reads the count only when the
        // item is present.
        if (acceptCostItem != null) {
            tag.m_128359_("AcceptCostItem", acceptCostItem.toString());
            tag.m_128405_("AcceptCostCount", acceptCostCount);
        }
        
        tag.m_128405_("FailCooldownSeconds", failCooldownSeconds);
        tag.m_128359_("SpawnPoolName", spawnPoolName);
        tag.m_128405_("TimeLimitSeconds", timeLimitSeconds);
        tag.m_128405_("DetectionRadius", detectionRadius);
        tag.m_128379_("UseArenaSystem", useArenaSystem);
        
        // A null trainerId is omitted and reloads as "".
        if (trainerId != null) {
            tag.m_128359_("TrainerId", trainerId);
        }
        
        return tag;
    }
    
    /**
     * Load from NBT
     */
    public static ContractDefinition fromNBT(CompoundTag tag) {
        // Id, AssignmentId, PoolKey, RespawnSeconds, Weight and FailCooldownSeconds are read
        // without a presence check.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Id"));
        ResourceLocation assignmentId = ResourceLocation.m_135820_(tag.m_128461_("AssignmentId"));
        String poolKey = tag.m_128461_("PoolKey");
        int respawnSeconds = tag.m_128451_("RespawnSeconds");
        int weight = tag.m_128451_("Weight");
        
        ResourceLocation acceptCostItem = null;
        int acceptCostCount = 0;
        // Without an item the count stays 0, so hasAcceptCost() is false after reload.
        if (tag.m_128441_("AcceptCostItem")) {
            acceptCostItem = ResourceLocation.m_135820_(tag.m_128461_("AcceptCostItem"));
            acceptCostCount = tag.m_128451_("AcceptCostCount");
        }
        
        int failCooldownSeconds = tag.m_128451_("FailCooldownSeconds");
        
        // Handle optional spawn pool name (backward compat)
        String spawnPoolName = tag.m_128441_("SpawnPoolName") ? tag.m_128461_("SpawnPoolName") : "";
        
        // Handle optional new fields (for backward compatibility)
        int timeLimitSeconds = tag.m_128441_("TimeLimitSeconds") ? tag.m_128451_("TimeLimitSeconds") : 0;
        // The defaults for absent keys match the short constructor: no time limit, radius 50,
        // arena on.
        int detectionRadius = tag.m_128441_("DetectionRadius") ? tag.m_128451_("DetectionRadius") : 50;
        // An absent key gives true, and a present key gives the stored flag.
        boolean useArenaSystem = !tag.m_128441_("UseArenaSystem") || tag.m_128471_("UseArenaSystem"); // Default true
        
        // Optional trainer association
        String trainerId = tag.m_128441_("TrainerId") ? tag.m_128461_("TrainerId") : "";
        
        return new ContractDefinition(id, assignmentId, poolKey, respawnSeconds, weight,
                                     acceptCostItem, acceptCostCount, failCooldownSeconds, spawnPoolName, timeLimitSeconds, detectionRadius, useArenaSystem, trainerId);
    }
}
