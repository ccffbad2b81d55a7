/*
 * Provides the operator command tree under "contract" that places, finds, reconfigures and removes
 * contract-trainer entities, and edits each trainer id's per-trainer board settings. Each spawned
 * trainer entity carries a flag tag plus a "contract_giver:"-prefixed id tag, and is also
 * registered with ContractTrainerManager. Most entity-changing commands go through
 * applyToTrainers, which scans every server level for entities with both tags. The refresh, slot
 * and pin commands instead write to ContractConfigData and then call
 * ContractManager.forceRefreshTrainer so the trainer's board picks up the change.
 */
package com.renteren.fenleno.assignments;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Commands for spawning and managing contract trainers.
 * These are invulnerable entities (with AI disabled for mobs) tagged with "contract_trainer"
 * and "contract_giver:<trainerId>".
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractTrainerCommands {

    /**
     * Prefix joined to the trainer id, as in "contract_giver:dojo" for id "dojo"; it is
     * package-visible, so other classes in this package can build or parse the same tag.
     */
    static final String CONTRACT_TRAINER_TAG_PREFIX = "contract_giver:";
    /**
     * Marker tag checked before the id tag in both world scans, so an entity with only a
     * "contract_giver:" tag is never counted as a trainer.
     */
    private static final String CONTRACT_TRAINER_FLAG_TAG = "contract_trainer";
    /**
     * Faction value tag; setTrainerFaction leaves at most one tag with this prefix on each trainer
     * by clearing old ones first.
     */
    private static final String TRAINER_FACTION_PREFIX = "trainer_faction:";
    /**
     * Grade value tag, kept to one per trainer in the same way as the faction prefix.
     */
    private static final String TRAINER_GRADE_PREFIX = "trainer_grade:";

    /**
     * Feeds only the faction_tag tab suggestions; the command still accepts any word typed there.
     */
    private static final String[] KNOWN_FACTIONS = {
        "faction_sorcerer", "faction_curse", "faction_curseuser"
    };
    /**
     * Feeds only the grade_tag tab suggestions. The order of the array is the order in which the
     * suggestions are offered.
     */
    private static final String[] KNOWN_GRADES = {
        "grade_grade5", "grade_grade4", "grade_grade3", "grade_semi2",
        "grade_grade2", "grade_semi1", "grade_grade1", "grade_specialgrade"
    };

    /**
     * Forge calls this for every command-registration event, and each call rebuilds the same tree
     * on the new dispatcher.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds the whole tree. Each branch ends in an executes handler returning 1 for success or 0
     * for failure, and that value becomes the command result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate sits on the root node, so every subcommand below it, including
        // setslots at the end of the chain, is hidden and rejected for sources that fail
        // m_6761_(2).
        dispatcher.register(Commands.m_82127_("contract")
            .requires(src -> src.m_6761_(2))

            .then(Commands.m_82127_("spawntrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.word())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("display_name", StringArgumentType.greedyString())
                        .executes(ContractTrainerCommands::spawnTrainerDefault))))

            .then(Commands.m_82127_("spawntrainer_as")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.word())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("entity_type", ResourceLocationArgument.m_106984_())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ENTITY_TYPES.getKeys(), builder))
                        .then(Commands.m_82129_("display_name", StringArgumentType.greedyString())
                            .executes(ContractTrainerCommands::spawnTrainerCustom)))))

            .then(Commands.m_82127_("removetrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .executes(ctx -> removeTrainers(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id")))))

            .then(Commands.m_82127_("rotatetrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        // Unlike the shared suggestTrainerIds, rotatetrainer suggests only ids
                        // found on entities in the world, since rotating needs an entity to act
                        // on.
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIdsFromWorld(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .then(Commands.m_82129_("yaw", StringArgumentType.word())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                            new String[]{"north", "south", "east", "west", "0", "90", "180", "270"}, builder))
                        .executes(ctx -> rotateTrainers(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            StringArgumentType.getString(ctx, "yaw"))))))

            .then(Commands.m_82127_("trainerfaction")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("faction_tag", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(KNOWN_FACTIONS, builder))
                        .executes(ctx -> setTrainerFaction(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            StringArgumentType.getString(ctx, "faction_tag"))))))

            .then(Commands.m_82127_("cleartrainerfaction")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .executes(ctx -> clearTrainerFaction(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id")))))

            .then(Commands.m_82127_("trainergrade")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("grade_tag", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(KNOWN_GRADES, builder))
                        .executes(ctx -> setTrainerGrade(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            StringArgumentType.getString(ctx, "grade_tag"))))))

            .then(Commands.m_82127_("cleartrainergrade")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .executes(ctx -> clearTrainerGrade(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id")))))

            .then(Commands.m_82127_("setrefresh")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1))
                        .executes(ctx -> setContractRefresh(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            IntegerArgumentType.getInteger(ctx, "minutes"))))))

            .then(Commands.m_82127_("refreshnow")
                    .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                            .suggests((ctx, builder) -> {
                                // refreshnow, pin, unpin and listpins draw their suggestions from
                                // AssignmentAdminCommands.collectTrainerIds rather than from the
                                // trainer manager or the entity scan.
                                MinecraftServer server = ctx.getSource().m_81377_();
                                return SharedSuggestionProvider.m_82970_(
                                        AssignmentAdminCommands.collectTrainerIds(server), builder);
                            })
                            .executes(ctx -> {
                                String trainerId = StringArgumentType.getString(ctx, "trainer_id");
                                MinecraftServer server = ctx.getSource().m_81377_();
                                // Does not check that the id is known; any word typed is passed to
                                // forceRefreshTrainer, and the command reports success with 1
                                // either way.
                                ContractManager.get(server).forceRefreshTrainer(trainerId);
                                ctx.getSource().m_288197_(() ->
                                        Component.m_237113_("Forced refresh for trainer '" + trainerId + "'. Reopen the trainer UI.")
                                                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
                                return 1;
                            })))


        .then(Commands.m_82127_("pin")
            .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                    AssignmentAdminCommands.collectTrainerIds(ctx.getSource().m_81377_()), builder))
                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                    .executes(ctx -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        String trainerId = StringArgumentType.getString(ctx, "trainer_id");
                        // A namespace-less id such as "foo" is parsed by ResourceLocationArgument
                        // into the default namespace before the contract lookup.
                        ResourceLocation contractId = ResourceLocationArgument.m_107011_(ctx, "contract_id");

                        // Derive grade key from the contract's assignment requiredGradeTag.
                        ContractDataManager dm = ContractDataManager.get(server);
                        // Guards against ContractDataManager.get returning null, so a missing
                        // manager reports the contract as unknown instead of throwing.
                        ContractDefinition def = dm != null ? dm.getContract(contractId) : null;
                        if (def == null) {
                            ctx.getSource().m_81352_(Component.m_237113_("Unknown contract: " + contractId)
                                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
                            return 0;
                        }
                        // The contract names its assignment, and the assignment's required grade
                        // tag picks the pin bucket, so a pin is filed under the grade its contract
                        // belongs to.
                        com.fenleno.assignments.AssignmentDefinition ad =
                            AssignmentDefinitions.get(server, def.getAssignmentId());
                        // An assignment that is missing or has no grade tag maps to the empty key,
                        // which the messages here and in listpins show as "ungraded".
                        String gradeKey = (ad != null && ad.getRequiredGradeTag() != null)
                            ? ad.getRequiredGradeTag() : "";

                        ContractConfigData cfg = ContractConfigData.get(server);
                        // A false result means the contract was already in that trainer and grade
                        // bucket; the reply changes, but the board is still refreshed below.
                        boolean ok = cfg.pinContract(trainerId, gradeKey, contractId);

                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_(ok ? "Pinned " + contractId + " for trainer '" + trainerId + "' (grade='" + (gradeKey.isEmpty() ? "ungraded" : gradeKey) + "')." : "That contract is already pinned.")
                                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);

                        // Refresh the trainer's board
                        ContractManager.get(server).forceRefreshTrainer(trainerId);
                        return 1;
                    }))))

        .then(Commands.m_82127_("unpin")
            .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                    AssignmentAdminCommands.collectTrainerIds(ctx.getSource().m_81377_()), builder))
                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                    .executes(ctx -> {
                        // Mirrors pin step by step so that unpin computes the same grade key; a
                        // different derivation would look in another bucket and report "not
                        // pinned".
                        MinecraftServer server = ctx.getSource().m_81377_();
                        String trainerId = StringArgumentType.getString(ctx, "trainer_id");
                        ResourceLocation contractId = ResourceLocationArgument.m_107011_(ctx, "contract_id");

                        ContractDataManager dm = ContractDataManager.get(server);
                        ContractDefinition def = dm != null ? dm.getContract(contractId) : null;
                        if (def == null) {
                            ctx.getSource().m_81352_(Component.m_237113_("Unknown contract: " + contractId)
                                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
                            return 0;
                        }
                        com.fenleno.assignments.AssignmentDefinition ad =
                            AssignmentDefinitions.get(server, def.getAssignmentId());
                        // Must match pin's rule exactly, with null or missing assignment giving
                        // "", or pins made under one key could never be removed.
                        String gradeKey = (ad != null && ad.getRequiredGradeTag() != null)
                            ? ad.getRequiredGradeTag() : "";

                        ContractConfigData cfg = ContractConfigData.get(server);
                        // False means nothing was pinned under this trainer and grade key; the
                        // command still returns 1 and refreshes the board.
                        boolean ok = cfg.unpinContract(trainerId, gradeKey, contractId);

                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_(ok ? "Unpinned " + contractId + " for trainer '" + trainerId + "'." : "That contract was not pinned.")
                                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);

                        // Refresh the trainer's board
                        ContractManager.get(server).forceRefreshTrainer(trainerId);
                        return 1;
                    }))))

        .then(Commands.m_82127_("listpins")
            .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                    AssignmentAdminCommands.collectTrainerIds(ctx.getSource().m_81377_()), builder))
                .executes(ctx -> {
                    // Reads the pin store directly and picks out this trainer's buckets by key,
                    // without resolving any contract definitions.
                    MinecraftServer server = ctx.getSource().m_81377_();
                    String trainerId = StringArgumentType.getString(ctx, "trainer_id");
                    ContractConfigData cfg = ContractConfigData.get(server);

                    // Find all grade buckets for this trainer
                    Map<String, Set<String>> raw = cfg.getAllPinnedRaw();
                    // Counts matching buckets only so the orange "no pins" line can be shown when
                    // nothing matched.
                    int count = 0;
                    for (Map.Entry<String, Set<String>> e : raw.entrySet()) {
                        String key = e.getKey();
                        // Stored keys have the form "trainerId|grade". Matching on the id plus "|"
                        // keeps id "dojo" from picking up "dojo2|…" buckets.
                        if (!key.startsWith(trainerId + "|")) continue;
                        // Removes the "trainerId|" prefix to get the grade: for
                        // "dojo|grade_grade3" the result is "grade_grade3", and for "dojo|" it is
                        // "", which prints as "ungraded".
                        String grade = key.substring((trainerId + "|").length());
                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_("Pins for grade '" + (grade.isEmpty() ? "ungraded" : grade) + "': " + e.getValue())
                                .m_130938_(style -> style.m_178520_(0x55FFFF).m_131136_(true)), false);
                        count++;
                    }
                    // Also covers buckets for other trainers only. The command returns 1 whether
                    // or not any pins were found.
                    if (count == 0) {
                        ctx.getSource().m_288197_(() ->
                            Component.m_237113_("No pinned contracts for trainer '" + trainerId + "'.")
                                .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)), false);
                    }
                    return 1;
                })))
            

            .then(Commands.m_82127_("setslots")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests(ContractTrainerCommands::suggestTrainerIds)
                    .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                        .executes(ctx -> setContractSlots(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    // ─── Suggestion providers ────────────────────────────────────────────────

    private static CompletableFuture<Suggestions> suggestTrainerIds(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Merges the ids the manager knows with the ids found on entities, so a trainer appears
        // whether it is known only to the manager or only from entity tags.
        MinecraftServer server = ctx.getSource().m_81377_();
        // A TreeSet removes ids listed by both sources and returns the suggestions sorted
        // alphabetically.
        Set<String> ids = new TreeSet<>();
        // Each source is wrapped separately and its exceptions are dropped, so a failure in one
        // still leaves the other's ids in the suggestion list.
        try {
            ContractTrainerManager mgr = ContractTrainerManager.get(server);
            if (mgr != null) ids.addAll(mgr.getAllTrainerIds());
        } catch (Exception ignored) {}
        try {
            ids.addAll(collectTrainerIdsFromWorld(server));
        } catch (Exception ignored) {}
        // The builder narrows the merged set to the ids that match what the player has typed so
        // far.
        return SharedSuggestionProvider.m_82970_(ids, builder);
    }

    /**
     * Reads the id from every entity that has the marker tag: an entity with tags
     * "contract_trainer" and "contract_giver:dojo" adds "dojo", and one with tag "contract_giver:"
     * alone adds nothing.
     */
    private static Set<String> collectTrainerIdsFromWorld(MinecraftServer server) {
        Set<String> result = new TreeSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                // Skips entities without the marker tag, so id tags without the marker never show
                // up as suggestions.
                if (!e.m_19880_().contains(CONTRACT_TRAINER_FLAG_TAG)) continue;
                for (String tag : e.m_19880_()) {
                    if (tag.startsWith(CONTRACT_TRAINER_TAG_PREFIX)) {
                        // An entity with several id tags contributes each non-empty id.
                        String id = tag.substring(CONTRACT_TRAINER_TAG_PREFIX.length());
                        if (!id.isEmpty()) result.add(id);
                    }
                }
            }
        }
        return result;
    }

    // ─── Generic entity iterator ─────────────────────────────────────────────

    private static int applyToTrainers(CommandSourceStack source, String trainerId,
                                        Consumer<Entity> action) {
        // Shared by remove, rotate and the faction and grade commands. It runs the action once per
        // matching entity across all levels and returns how many were hit, so several entities
        // with one id all change together.
        MinecraftServer server = source.m_81377_();
        // Matches the whole tag exactly, so "dojo" does not hit an entity tagged
        // "contract_giver:dojo2".
        String fullTag = CONTRACT_TRAINER_TAG_PREFIX + trainerId;
        int affected = 0;
        for (ServerLevel level : server.m_129785_()) {
            // Copies each level's entities into a list before acting, so an action that changes
            // the level's entity collection, such as the removal action, does not disturb the
            // loop.
            List<Entity> snapshot = new ArrayList<>();
            level.m_8583_().forEach(snapshot::add);
            for (Entity e : snapshot) {
                // Requires both the marker and the exact id tag, which is the same test the spawn
                // code satisfies by adding both tags.
                if (!e.m_19880_().contains(CONTRACT_TRAINER_FLAG_TAG)) continue;
                if (!e.m_19880_().contains(fullTag)) continue;
                action.accept(e);
                affected++;
            }
        }
        return affected;
    }

    // ─── removetrainer ──────────────────────────────────────────────────────

    private static int removeTrainers(CommandSourceStack source, String trainerId) {
        // Runs m_146870_ on every entity with this id and returns how many matched.
        int removed = applyToTrainers(source, trainerId, Entity::m_146870_);
        // The manager entry is dropped only if at least one entity matched. An id registered in
        // the manager with no matching entity keeps its entry and gets the "not found" reply.
        if (removed > 0) {
            MinecraftServer server = source.m_81377_();
            ContractTrainerManager trainerManager = ContractTrainerManager.get(server);
            trainerManager.removeTrainer(trainerId);
        }
        if (removed > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Removed " + removed + " contract trainer(s) for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No contract trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        // Each handler turns its count into the usual result, so 3 trainers removed still gives 1,
        // not 3.
        return removed > 0 ? 1 : 0;
    }

    // ─── trainerfaction / cleartrainerfaction ───────────────────────────────

    private static void clearFactionTags(Entity e) {
        // Iterates a copy of the tags so the per-tag calls on the entity cannot change the set
        // being looped over.
        java.util.Set<String> copy = new java.util.HashSet<>(e.m_19880_());
        for (String tag : copy) {
            if (tag.startsWith(TRAINER_FACTION_PREFIX)) e.m_20137_(tag);
        }
    }

    /**
     * Same copy-then-scan pattern as clearFactionTags, limited to grade-prefixed tags.
     */
    private static void clearGradeTags(Entity e) {
        java.util.Set<String> copy = new java.util.HashSet<>(e.m_19880_());
        for (String tag : copy) {
            if (tag.startsWith(TRAINER_GRADE_PREFIX)) e.m_20137_(tag);
        }
    }

    /**
     * Stores the faction as the tag "trainer_faction:<factionTag>": "faction_curse" becomes
     * "trainer_faction:faction_curse". Any word is accepted, not just the suggested ones.
     */
    private static int setTrainerFaction(CommandSourceStack source, String trainerId,
                                          String factionTag) {
        // Clears old faction tags before adding the new one, so repeating the command with another
        // faction replaces the value rather than adding a second faction tag.
        int affected = applyToTrainers(source, trainerId, e -> {
            clearFactionTags(e);
            e.m_20049_(TRAINER_FACTION_PREFIX + factionTag);
        });
        // Only the number of matched entities is reported, not whether any tag actually changed;
        // re-applying the same faction still counts as a success.
        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Set faction gate '" + factionTag + "' on " + affected
                            + " contract trainer(s) for '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No contract trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    /**
     * Removes every faction-prefixed tag from matching trainers. Trainers that had no faction
     * still count toward the affected total.
     */
    private static int clearTrainerFaction(CommandSourceStack source, String trainerId) {
        int affected = applyToTrainers(source, trainerId, ContractTrainerCommands::clearFactionTags);
        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Cleared faction gate from " + affected + " contract trainer(s) for '"
                            + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No contract trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    // ─── trainergrade / cleartrainergrade ───────────────────────────────────

    private static int setTrainerGrade(CommandSourceStack source, String trainerId,
                                        String gradeTag) {
        // Same replace-not-append order as setTrainerFaction: "grade_semi1" leaves exactly
        // "trainer_grade:grade_semi1" among the grade-prefixed tags.
        int affected = applyToTrainers(source, trainerId, e -> {
            clearGradeTags(e);
            e.m_20049_(TRAINER_GRADE_PREFIX + gradeTag);
        });
        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Set minimum grade '" + gradeTag + "' on " + affected
                            + " contract trainer(s) for '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No contract trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    /**
     * Removes every grade-prefixed tag; success depends only on at least one trainer entity
     * matching the id.
     */
    private static int clearTrainerGrade(CommandSourceStack source, String trainerId) {
        int affected = applyToTrainers(source, trainerId, ContractTrainerCommands::clearGradeTags);
        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Cleared grade gate from " + affected + " contract trainer(s) for '"
                            + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No contract trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    // ─── setrefresh / setslots ───────────────────────────────────────────────

    private static int setContractRefresh(CommandSourceStack source, String trainerId, int minutes) {
        // Writes to the saved config by trainer id without checking that any trainer entity or
        // manager entry exists, so settings can be prepared before a trainer is spawned.
        MinecraftServer server = source.m_81377_();
        ContractConfigData data = ContractConfigData.get(server);
        // The argument node enforces a minimum of 1, so zero or negative minutes are rejected
        // before this handler runs.
        data.setRefreshMinutes(trainerId, minutes);
        // The board is rebuilt at once so the new interval takes effect without waiting for the
        // old one to run out.
        ContractManager.get(server).forceRefreshTrainer(trainerId);
        source.m_288197_(() -> Component.m_237113_(
                "Set contract refresh for '" + trainerId + "' to " + minutes + " minute(s). Board refreshed.")
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Same flow as setContractRefresh: store the value, force a refresh, reply, and always return
     * 1. The slot count is also at least 1 because of its argument node.
     */
    private static int setContractSlots(CommandSourceStack source, String trainerId, int count) {
        MinecraftServer server = source.m_81377_();
        ContractConfigData data = ContractConfigData.get(server);
        data.setSlotCount(trainerId, count);
        ContractManager.get(server).forceRefreshTrainer(trainerId);
        source.m_288197_(() -> Component.m_237113_(
                "Set contract slots for '" + trainerId + "' to " + count + ". Board refreshed.")
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    // ─── spawntrainer / spawntrainer_as / rotatetrainer ─────────────────────

    private static int spawnTrainerDefault(CommandContext<CommandSourceStack> ctx) {
        // The default spawn uses a fixed entity type. The display name is the greedy last
        // argument, so spaces are kept in it.
        return spawnTrainer(ctx, EntityType.f_20492_);
    }

    private static int spawnTrainerCustom(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ResourceLocation typeId = ResourceLocationArgument.m_107011_(ctx, "entity_type");
        // An id that is valid in form but not registered returns null here and is reported as
        // unknown, so nothing is spawned.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown entity type: " + typeId)
                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        return spawnTrainer(ctx, type);
    }

    /**
     * Sets the same yaw through three setters on each trainer, so every facing value those calls
     * touch agrees.
     */
    private static int rotateTrainers(CommandSourceStack source, String trainerId,
                                      String yawArg) {
        // NaN is the parse-failure signal, so the literal input "NaN" is also rejected as an
        // invalid yaw.
        float yaw = parseYaw(yawArg);
        if (Float.isNaN(yaw)) {
            source.m_81352_(Component.m_237113_(
                    "Invalid yaw: '" + yawArg + "'. Use a number or north/south/east/west.")
                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        // Applies the yaw only to entities that already exist; the pos stored by the trainer
        // manager is not touched.
        int affected = applyToTrainers(source, trainerId, e -> {
            e.m_146922_(yaw);
            e.m_5616_(yaw);
            e.m_5618_(yaw);
        });
        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                    "Rotated " + affected + " trainer(s) for '" + trainerId + "' to yaw " + yaw + "°.")
                    .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                    "No trainers found for trainer_id '" + trainerId + "'.")
                    .m_130938_(style -> style.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    /**
     * Direction names match in any case, so "North" gives 180. Anything else is read as degrees,
     * so "45.5" gives 45.5 and "abc" gives NaN.
     */
    private static float parseYaw(String input) {
        // Named directions
        switch (input.toLowerCase()) {
            // North and south differ by 180, and east is -90 while west is +90; "270" gives 270 as
            // typed and is not changed to -90.
            case "north": return 180f;
            case "south": return 0f;
            case "east":  return -90f;
            case "west":  return 90f;
        }
        // Numeric yaw
        try {
            // The number is used as typed and is not wrapped into any range.
            return Float.parseFloat(input);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    // ─── spawn logic ────────────────────────────────────────────────────────

    private static int spawnTrainer(CommandContext<CommandSourceStack> ctx, EntityType<?> type) {
        // Shared by both spawn commands; the two differ only in the entity type they pass in.
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        String trainerId = StringArgumentType.getString(ctx, "trainer_id");
        String displayName = StringArgumentType.getString(ctx, "display_name");
        // The trainer is placed at the block position derived from where the command source is,
        // not at its exact coordinates.
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());

        // Creation can return null for types that cannot be built this way, and that is reported
        // as a failure with result 0.
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            source.m_81352_(Component.m_237113_("Failed to create entity of type: "
                    + ForgeRegistries.ENTITY_TYPES.getKey(type))
                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // Adding 0.5 to x and z centers the entity on its block: block (10, 64, -4) gives (10.5,
        // 64.0, -3.5). Both angles start at 0, and rotatetrainer can change yaw later.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);

        // Living entities get two flag calls, and mobs one more flag call plus m_21530_(). Other
        // entities get only m_20331_(true).
        if (entity instanceof LivingEntity living) {
            living.m_20331_(true);
            living.m_20242_(true);
            if (entity instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_();
            }
        } else {
            entity.m_20331_(true);
        }

        // The name text is exactly the greedy argument, styled cyan and bold; m_20340_(true) is
        // then called on the entity.
        entity.m_6593_(Component.m_237113_(displayName)
                .m_130938_(style -> style.m_178520_(0x55FFFF).m_131136_(true)));
        entity.m_20340_(true);

        // The marker tag and the id tag must both be present; without either one, applyToTrainers
        // and collectTrainerIdsFromWorld will not find this entity.
        entity.m_20049_(CONTRACT_TRAINER_FLAG_TAG);
        entity.m_20049_(CONTRACT_TRAINER_TAG_PREFIX + trainerId);

        // Tags and name are set before the entity is added to the level, so it is complete when it
        // enters the world.
        level.m_7967_(entity);

        // Register trainer in manager
        MinecraftServer server = source.m_81377_();
        ContractTrainerManager trainerManager = ContractTrainerManager.get(server);
        // Registers the integer block position rather than the centered coordinates. Spawning the
        // same id again adds another tagged entity, and it is passed to registerTrainer in the
        // same way.
        trainerManager.registerTrainer(trainerId, pos, displayName);

        // Falls back to "minecraft:unknown" only for the reply text when the registry has no key
        // for the type.
        ResourceLocation typeKey = Objects.requireNonNullElse(
                ForgeRegistries.ENTITY_TYPES.getKey(type),
                new ResourceLocation("minecraft", "unknown"));
        source.m_288197_(() -> Component.m_237113_(
                "Spawned CONTRACT trainer \"" + displayName + "\" (trainer_id: " + trainerId + ") as " + typeKey)
                .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)), true);

        // A successful spawn always returns 1, and several entities may share one trainer id.
        return 1;
    }
}
