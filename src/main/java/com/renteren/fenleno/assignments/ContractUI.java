/*
 * Builds and sends the contract list for one trainer. openContractsFor takes the trainer's visible
 * contracts from ContractManager and resolves each one to its AssignmentDefinition. For each, it
 * packs requirement checks against the player's tags, completion and cooldown state, arena and mob
 * details, rewards and accept cost into a ContractEntry. All entries go out together in a single
 * OpenContractScreenPacket. Requirement flags are worked out on the server, and reward overrides
 * take precedence over the definition's own rewards.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ContractUI {

    /**
     * Must keep the same lowest-to-highest order as ContractTrainerEvents so that both gates rank
     * grades alike.
     */
    private static final String[] GRADE_ORDER = {
            "grade_grade5",
            "grade_grade4",
            "grade_grade3",
            "grade_semi2",
            "grade_grade2",
            "grade_semi1",
            "grade_grade1",
            "grade_specialgrade",
    };

    /**
     * Unlike the copy in ContractTrainerEvents, this one also treats an empty tag as unknown (-1).
     */
    private static int gradeIndex(String gradeTag) {
        if (gradeTag == null || gradeTag.isEmpty()) return -1;
        for (int i = 0; i < GRADE_ORDER.length; i++) {
            if (GRADE_ORDER[i].equals(gradeTag)) return i;
        }
        return -1;
    }

    /**
     * Scans from the top rank down, so the first hit is the player's best grade; -1 means the
     * player has no grade tag.
     */
    private static int getPlayerHighestGradeIndex(Set<String> playerTags) {
        for (int i = GRADE_ORDER.length - 1; i >= 0; i--) {
            if (playerTags.contains(GRADE_ORDER[i])) return i;
        }
        return -1;
    }

    /**
     * Does nothing for a null player or an empty trainer id. A null poolKey is allowed and
     * forwarded to the visibility lookup.
     */
    public static void openContractsFor(ServerPlayer player, String trainerId, String poolKey) {
        if (player == null || trainerId == null || trainerId.isEmpty()) return;

        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        ContractManager manager = ContractManager.get(server);

        List<ContractDefinition> visible = manager.getVisibleContractsForTrainer(server, trainerId, poolKey);
        // When nothing is visible, a packet with an empty list is still sent, so the client gets
        // an answer for this trainer.
        if (visible.isEmpty()) {
            AssignmentNetwork.sendToClient(
                    new OpenContractScreenPacket(trainerId, Collections.emptyList()),
                    player
            );
            return;
        }

        ServerLevel level = server.m_129783_();
        AssignmentRewardOverridesData rewards = AssignmentRewardOverridesData.get(level);

        AssignmentProgressData progress = AssignmentProgressData.get(server);
        UUID playerId = player.m_20148_();

        Set<String> playerTags = player.m_19880_();

        List<OpenContractScreenPacket.ContractEntry> entries = new ArrayList<>();

        for (ContractDefinition contract : visible) {
            // Null contracts and those whose assignment id does not resolve are dropped, so the
            // sent list can be shorter than the visible list.
            if (contract == null) continue;

            ResourceLocation assignmentId = contract.getAssignmentId();
            AssignmentDefinition def = AssignmentDefinitions.get(server, assignmentId);
            if (def == null) continue;

            // ----- Requirement status (objective grade/faction/techniques) -----
            RequirementStatus reqStatus = computeRequirementStatus(playerTags, def);

            // ----- Completion / cooldown status -----
            AssignmentProgressData.ProgressEntry pe = progress.get(playerId, def.getId());
            // No progress record counts as never completed.
            boolean completedOnce = pe != null && pe.completedOnce;

            long nowTick = server.m_129783_().m_46467_();
            // Cooldown is keyed by player and trainer, not by contract, so every entry from one
            // trainer shows the same cooldown state and remaining time.
            boolean onCooldown = ContractPlayerData.get(server).isOnCooldown(playerId, trainerId, nowTick);
            int remainingSeconds = (int) ContractPlayerData.get(server).getRemainingSeconds(playerId, trainerId, nowTick);
            // The contract's configured fail cooldown length, sent alongside the live remaining
            // time.
            int cooldownSeconds = contract.getFailCooldownSeconds();

            // ----- Arena info & mob preview -----
            String arenaType = def.getArenaType() == null ? "" : def.getArenaType();

            // For contracts that spawn in the overworld, the real arena type is hidden and "???"
            // is sent instead.
            if (contract.usesOverworldSpawning()) {
                arenaType = "???";
            }
            int arenaRadius = def.getArenaRadius();
            int minPlayers = def.getMinPlayers();
            int maxPlayers = def.getMaxPlayers();

            List<OpenContractScreenPacket.MobSummary> mobSummaries = new ArrayList<>();
            if (def.getMobs() != null) {
                for (com.fenleno.assignments.AssignmentDefinition.MobConfig mc : def.getMobs()) {
                    if (mc == null) continue;
                    // Only whether a mob has attributes is sent, not the attribute values.
                    boolean hasAttributes = mc.getAttributes() != null && !mc.getAttributes().isEmpty();
                    mobSummaries.add(new OpenContractScreenPacket.MobSummary(
                            mc.getEntityType(),
                            mc.getCount(),
                            hasAttributes
                    ));
                }
            }

            OpenContractScreenPacket.SimpleReward questRewardDto = buildQuestRewardDto(def, rewards);
            OpenContractScreenPacket.SimpleReward repeatRewardDto = buildRepeatRewardDto(def, rewards);
            List<OpenContractScreenPacket.RandomRewardEntry> randomRewardDtos = buildRandomRewardDtos(def, rewards);

            // Starts as the empty stack and stays empty when there is no cost or the cost item id
            // is not found in the registry.
            ItemStack acceptCostStack = ItemStack.f_41583_;
            if (contract.hasAcceptCost()) {
                var item = BuiltInRegistries.f_257033_.m_7745_(contract.getAcceptCostItem());
                if (item != null) {
                    acceptCostStack = new ItemStack(item, contract.getAcceptCostCount());
                }
            }

            String title = def.getDisplayName().getString();

            // Arguments are positional and must match the ContractEntry constructor order; null
            // faction or technique sets become empty lists.
            OpenContractScreenPacket.ContractEntry entry =
                    new OpenContractScreenPacket.ContractEntry(
                            contract.getId(),
                            title,
                            def.getDescription().getString(),

                            // Requirements
                            def.getRequiredGradeTag(),   // String gradeTag
                            new ArrayList<>(def.getAllowedFactions() != null ? def.getAllowedFactions() : Collections.emptySet()),
                            new ArrayList<>(def.getRequiredTechniqueTags() != null ? def.getRequiredTechniqueTags() : Collections.emptySet()),

                            // Status flags
                            reqStatus.meetsGrade,
                            reqStatus.meetsFaction,
                            reqStatus.meetsTechniques,
                            reqStatus.meetsAllRequirements,

                            // Cooldown
                            cooldownSeconds,
                            onCooldown,
                            remainingSeconds,
                            completedOnce,

                            // Arena info
                            arenaType,
                            arenaRadius,
                            minPlayers,
                            maxPlayers,
                            mobSummaries,

                            // Rewards
                            questRewardDto,
                            repeatRewardDto,
                            randomRewardDtos,

                            // Accept cost and respawn time
                            acceptCostStack,
                            contract.getRespawnSeconds()
                    );

            entries.add(entry);
        }

        // All surviving entries for this trainer go out in one packet.
        AssignmentNetwork.sendToClient(
                new OpenContractScreenPacket(trainerId, entries),
                player
        );
    }

    /**
     * Bundles the multiple boolean‐flags in one object
     */
    private static class RequirementStatus {
        final boolean meetsGrade;
        final boolean meetsFaction;
        final boolean meetsTechniques;
        final boolean meetsAllRequirements;

        /**
         * meetsAllRequirements is derived here, so it is true only when all three individual
         * checks pass.
         */
        RequirementStatus(boolean g, boolean f, boolean t) {
            this.meetsGrade = g;
            this.meetsFaction = f;
            this.meetsTechniques = t;
            this.meetsAllRequirements = g && f && t;
        }
    }

    /**
     * Grade passes when there is no requirement or it is unrecognised; otherwise the player's best
     * rank must be at least the required rank, and a player with no grade fails. A faction check
     * passes if any one allowed faction is held; a technique check passes only if every listed
     * technique is held. Example: allowed {faction_sorcerer, faction_curse} with a player holding
     * faction_curse passes, while required techniques {a, b} with only a held fails.
     */
    private static RequirementStatus computeRequirementStatus(Set<String> playerTags,
                                                              AssignmentDefinition def) {
        // Grade
        String requiredGrade = def.getRequiredGradeTag();
        boolean meetsGrade = true;
        if (requiredGrade != null && !requiredGrade.isEmpty()) {
            int requiredIdx = gradeIndex(requiredGrade);
            int playerIdx = getPlayerHighestGradeIndex(playerTags);
            meetsGrade = (requiredIdx < 0) || (playerIdx >= requiredIdx);
        }

        // Factions
        boolean meetsFaction = true;
        if (def.getAllowedFactions() != null && !def.getAllowedFactions().isEmpty()) {
            meetsFaction = def.getAllowedFactions().stream()
                    .anyMatch(playerTags::contains);
        }

        // Techniques
        boolean meetsTechniques = true;
        if (def.getRequiredTechniqueTags() != null && !def.getRequiredTechniqueTags().isEmpty()) {
            meetsTechniques = def.getRequiredTechniqueTags().stream()
                    .allMatch(playerTags::contains);
        }

        return new RequirementStatus(meetsGrade, meetsFaction, meetsTechniques);
    }

    /**
     * Build a DTO for the quest reward, with override taking precedence.
     */
    private static OpenContractScreenPacket.SimpleReward buildQuestRewardDto(AssignmentDefinition def,
                                                                            AssignmentRewardOverridesData overrides) {
        // Returns the override with true when it is non-empty, otherwise the definition's reward
        // with false. Returns null when neither gives a stack, so the packet may carry a null
        // quest reward.
        ResourceLocation id = def.getId();

        ItemStack override = overrides.getQuestReward(id);
        if (!override.m_41619_()) {
            return new OpenContractScreenPacket.SimpleReward(override, true);
        }

        // Fallback to base reward on the definition.
        AssignmentDefinition.Reward reward = def.getQuestReward();
        if (reward != null) {
            ItemStack base = createStackFromReward(reward);
            if (!base.m_41619_()) {
                return new OpenContractScreenPacket.SimpleReward(base, false);
            }
        }
        return null;
    }

    /**
     * Build a DTO for the repeat reward, again with override first then base.
     */
    private static OpenContractScreenPacket.SimpleReward buildRepeatRewardDto(AssignmentDefinition def,
                                                                             AssignmentRewardOverridesData overrides) {
        ResourceLocation id = def.getId();

        // Same precedence as the quest reward: a non-empty override wins, then the definition's
        // repeat reward, else null.
        ItemStack override = overrides.getRepeatReward(id);
        if (!override.m_41619_()) {
            return new OpenContractScreenPacket.SimpleReward(override, true);
        }

        AssignmentDefinition.Reward reward = def.getRepeatReward();
        if (reward != null) {
            ItemStack base = createStackFromReward(reward);
            if (!base.m_41619_()) {
                return new OpenContractScreenPacket.SimpleReward(base, false);
            }
        }
        return null;
    }

    /**
     * Build list of random-reward DTOs from the override list, skipping empty or zero-chance entries.
     */
    private static List<OpenContractScreenPacket.RandomRewardEntry> buildRandomRewardDtos(AssignmentDefinition def,
                                                                                          AssignmentRewardOverridesData overrides) {
        // Only server overrides are read here; with no override list the result is empty, whatever
        // the definition holds.
        List<OpenContractScreenPacket.RandomRewardEntry> out = new ArrayList<>();

        List<AssignmentRewardOverridesData.RandomReward> overrideList =
                overrides.getRandomRewards(def.getId());
        if (overrideList.isEmpty()) return out;

        for (AssignmentRewardOverridesData.RandomReward rr : overrideList) {
            // Null entries, empty stacks and a chance of zero or below are skipped, e.g. an entry
            // with chance 0.0 never reaches the client.
            if (rr == null || rr.stack.m_41619_() || rr.chance <= 0.0) continue;
            ItemStack copy = rr.stack.m_41777_();
            out.add(new OpenContractScreenPacket.RandomRewardEntry(copy, rr.chance));
        }
        return out;
    }

    /**
     * Converts an AssignmentDefinition.Reward (itemId + count) into an ItemStack.
     * If the item id is missing or not found, returns EMPTY.
     */
    private static ItemStack createStackFromReward(AssignmentDefinition.Reward r) {
        // Returns the empty stack when the reward or its item id is null, and callers treat that
        // as "no reward".
        if (r == null || r.getItemId() == null) {
            return ItemStack.f_41583_;
        }

        Item item = BuiltInRegistries.f_257033_.m_7745_(r.getItemId());
        if (item == null) {
            return ItemStack.f_41583_;
        }

        // Counts below one are raised to one, e.g. a configured count of 0 or -3 gives a one-item
        // stack.
        int count = Math.max(1, r.getCount());
        return new ItemStack(item, count);
    }
}
