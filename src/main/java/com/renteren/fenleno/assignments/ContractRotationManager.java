/*
 * Chooses which contracts a trainer offers, using weighted random picks without replacement, and
 * keeps the result for each trainer in a static in-memory map. getVisibleContractsForTrainer
 * rerolls when the trainer's list is empty or the global refresh interval has passed, then turns
 * the stored IDs back into definitions. markContractTaken removes a taken contract and keeps it
 * out of rerolls for its respawn time. Rerolls filter by the tags of the player who triggered them
 * and by those cooldowns, so that list is what every later viewer of the trainer sees until the
 * next reroll.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles weighted rotation of contracts.
 */
public class ContractRotationManager {

    /**
     * lastRollSeconds and the cooldown values are whole seconds of overworld game time, found as
     * ticks divided by 20.
     */
    private static class TrainerState {
        long lastRollSeconds = 0L;
        final List<ResourceLocation> activeContractIds = new ArrayList<>();
        final Map<ResourceLocation, Long> contractCooldownUntil = new HashMap<>();
    }

    /**
     * Keyed by trainer ID; an entry is created on the first view and is never removed here.
     */
    private static final Map<String, TrainerState> STATE_BY_TRAINER = new HashMap<>();
    private static final Random RNG = new Random();

    public static List<ContractDefinition> getVisibleContractsForTrainer(MinecraftServer server,
                                                                          String trainerId,
                                                                          ServerPlayer player) {
        if (server == null || trainerId == null || trainerId.isEmpty()) {
            return List.of();
        }

        ContractConfigData cfg = ContractConfigData.get(server);
        int refreshSeconds = cfg.getGlobalRefreshSeconds();
        int maxContracts = cfg.getGlobalMaxContracts();

        ServerLevel overworld = server.m_129783_();
        long nowSeconds = overworld.m_46467_() / 20L;

        TrainerState state = STATE_BY_TRAINER.computeIfAbsent(trainerId, id -> new TrainerState());

        // Example: refresh 600 s and last roll at 1000 s; at 1599 s the elapsed time is 599 and
        // the list stays, while at 1600 s it rerolls. A refresh of 0 or less keeps the list until
        // it empties.
        boolean needReroll;
        if (state.activeContractIds.isEmpty()) {
            needReroll = true;
        } else if (refreshSeconds <= 0) {
            needReroll = false; // no timed refresh
        } else {
            long elapsed = nowSeconds - state.lastRollSeconds;
            needReroll = elapsed >= refreshSeconds;
        }

        if (needReroll) {
            rerollContractsForTrainer(server, trainerId, player, state, nowSeconds, maxContracts);
        }

        ContractDataManager data = ContractDataManager.get(server);
        List<ContractDefinition> result = new ArrayList<>();
        // Definitions that ContractDataManager no longer finds are skipped, so the result can be
        // shorter than the stored ID list.
        for (ResourceLocation id : state.activeContractIds) {
            ContractDefinition def = data.getContract(id);
            if (def != null) {
                result.add(def);
            }
        }
        return result;
    }

    /**
     * Does nothing for a trainer that has never been viewed, or for an unknown contract.
     */
    public static void markContractTaken(MinecraftServer server, String trainerId, ResourceLocation contractId) {
        if (server == null || trainerId == null || contractId == null) return;
        TrainerState state = STATE_BY_TRAINER.get(trainerId);
        if (state == null) return;

        ContractDataManager data = ContractDataManager.get(server);
        ContractDefinition def = data.getContract(contractId);
        if (def == null) return;

        ServerLevel overworld = server.m_129783_();
        long nowSeconds = overworld.m_46467_() / 20L;

        // Once the last offered contract is taken the list is empty, which forces a reroll on the
        // next view even before the refresh time.
        state.activeContractIds.remove(contractId);
        // A negative respawn time counts as 0, which sets the cooldown to the current second and
        // so leaves the contract eligible again at once.
        int respawn = Math.max(0, def.getRespawnSeconds());
        long until = nowSeconds + respawn;
        state.contractCooldownUntil.put(contractId, until);
    }

    // === Helpers ===

    private static void rerollContractsForTrainer(MinecraftServer server,
                                                  String trainerId,
                                                  ServerPlayer player,
                                                  TrainerState state,
                                                  long nowSeconds,
                                                  int maxContracts) {
        ContractDataManager data = ContractDataManager.get(server);
        // With no player, the tag filters below are skipped and only cooldowns apply.
        Set<String> playerTags = player != null ? player.m_19880_() : Collections.emptySet();

        // Build pool of eligible contracts
        List<ContractDefinition> candidates = new ArrayList<>();
        for (ContractDefinition def : data.getAllContracts()) {
            if (def == null) continue;

            // Pool restrictions are not applied; every trainer sees all pools
            String contractPool = def.getPoolKey();
            if (contractPool != null && !contractPool.isEmpty()) {
            }

            AssignmentDefinition assignmentDef = AssignmentDefinitions.get(server, def.getAssignmentId());
            // A contract whose assignment is not found skips every tag check.
            if (assignmentDef != null && player != null) {
                // basic filters reuse assignment logic
                String requiredGrade = assignmentDef.getRequiredGradeTag();
                if (requiredGrade != null && !requiredGrade.isEmpty()) {
                    if (!playerTags.contains(requiredGrade)) continue;
                }
                Set<String> allowedFactions = assignmentDef.getAllowedFactions();
                if (allowedFactions != null && !allowedFactions.isEmpty()) {
                    // Factions need any one matching tag, while the techniques below need every
                    // tag.
                    boolean hasFaction = allowedFactions.stream().anyMatch(playerTags::contains);
                    if (!hasFaction) continue;
                }
                Set<String> requiredTechniques = assignmentDef.getRequiredTechniqueTags();
                if (requiredTechniques != null && !requiredTechniques.isEmpty()) {
                    boolean hasAllTechniques = requiredTechniques.stream().allMatch(playerTags::contains);
                    if (!hasAllTechniques) continue;
                }
            }

            Long cooldownUntil = state.contractCooldownUntil.get(def.getId());
            // Same boundary as player cooldowns: the contract is eligible again at the second
            // equal to cooldownUntil.
            if (cooldownUntil != null && nowSeconds < cooldownUntil) {
                continue;
            }

            candidates.add(def);
        }

        // An empty pool still stamps lastRollSeconds, but the emptied list makes the next view
        // reroll anyway.
        if (candidates.isEmpty()) {
            state.activeContractIds.clear();
            state.lastRollSeconds = nowSeconds;
            return;
        }

        List<ContractDefinition> picked = pickWeighted(candidates, maxContracts);

        state.activeContractIds.clear();
        for (ContractDefinition def : picked) {
            state.activeContractIds.add(def.getId());
        }
        state.lastRollSeconds = nowSeconds;
    }

    /**
     * Each round counts every candidate with a weight of at least 1, rolls from 1 to the total and
     * walks the running sum; the chosen one is removed so it can't repeat. Example: weights 3, 0
     * and 2 count as 3, 1 and 2, for a total of 6; a roll of 4 passes the first at 3 and lands on
     * the second at 4.
     */
    private static List<ContractDefinition> pickWeighted(List<ContractDefinition> pool, int maxCount) {
        List<ContractDefinition> result = new ArrayList<>();
        // A maxCount of zero or less returns an empty list, and a pool smaller than maxCount comes
        // back whole, in weighted order.
        if (pool.isEmpty() || maxCount <= 0) return result;

        List<ContractDefinition> candidates = new ArrayList<>(pool);

        while (!candidates.isEmpty() && result.size() < maxCount) {
            int totalWeight = 0;
            for (ContractDefinition def : candidates) {
                totalWeight += Math.max(1, def.getWeight());
            }

            int roll = RNG.nextInt(totalWeight) + 1;
            int running = 0;
            ContractDefinition chosen = null;

            for (ContractDefinition def : candidates) {
                running += Math.max(1, def.getWeight());
                if (roll <= running) {
                    chosen = def;
                    break;
                }
            }

            if (chosen == null) {
                // Shouldn't happen, but safe fallback
                return result;
            }

            result.add(chosen);
            candidates.remove(chosen);
        }

        return result;
    }
}
