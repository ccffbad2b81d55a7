/*
 * Collects every assignment definition whose giver id matches the trainer and sends the player one
 * OpenAssignmentScreenPacket describing them. For each definition it works out whether the player
 * meets the grade, faction and technique requirements from their tags, reads completion and
 * cooldown from AssignmentProgressData at the current overworld game time, and summarises the
 * arena and mobs. Rewards are resolved in a fixed order: an override from
 * AssignmentRewardOverridesData on the overworld wins, otherwise the definition's own reward is
 * used; random rewards come only from overrides. Definitions the player cannot take are still
 * sent, with the requirement flags set to false.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AssignmentUI {

    // ---------------- Grade hierarchy (lowest to highest)

    private static final String[] GRADE_HIERARCHY = {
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
     * giverId is the receiver of equals below, so it must not be null; the trainer handler only
     * calls this after its own null check. With no server the method returns without sending
     * anything.
     */
    public static void openAssignmentsFor(ServerPlayer sp, String giverId) {
        MinecraftServer server = sp.m_20194_();
        if (server == null) return;

        Map<ResourceLocation, AssignmentDefinition> defs = AssignmentDefinitions.getAll(server);

        // Reward overrides stored on the overworld, where they are written and paid from
        ServerLevel overworld = server.m_129783_();
        AssignmentRewardOverridesData rewardOverrides = AssignmentRewardOverridesData.get(overworld);

        AssignmentProgressData progressData = AssignmentProgressData.get(server);
        // Cooldown checks and remaining seconds are both measured against this overworld game
        // time, so they stay consistent with each other.
        long gameTick = server.m_129783_().m_46467_();
        UUID uuid = sp.m_20148_();
        Set<String> playerTags = sp.m_19880_();

        List<OpenAssignmentScreenPacket.AssignmentEntry> entries = new ArrayList<>();

        // Entries appear in whatever order the definitions map yields its values.
        for (AssignmentDefinition def : defs.values()) {
            if (def == null) continue;

            // Only contracts for this NPC
            if (!giverId.equals(def.getGiverId())) continue;

            // The status is only recorded in the entry and never used to skip a definition.
            RequirementStatus reqStatus = computeRequirementStatus(playerTags, def);

            AssignmentProgressData.ProgressEntry pe = progressData.get(uuid, def.getId());
            // With no progress entry the assignment counts as never completed.
            boolean completedOnce = pe != null && pe.completedOnce;
            boolean onCooldown = progressData.isOnCooldown(uuid, def.getId(), def.getCooldownSeconds(), gameTick);
            // The remaining time is cast from long to int, dropping any fractional or high part.
            int remaining = (int) progressData.getRemainingSeconds(uuid, def.getId(), def.getCooldownSeconds(), gameTick);

            // A null arena type is sent as an empty string.
            String arenaType = def.getArenaType() == null ? "" : def.getArenaType();
            int arenaRadius = def.getArenaRadius();
            int minPlayers = def.getMinPlayers();
            int maxPlayers = def.getMaxPlayers();

            List<OpenAssignmentScreenPacket.MobSummary> mobSummaries = new ArrayList<>();
            if (def.getMobs() != null) {
                for (AssignmentDefinition.MobConfig mc : def.getMobs()) {
                    if (mc == null) continue;
                    // Buffs are flagged only when the attribute collection exists and has at least
                    // one element; a null or empty one gives false.
                    boolean hasBuffs = mc.getAttributes() != null && !mc.getAttributes().isEmpty();
                    mobSummaries.add(new OpenAssignmentScreenPacket.MobSummary(mc.getEntityType(), mc.getCount(), hasBuffs));
                }
            }

            // Rewards
            OpenAssignmentScreenPacket.SimpleReward questRewardDto =
                buildQuestRewardDto(def, rewardOverrides);

            OpenAssignmentScreenPacket.SimpleReward repeatRewardDto =
                buildRepeatRewardDto(def, rewardOverrides);

            List<OpenAssignmentScreenPacket.RandomRewardEntry> randomRewardDtos =
                buildRandomRewardDtos(def, rewardOverrides);

            // Allowed factions and technique tags are copied into new lists, and a null set
            // becomes an empty list.
            OpenAssignmentScreenPacket.AssignmentEntry e =
                new OpenAssignmentScreenPacket.AssignmentEntry(
                    def.getId(),
                    def.getDisplayName().getString(),
                    def.getDescription().getString(),
                    def.getRequiredGradeTag(),
                    new ArrayList<>(def.getAllowedFactions() != null ? def.getAllowedFactions() : Collections.emptySet()),
                    new ArrayList<>(def.getRequiredTechniqueTags() != null ? def.getRequiredTechniqueTags() : Collections.emptySet()),
                    reqStatus.meetsGrade,
                    reqStatus.meetsFaction,
                    reqStatus.meetsTechniques,
                    reqStatus.meetsAllRequirements,
                    def.getCooldownSeconds(),
                    onCooldown,
                    remaining,
                    completedOnce,
                    arenaType,
                    arenaRadius,
                    minPlayers,
                    maxPlayers,
                    mobSummaries,
                    questRewardDto,
                    repeatRewardDto,
                    randomRewardDtos
                );

            entries.add(e);
        }

        // All matching entries go out together in one packet tagged with the giver id, even when
        // the list is empty.
        OpenAssignmentScreenPacket pkt = new OpenAssignmentScreenPacket(giverId, entries);
        AssignmentNetwork.sendToClient(pkt, sp);
    }

    // ---------------- Requirement status

    private static class RequirementStatus {
        final boolean meetsGrade;
        final boolean meetsFaction;
        final boolean meetsTechniques;
        final boolean meetsAllRequirements;

        /**
         * meetsAllRequirements is fixed at construction, so grade true, faction true, techniques
         * false gives false.
         */
        RequirementStatus(boolean grade, boolean faction, boolean techniques) {
            this.meetsGrade = grade;
            this.meetsFaction = faction;
            this.meetsTechniques = techniques;
            this.meetsAllRequirements = grade && faction && techniques;
        }
    }

    /**
     * Factions are an any-of check and techniques an all-of check; a null or empty set for either
     * passes. Example: allowed {faction_sorcerer, faction_curseuser} passes a player carrying only
     * faction_curseuser, while techniques {a, b} fail a player carrying only a.
     */
    private static RequirementStatus computeRequirementStatus(Set<String> playerTags, AssignmentDefinition def) {
        // Grade
        String required = def.getRequiredGradeTag();
        boolean grade = passesGradeRequirement(playerTags, required);

        // Faction
        boolean faction = true;
        if (def.getAllowedFactions() != null && !def.getAllowedFactions().isEmpty()) {
            // Player must have AT LEAST one of the allowed faction tags
            faction = def.getAllowedFactions().stream().anyMatch(playerTags::contains);
        }

        // Techniques
        boolean techniques = true;
        if (def.getRequiredTechniqueTags() != null && !def.getRequiredTechniqueTags().isEmpty()) {
            // Player must have ALL required technique tags
            techniques = def.getRequiredTechniqueTags().stream().allMatch(playerTags::contains);
        }

        return new RequirementStatus(grade, faction, techniques);
    }

    /**
     * A null or empty requirement passes. Unlike the trainer check, a required tag outside
     * GRADE_HIERARCHY is not waived but must be present on the player exactly. Example: required
     * grade_semi1 is index 5; a player with grade_grade2 (4) and grade_grade1 (6) has best 6 and
     * passes.
     */
    private static boolean passesGradeRequirement(Set<String> tags, String requiredGradeTag) {
        if (requiredGradeTag == null || requiredGradeTag.isEmpty()) {
            return true; // no grade requirement
        }

        int requiredIndex = getGradeIndex(requiredGradeTag);
        if (requiredIndex < 0) {
            // Unknown tag: fall back to exact match
            return tags.contains(requiredGradeTag);
        }

        int playerIndex = findBestPlayerGradeIndex(tags);
        if (playerIndex < 0) {
            // Player has none of our known grade tags
            return false;
        }

        return playerIndex >= requiredIndex;
    }

    private static int getGradeIndex(String gradeTag) {
        if (gradeTag == null || gradeTag.isEmpty()) return -1;
        for (int i = 0; i < GRADE_HIERARCHY.length; i++) {
            if (GRADE_HIERARCHY[i].equals(gradeTag)) return i;
        }
        return -1;
    }

    private static int findBestPlayerGradeIndex(Set<String> tags) {
        // Starts at -1, and non-grade tags also map to -1, so they never raise the best; an empty
        // tag set returns -1.
        int best = -1;
        for (String tag : tags) {
            int idx = getGradeIndex(tag);
            if (idx > best) {
                best = idx;
            }
        }
        return best;
    }

    // ---------------- Reward DTO builders (use overrides OR definition defaults)

    private static OpenAssignmentScreenPacket.SimpleReward buildQuestRewardDto(
        AssignmentDefinition def,
        AssignmentRewardOverridesData rewardOverrides
    ) {
        // Returns the override flagged true when one is set, else the definition's quest reward
        // flagged false, else null so the entry carries no quest reward.
        ResourceLocation contractId = def.getId();

        // 1) Admin override (AssignmentRewardOverridesData)
        ItemStack override = rewardOverrides.getQuestReward(contractId);
        // The override result is tested directly, so getQuestReward is expected to return a stack
        // (empty when unset) rather than null.
        if (!override.m_41619_()) {
            return new OpenAssignmentScreenPacket.SimpleReward(override, true);
        }

        // 2) Fallback: quest reward from AssignmentDefinition
        AssignmentDefinition.Reward base = def.getQuestReward();
        if (base != null) {
            ItemStack stack = createStackFromReward(base);
            if (!stack.m_41619_()) {
                return new OpenAssignmentScreenPacket.SimpleReward(stack, false);
            }
        }

        return null;
    }

    private static OpenAssignmentScreenPacket.SimpleReward buildRepeatRewardDto(
        AssignmentDefinition def,
        AssignmentRewardOverridesData rewardOverrides
    ) {
        // Same order as the quest reward: a non-empty override first, then the definition's repeat
        // reward, then null.
        ResourceLocation contractId = def.getId();

        // 1) Admin override
        ItemStack override = rewardOverrides.getRepeatReward(contractId);
        if (!override.m_41619_()) {
            return new OpenAssignmentScreenPacket.SimpleReward(override, true);
        }

        // 2) Fallback: repeat reward from AssignmentDefinition
        AssignmentDefinition.Reward base = def.getRepeatReward();
        if (base != null) {
            ItemStack stack = createStackFromReward(base);
            if (!stack.m_41619_()) {
                return new OpenAssignmentScreenPacket.SimpleReward(stack, false);
            }
        }

        return null;
    }

    private static List<OpenAssignmentScreenPacket.RandomRewardEntry> buildRandomRewardDtos(
        AssignmentDefinition def,
        AssignmentRewardOverridesData rewardOverrides
    ) {
        List<OpenAssignmentScreenPacket.RandomRewardEntry> result = new ArrayList<>();

        List<AssignmentRewardOverridesData.RandomReward> overrides =
            rewardOverrides.getRandomRewards(def.getId());

        // Random rewards come only from the overrides; there is no fallback to the definition.
        if (overrides.isEmpty()) {
            return result;
        }

        // Null entries, empty stacks and chances of zero or below are dropped; a chance of 0.25 is
        // passed through unchanged. The entry holds the stack returned by m_41777_, not rr.stack
        // itself.
        for (AssignmentRewardOverridesData.RandomReward rr : overrides) {
            if (rr == null) continue;
            if (rr.stack.m_41619_()) continue;
            if (rr.chance <= 0.0) continue;

            ItemStack copy = rr.stack.m_41777_();
            result.add(new OpenAssignmentScreenPacket.RandomRewardEntry(copy, rr.chance));
        }

        return result;
    }

    private static ItemStack createStackFromReward(AssignmentDefinition.Reward reward) {
        // A null reward or item id yields ItemStack.f_41583_, which the callers test with m_41619_
        // and then fall through to null.
        if (reward == null || reward.getItemId() == null) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.m_7745_(reward.getItemId());
        if (item == null) return ItemStack.f_41583_;
        // The count is raised to at least 1, so 0 or -3 become 1 while 5 stays 5.
        return new ItemStack(item, Math.max(1, reward.getCount()));
    }
}
