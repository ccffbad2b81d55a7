package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;

import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: a player asks to start an assignment. The server checks the party host, then the
 * definition, then tag requirements, and stops at the first failure.
 */
public class RequestStartAssignmentPacket {

    final ResourceLocation assignmentId;

    public RequestStartAssignmentPacket(ResourceLocation assignmentId) {
        this.assignmentId = assignmentId;
    }

    /**
     * Only field, so decode reads just this one id.
     */
    public static void encode(RequestStartAssignmentPacket packet, FriendlyByteBuf buf) {
        buf.m_130085_(packet.assignmentId);
    }

    public static RequestStartAssignmentPacket decode(FriendlyByteBuf buf) {
        ResourceLocation id = buf.m_130281_();
        return new RequestStartAssignmentPacket(id);
    }

    public static void handle(RequestStartAssignmentPacket packet, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ServerPlayer player = ctx.getSender();

        ctx.enqueueWork(() -> {
            if (player == null) return;

            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            AssignmentPartyManager partyManager = AssignmentPartyManager.get(server);
            UUID playerId = player.m_20148_();
            AssignmentParty party = partyManager.getPartyForPlayer(playerId);

            // Check host requirement for parties
            if (party != null && !party.isHost(playerId)) {
                player.m_213846_(Component.m_237113_("Only the party host can start this assignment.")
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                return;
            }

            AssignmentDefinition def = AssignmentDefinitions.get(server, packet.assignmentId);
            if (def == null) {
                player.m_213846_(Component.m_237113_("Unknown assignment: " + packet.assignmentId)
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                return;
            }

            // Check tag requirements
            if (!passesTagRequirements(player, def)) {
                player.m_213846_(Component.m_237113_("You do not meet the requirements for this assignment.")
                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
                return;
            }

            AssignmentManager manager = AssignmentManager.get(server);
            manager.startAssignment(def, player);
        });

        ctx.setPacketHandled(true);
    }

    /**
     * Check if a player meets the tag requirements for an assignment.
     */
    public static boolean passesTagRequirements(ServerPlayer player, AssignmentDefinition def) {
        Set<String> tags = player.m_19880_();

        // Check grade requirement
        if (!passesGradeRequirement(tags, def.getRequiredGradeTag())) {
            return false;
        }

        // Check allowed factions (player needs at least one)
        if (!def.getAllowedFactions().isEmpty()) {
            boolean anyFactionMatch = def.getAllowedFactions().stream()
                    .anyMatch(tags::contains);
            if (!anyFactionMatch) {
                return false;
            }
        }

        // Check required techniques (player needs all)
        if (!def.getRequiredTechniqueTags().isEmpty()) {
            boolean allTechMatch = def.getRequiredTechniqueTags().stream()
                    .allMatch(tags::contains);
            if (!allTechMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * Grade hierarchy from lowest to highest.
     * Index 0 = lowest grade, last index = highest grade.
     */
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
     * Check if a player's tags satisfy the grade requirement using hierarchical matching.
     * Players with equal or higher grade will pass the requirement.
     */
    public static boolean passesGradeRequirement(Set<String> playerTags, String requiredGradeTag) {
        if (requiredGradeTag == null || requiredGradeTag.isEmpty()) {
            return true; // No grade requirement
        }

        // Find the index of the required grade
        int requiredIndex = getGradeIndex(requiredGradeTag);

        // If required grade is not in hierarchy, fall back to exact match
        if (requiredIndex < 0) {
            return playerTags.contains(requiredGradeTag);
        }

        // Find the highest grade the player has
        int playerGradeIndex = findBestPlayerGradeIndex(playerTags);
        // A player with no tag from the hierarchy fails any ranked requirement.
        if (playerGradeIndex < 0) {
            return false;
        }

        // Player must have equal or higher grade
        return playerGradeIndex >= requiredIndex;
    }

    /**
     * Get the index of a grade tag in the hierarchy.
     * Returns -1 if not found.
     */
    private static int getGradeIndex(String gradeTag) {
        if (gradeTag == null || gradeTag.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < GRADE_HIERARCHY.length; i++) {
            if (GRADE_HIERARCHY[i].equals(gradeTag)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Highest grade index among the given tags, or -1 if the player has no grade tag.
     */
    private static int findBestPlayerGradeIndex(Set<String> tags) {
        int best = -1;
        // A player with several grade tags is judged by the highest one.
        for (String tag : tags) {
            int index = getGradeIndex(tag);
            if (index > best) {
                best = index;
            }
        }
        return best;
    }
}
