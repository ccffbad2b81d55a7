/*
 * Registers an operator-only /assignment resetprogress command that clears a player's stored
 * progress for one assignment and reports the result. Forge calls onRegisterCommands, and register
 * builds the Brigadier command tree. Each executable node reads the player and the assignment id
 * and passes them to resetProgress with a ResetMode. resetProgress calls the matching
 * AssignmentProgressData method and reports a failure to the source when nothing changed.
 * Otherwise it announces the reset and tells the target player. Id suggestions merge the base
 * assignment definitions with the override data.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Admin-only commands for managing assignment progress.
 * <p>
 * Usage examples:
 * <p>
 * /assignment resetprogress &lt;player&gt; &lt;assignmentId&gt;               -> reset quest + cooldown
 * /assignment resetprogress &lt;player&gt; &lt;assignmentId&gt; quest         -> reset only quest flag
 * /assignment resetprogress &lt;player&gt; &lt;assignmentId&gt; all           -> reset quest + cooldown
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentProgressCommands {

    /**
     * QUEST leads to resetQuestFlag and ALL leads to resetAllProgress. The bare command and the
     * all literal both map to ALL.
     */
    private enum ResetMode {
        QUEST, ALL
    }

    /**
     * Forge finds this static handler through the class's EventBusSubscriber annotation and passes
     * in the dispatcher being registered.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The tree goes assignment, resetprogress, one player argument, then an assignment_id
     * argument. That argument can run on its own and also has quest and all children. A command
     * that stops at resetprogress or at the player has no executes, so Brigadier rejects it as
     * incomplete.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires check sits on the root literal, so it guards every branch of the tree, not
        // just one subcommand.
        dispatcher.register(
                Commands.m_82127_("assignment")
                        .requires(src -> src.m_6761_(2)) // OP level 2+
                        .then(
                                // /assignment resetprogress ...
                                Commands.m_82127_("resetprogress")
                                        .then(
                                                // /assignment resetprogress <player>
                                                Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .then(
                                                                // /assignment resetprogress <player> <assignmentId>
                                                                Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> {
                                                                            // Suggest any known assignment ids (base + overrides)
                                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                                            // Suggestions are rebuilt from the live definitions
                                                                            // and overrides on every request. Ids added after
                                                                            // registration still show up without registering
                                                                            // again.
                                                                            return SharedSuggestionProvider.m_82926_(
                                                                                    collectAllAssignmentIds(server),
                                                                                    builder
                                                                            );
                                                                        })

                                                                        // default: quest + cooldown
                                                                        .executes(ctx -> {
                                                                            // The argument lookups use the node names declared
                                                                            // in the tree, player and assignment_id. Renaming a
                                                                            // node without updating these strings breaks the
                                                                            // command when it runs.
                                                                            CommandSourceStack source = ctx.getSource();
                                                                            // The player argument resolves to a single
                                                                            // ServerPlayer, so one command resets one player.
                                                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                                            ResourceLocation assignmentId =
                                                                                    ResourceLocationArgument.m_107011_(ctx, "assignment_id");

                                                                            // With no mode literal after the id, this branch
                                                                            // passes ALL.
                                                                            return resetProgress(
                                                                                    source,
                                                                                    target,
                                                                                    assignmentId,
                                                                                    ResetMode.ALL
                                                                            );
                                                                        })

                                                                        // /assignment resetprogress <player> <assignmentId> quest
                                                                        .then(
                                                                                Commands.m_82127_("quest")
                                                                                        .executes(ctx -> {
                                                                                            // Reads the same arguments as the default branch,
                                                                                            // but QUEST makes resetProgress call only
                                                                                            // resetQuestFlag.
                                                                                            CommandSourceStack source = ctx.getSource();
                                                                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                                                            ResourceLocation assignmentId =
                                                                                                    ResourceLocationArgument.m_107011_(ctx, "assignment_id");

                                                                                            return resetProgress(
                                                                                                    source,
                                                                                                    target,
                                                                                                    assignmentId,
                                                                                                    ResetMode.QUEST
                                                                                            );
                                                                                        })
                                                                        )

                                                                        // /assignment resetprogress <player> <assignmentId> all
                                                                        .then(
                                                                                Commands.m_82127_("all")
                                                                                        .executes(ctx -> {
                                                                                            // Spells out the default, and both forms produce
                                                                                            // ResetMode.ALL and the same messages.
                                                                                            CommandSourceStack source = ctx.getSource();
                                                                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                                                            ResourceLocation assignmentId =
                                                                                                    ResourceLocationArgument.m_107011_(ctx, "assignment_id");

                                                                                            return resetProgress(
                                                                                                    source,
                                                                                                    target,
                                                                                                    assignmentId,
                                                                                                    ResetMode.ALL
                                                                                            );
                                                                                        })
                                                                        )
                                                        )
                                        )
                        )
        );
    }

    /**
     * Returns 0 when nothing changed and Command.SINGLE_SUCCESS otherwise. Brigadier reports this
     * value as the command's result.
     */
    private static int resetProgress(CommandSourceStack source,
            ServerPlayer target,
            ResourceLocation assignmentId,
            ResetMode mode) {
        MinecraftServer server = source.m_81377_();
        // The progress store is fetched from the server on every call rather than kept in a field.
        AssignmentProgressData data = AssignmentProgressData.get(server);

        UUID playerId = target.m_20148_();
        boolean changed;

        // Whichever method is chosen, its boolean result is taken as whether anything changed, and
        // that decides the failure or success path below.
        if (mode == ResetMode.QUEST) {
            changed = data.resetQuestFlag(playerId, assignmentId);
        } else {
            changed = data.resetAllProgress(playerId, assignmentId);
        }

        if (!changed) {
            // No change is reported to the source as a failure, such as for a player with no
            // progress on that id. The target is not told.
            source.m_81352_(Component.m_237113_(
                            "No progress found to reset for " + target.m_7755_().getString() +
                                    " on " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // With the quest literal, the source reads "Reset quest flag for <player> on <id>". The
        // bare and all forms say quest flag and cooldown.
        String what = (mode == ResetMode.QUEST)
                ? "quest flag"
                : "quest flag and cooldown";

        // The confirmation appends the target's name as a Component rather than a plain string,
        // and the text is supplied lazily through the lambda.
        source.m_288197_(
                () -> Component.m_237113_("Reset " + what + " for ")
                        .m_7220_(target.m_7755_())
                        .m_130946_(" on " + assignmentId)
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );

        // This is a reference comparison against the target object. When the source's value is the
        // target itself, the extra notice is skipped because that player already saw the
        // confirmation. Otherwise the target is told which parts were reset.
        if (source.m_81373_() != target) {
            target.m_213846_(
                    Component.m_237113_("Your assignment progress was reset (" + what + ") for " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true))
            );
        }

        // Brigadier treats this as one successful run.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Basic helper for suggestions: collects ids from base defs + overrides.
     */
    private static Set<ResourceLocation> collectAllAssignmentIds(MinecraftServer server) {
        // Base definitions and override ids go into the same HashSet, so an id present in both is
        // suggested once.
        Map<ResourceLocation, AssignmentDefinition> base = AssignmentDefinitions.getAll(server);
        Set<ResourceLocation> ids = new HashSet<>(base.keySet());

        // Add ids from the overrides data
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        // Ids that exist only in the overrides are still suggested, even without a base
        // definition.
        ids.addAll(overrides.getAllIds());

        return ids;
    }
}
