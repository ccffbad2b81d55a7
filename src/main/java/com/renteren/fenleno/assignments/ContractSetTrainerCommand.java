/*
 * Registers the operator-only command /contract settrainer <contract_id> <trainer_id>, which
 * replaces the trainer ID on one contract definition or clears it. Contract ID suggestions come
 * from ContractDataManager. Trainer ID suggestions come from scanning the entities each server
 * level returns, looking for trainer flag tags and giver-prefixed tags. setTrainer runs that same
 * scan only to warn when the chosen ID is not found. It then copies the old definition with the
 * new trainer ID and hands the copy back to the data manager.
 */
package com.renteren.fenleno.assignments;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractSetTrainerCommand {

    // Entity tag constants
    private static final String ASSIGNMENT_TRAINER_FLAG_TAG = "assignment_trainer";
    /**
     * An entity counts as a trainer only if it carries one of these two flag tags; its
     * giver-prefixed tags then supply the IDs.
     */
    private static final String CONTRACT_TRAINER_FLAG_TAG = "contract_trainer";
    /**
     * The text after either prefix is the trainer ID, and both prefixes feed one set, so
     * 'assignment_giver:smith' and 'contract_giver:smith' give a single entry.
     */
    private static final String ASSIGNMENT_TAG_PREFIX = "assignment_giver:";
    private static final String CONTRACT_TAG_PREFIX = "contract_giver:";

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The two suggestion providers are static fields set when the class initialises, so they
        // exist before this handler runs even though they are declared below it.
        event.getDispatcher().register(
                Commands.m_82127_("contract")
                        .requires(src -> src.m_6761_(2)) // OP level 2
                        .then(Commands.m_82127_("settrainer")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(SUGGEST_CONTRACT_IDS)
                                        .then(Commands.m_82129_("trainer_id", StringArgumentType.word())
                                                .suggests(SUGGEST_TRAINER_IDS)
                                                .executes(ContractSetTrainerCommand::setTrainer)
                                        )
                                )
                        )
        );
    }

    /** Suggestions for contract IDs from ContractDataManager */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_CONTRACT_IDS = (ctx, builder) -> {
        MinecraftServer server = ctx.getSource().m_81377_();
        ContractDataManager dataManager = ContractDataManager.get(server);
        // Ordered by the string form ignoring case, so suggestions come out alphabetically and IDs
        // that differ only in letter case collapse into one entry.
        Set<ResourceLocation> ids = new TreeSet<>((a, b) -> a.toString().compareToIgnoreCase(b.toString()));

        for (ContractDefinition def : dataManager.getAllContracts()) {
            ids.add(def.getId());
        }

        return SharedSuggestionProvider.m_82926_(ids, builder);
    };

    /** Suggestions for trainer IDs from currently loaded, tagged trainer entities */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_TRAINER_IDS = (ctx, builder) -> {
        MinecraftServer server = ctx.getSource().m_81377_();
        // The scan returns a new mutable set on every call, so adding the clearing keyword next
        // changes only this suggestion list.
        Set<String> trainerIds = collectTrainerIdsFromWorld(server);

        // Always offer "none" to clear
        trainerIds.add("none");

        return SharedSuggestionProvider.m_82970_(trainerIds, builder);
    };

    /**
     * Collects trainer IDs into a case-insensitive TreeSet, so contains("Smith") matches a stored
     * "smith". Entities without either flag tag are skipped even if they have giver tags, and a
     * bare prefix with nothing after it is ignored. For example, tags {contract_trainer,
     * contract_giver:smith, assignment_giver:} add only "smith".
     */
    private static Set<String> collectTrainerIdsFromWorld(MinecraftServer server) {
        Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                // Check if entity has trainer flag
                Set<String> tags = e.m_19880_();
                boolean isTrainer = tags.contains(ASSIGNMENT_TRAINER_FLAG_TAG) ||
                        tags.contains(CONTRACT_TRAINER_FLAG_TAG);
                if (!isTrainer) continue;

                // Extract trainer IDs from tags
                for (String tag : tags) {
                    if (tag.startsWith(ASSIGNMENT_TAG_PREFIX)) {
                        String id = tag.substring(ASSIGNMENT_TAG_PREFIX.length());
                        if (!id.isEmpty()) result.add(id);
                    } else if (tag.startsWith(CONTRACT_TAG_PREFIX)) {
                        String id = tag.substring(CONTRACT_TAG_PREFIX.length());
                        if (!id.isEmpty()) result.add(id);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 only for an unknown contract ID. Otherwise it saves and returns 1, even when the
     * trainer was not found and a warning was sent.
     */
    private static int setTrainer(CommandContext<CommandSourceStack> ctx) {

        MinecraftServer server = ctx.getSource().m_81377_();
        ResourceLocation contractId = ResourceLocationArgument.m_107011_(ctx, "contract_id");
        String trainerId = StringArgumentType.getString(ctx, "trainer_id");

        ContractDataManager dataManager = ContractDataManager.get(server);
        ContractDefinition oldDef = dataManager.getContract(contractId);

        // A null lookup is taken as an unknown contract, and nothing is written on this path.
        if (oldDef == null) {
            ctx.getSource().m_81352_(
                    Component.m_237113_("Contract not found: " + contractId)
                            .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Normalize trainer ID
        String finalTrainerId;
        // Any casing of "none" clears the trainer and is stored as the empty string, which the
        // success branch below tests.
        boolean clearing = trainerId.equalsIgnoreCase("none");

        if (clearing) {
            finalTrainerId = "";
        } else {
            // Check if trainer exists (warn user if not currently loaded)
            Set<String> loaded = collectTrainerIdsFromWorld(server);
            // Membership ignores case, so typing "Smith" for an entity tagged "smith" gives no
            // warning, yet "Smith" is stored exactly as typed.
            if (!loaded.contains(trainerId)) {
                ctx.getSource().m_288197_(() ->
                                Component.m_237113_("Warning: trainer_id '" + trainerId +
                                                "' is not currently loaded. Saving anyway.")
                                        .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)),
                        false
                );
            }
            // Every other field is copied from oldDef in constructor order; only the last argument
            // takes the new trainer ID.
            finalTrainerId = trainerId;
        }

        // Rebuild contract definition with new trainer ID
        ContractDefinition newDef = new ContractDefinition(
                oldDef.getId(),
                oldDef.getAssignmentId(),
                oldDef.getPoolKey(),
                oldDef.getRespawnSeconds(),
                oldDef.getWeight(),
                oldDef.getAcceptCostItem(),
                oldDef.getAcceptCostCount(),
                oldDef.getFailCooldownSeconds(),
                oldDef.getSpawnPoolName(),
                oldDef.getTimeLimitSeconds(),
                oldDef.getDetectionRadius(),
                oldDef.usesArenaSystem(),
                finalTrainerId
        );

        // Update in manager
        dataManager.updateContract(newDef);

        // Success message
        if (finalTrainerId.isEmpty()) {
            // finalTrainerId is empty only on the clearing path, so this picks the clear message
            // over the assignment one.
            ctx.getSource().m_288197_(() ->
                            Component.m_237113_("Cleared trainer restriction for contract: " + contractId)
                                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)),
                    true
            );
        } else {
            ctx.getSource().m_288197_(() ->
                            Component.m_237113_("Set trainer for contract " + contractId +
                                            " to: " + finalTrainerId)
                                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)),
                    true
            );
        }

        return 1;
    }
}
