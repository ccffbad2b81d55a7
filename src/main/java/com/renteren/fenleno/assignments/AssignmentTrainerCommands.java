/*
 * Registers an op-gated Brigadier command tree under "assignment" when Forge fires the
 * command-registration event. It spawns trainer entities, and finds them again by the pair of tags
 * given at spawn: a flag tag plus a prefixed trainer_id tag. Remove, rotate and the faction/grade
 * gate commands all go through applyToTrainers, which scans every server level for entities
 * carrying both tags and applies one action to each. Faction and grade gates are stored as
 * prefixed entity tags, with at most one tag per prefix left after a set. The stuck and
 * forceremove commands only forward to AssignmentManager and report what it returns.
 */
package com.renteren.fenleno.assignments;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Commands for registering and managing assignment contract trainers.
 * Trainers are spawned as a default entity type unless a custom type is specified.
 *
 * <p>Repair/persistence commands (/assignment removetrainer, /assignment rotatetrainer)
 * permanently delete or reposition entities in all loaded server worlds.
 *
 * <p>Gate metadata commands (/assignment trainerfaction, /cleartrainerfaction,
 * /trainergrade, /cleartrainergrade) add/remove entity tags on trainers
 * to gate contract access by player faction or grade.
 *
 * <p>All commands under /assignment require op level 2.
 *
 * /assignment spawntrainer trainer_id display_name
 * /assignment spawntrainer_as trainer_id entity_type display_name
 * /assignment removetrainer trainer_id
 * /assignment rotatetrainer trainer_id yaw
 * /assignment trainerfaction trainer_id faction_tag
 * /assignment cleartrainerfaction trainer_id
 * /assignment trainergrade trainer_id grade_tag
 * /assignment cleartrainergrade trainer_id
 * /assignment forceremove <player>
 * /assignment stuck
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentTrainerCommands {

    /**
     * The full trainer tag is this prefix plus the trainer_id, so id "smith" becomes
     * "assignment_giver:smith"; it is package-private rather than private, so other classes in
     * this package can read it.
     */
    static final String TRAINER_TAG_PREFIX = "assignment_giver:";
    /**
     * Marker that every spawned trainer carries; the lookups here ignore an entity with a matching
     * id tag unless it also has this flag.
     */
    private static final String TRAINER_FLAG_TAG = "assignment_trainer";

    /** Entity tag prefix for faction requirement on a trainer */
    private static final String TRAINER_FACTION_PREFIX = "trainer_faction:";
    /** Entity tag prefix for minimum grade requirement on a trainer */
    private static final String TRAINER_GRADE_PREFIX = "trainer_grade:";

    // ===== KNOWN TAG SUGGESTIONS =====
    private static final String[] KNOWN_FACTIONS = {
        "faction_sorcerer",
        "faction_curse",
        "faction_curseuser",
    };

    /**
     * Used only for tab completion, in the order listed; trainergrade accepts any string, so a
     * value outside this array is stored as given.
     */
    private static final String[] KNOWN_GRADES = {
        "grade_grade5",
        "grade_grade4",
        "grade_grade3",
        "grade_semi2",
        "grade_grade2",
        "grade_semi1",
        "grade_grade1",
        "grade_specialgrade",
    };

    // ===== FORGE EVENT SUBSCRIPTION =====

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Delegates to register so the same tree can also be built against any dispatcher outside
        // the Forge event.
        register(event.getDispatcher());
    }

    /**
     * Builds one literal root; each subcommand's executes handler reads its arguments by the same
     * names its argument nodes declare, so renaming an argument means changing both places.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A requires predicate on the root gates every child node, so stuck and forceremove also
        // depend on this check passing before their own handlers run.
        dispatcher.register(Commands.m_82127_("assignment")
            .requires(src -> src.m_6761_(2))
            // ── Spawn trainers ─────────────────────────────────────────────────
            .then(Commands.m_82127_("spawntrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.word())
                    .then(Commands.m_82129_("display_name", StringArgumentType.greedyString())
                        .executes(AssignmentTrainerCommands::spawnTrainerDefault))))
            .then(Commands.m_82127_("spawntrainer_as")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.word())
                    .then(Commands.m_82129_("entity_type", ResourceLocationArgument.m_106984_())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(
                            ForgeRegistries.ENTITY_TYPES.getKeys(), builder))
                        .then(Commands.m_82129_("display_name", StringArgumentType.greedyString())
                            .executes(AssignmentTrainerCommands::spawnTrainerCustom)))))
            // ── Repair/persistence commands ────────────────────────────────────
            .then(Commands.m_82127_("removetrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        // Only removetrainer suggests from collectTrainerIds, which can include
                        // ids from ContractTrainerManager that have no loaded entity; the other
                        // commands suggest only ids that loaded entities carry.
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIds(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .executes(ctx -> removeTrainers(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id")))))
            .then(Commands.m_82127_("rotatetrainer")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        // Suggests ids from loaded entities only, since rotation can only affect
                        // entities that applyToTrainers can find.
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
            // ── /assignment stuck ────────────────────────────────────────────
            .then(Commands.m_82127_("stuck")
                .executes(AssignmentTrainerCommands::stuckCommand))
            // ── /assignment forceremove <player> (op level 2) ────────────────
            .then(Commands.m_82127_("forceremove")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(AssignmentTrainerCommands::forceRemovePlayer)))
            // ── Faction gate metadata ──────────────────────────────────────────
            .then(Commands.m_82127_("trainerfaction")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIdsFromWorld(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .then(Commands.m_82129_("faction_tag", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(KNOWN_FACTIONS, builder))
                        .executes(ctx -> setTrainerFaction(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            StringArgumentType.getString(ctx, "faction_tag"))))))
            .then(Commands.m_82127_("cleartrainerfaction")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIdsFromWorld(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .executes(ctx -> clearTrainerFaction(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id")))))
            // ── Grade gate metadata ────────────────────────────────────────────
            .then(Commands.m_82127_("trainergrade")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIdsFromWorld(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .then(Commands.m_82129_("grade_tag", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(KNOWN_GRADES, builder))
                        .executes(ctx -> setTrainerGrade(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "trainer_id"),
                            StringArgumentType.getString(ctx, "grade_tag"))))))
            .then(Commands.m_82127_("cleartrainergrade")
                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                    .suggests((ctx, builder) -> {
                        MinecraftServer server = ctx.getSource().m_81377_();
                        Set<String> ids = collectTrainerIdsFromWorld(server);
                        return SharedSuggestionProvider.m_82970_(ids, builder);
                    })
                    .executes(ctx -> clearTrainerGrade(
                        ctx.getSource(),
                        StringArgumentType.getString(ctx, "trainer_id"))))));
    }

    // ===== ID COLLECTION HELPERS =====

    private static Set<String> collectTrainerIdsFromWorld(MinecraftServer server) {
        // A TreeSet drops duplicates and sorts the ids, so two entities sharing "smith" give one
        // sorted suggestion.
        Set<String> result = new TreeSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                // Entities without the flag tag are skipped even if they carry a prefixed id tag.
                if (!e.m_19880_().contains(TRAINER_FLAG_TAG)) continue;
                for (String tag : e.m_19880_()) {
                    if (!tag.startsWith(TRAINER_TAG_PREFIX)) continue;
                    // For tag "assignment_giver:smith" the substring after the prefix is "smith";
                    // an entity with several prefixed tags contributes every one of them.
                    String id = tag.substring(TRAINER_TAG_PREFIX.length());
                    // A tag equal to the bare prefix yields nothing.
                    if (!id.isEmpty()) result.add(id);
                }
            }
        }
        return result;
    }

    // ===== GENERIC TRAINER APPLY HELPER =====

    /**
     * Iterates all server levels and applies {@code action} to every entity that
     * matches the given trainer_id tag. Returns the count of affected entities.
     *
     * @param source    command source for output
     * @param trainerId the trainer_id to match
     * @param action    consumer applied to each matching entity
     * @return number of entities affected
     */
    private static int applyToTrainers(CommandSourceStack source, String trainerId,
                                        java.util.function.Consumer<Entity> action) {
        MinecraftServer server = source.m_81377_();
        // Matching is exact on the whole tag, so id "smith" does not match
        // "assignment_giver:smithy".
        String fullTag = TRAINER_TAG_PREFIX + trainerId;
        int affected = 0;

        for (ServerLevel level : server.m_129785_()) {
            // The entities are copied into a list before any action runs, so an action that
            // removes an entity or changes tags cannot alter the sequence being walked.
            List<Entity> snapshot = new ArrayList<>();
            level.m_8583_().forEach(snapshot::add);
            for (Entity e : snapshot) {
                // Both the flag tag and the exact id tag must be present for the action to run.
                if (!e.m_19880_().contains(TRAINER_FLAG_TAG) || !e.m_19880_().contains(fullTag)) continue;
                action.accept(e);
                affected++;
            }
        }
        // Counts every matching entity in every level; a count of zero is what each caller treats
        // as "no trainers found".
        return affected;
    }

    // ===== REPAIR COMMANDS =====

    private static int removeTrainers(CommandSourceStack source, String trainerId) {
        // Applies m_146870_ to each matching entity in turn; removed holds how many entities
        // matched.
        int removed = applyToTrainers(source, trainerId, Entity::m_146870_);

        if (removed > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Removed " + removed + " trainer(s) for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        // The command result is 1 or 0, not the number removed; the count appears only in the
        // message.
        return removed > 0 ? 1 : 0;
    }

    // ===== FACTION/GRADE GATE HELPERS =====

    private static void clearFactionTags(Entity e) {
        // The loop walks a copy because m_20137_ is called on tags taken from the same collection
        // that m_19880_ returns, which the calls may change.
        Set<String> copy = new HashSet<>(e.m_19880_());
        for (String tag : copy) {
            if (tag.startsWith(TRAINER_FACTION_PREFIX)) {
                e.m_20137_(tag);
            }
        }
    }

    private static void clearGradeTags(Entity e) {
        Set<String> copy = new HashSet<>(e.m_19880_());
        for (String tag : copy) {
            if (tag.startsWith(TRAINER_GRADE_PREFIX)) {
                e.m_20137_(tag);
            }
        }
    }

    // ===== FACTION GATE COMMANDS =====

    private static int setTrainerFaction(CommandSourceStack source, String trainerId, String factionTag) {
        // Clearing before adding leaves one faction tag per trainer: a trainer with
        // "trainer_faction:faction_curse" given faction_sorcerer ends with only
        // "trainer_faction:faction_sorcerer".
        int affected = applyToTrainers(source, trainerId, e -> {
            clearFactionTags(e);
            e.m_20049_(TRAINER_FACTION_PREFIX + factionTag);
        });

        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Set faction gate '" + factionTag + "' on " + affected + " trainer(s) for '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    private static int clearTrainerFaction(CommandSourceStack source, String trainerId) {
        // Reports a trainer as affected even when it had no faction tag to clear, because the
        // count comes from matching ids, not from removed tags.
        int affected = applyToTrainers(source, trainerId, AssignmentTrainerCommands::clearFactionTags);

        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Cleared faction gate from " + affected + " trainer(s) for '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    // ===== GRADE GATE COMMANDS =====

    private static int setTrainerGrade(CommandSourceStack source, String trainerId, String gradeTag) {
        // Same replace-then-add order as the faction gate, so setting grade_semi1 over
        // grade_grade3 leaves only "trainer_grade:grade_semi1".
        int affected = applyToTrainers(source, trainerId, e -> {
            clearGradeTags(e);
            e.m_20049_(TRAINER_GRADE_PREFIX + gradeTag);
        });

        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Set minimum grade '" + gradeTag + "' on " + affected + " trainer(s) for '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    private static int clearTrainerGrade(CommandSourceStack source, String trainerId) {
        // As with clearing factions, matching trainers count as cleared whether or not they
        // carried a grade tag.
        int affected = applyToTrainers(source, trainerId, AssignmentTrainerCommands::clearGradeTags);

        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Cleared grade gate from " + affected + " trainer(s) for '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        return affected > 0 ? 1 : 0;
    }

    private static int spawnTrainerDefault(CommandContext<CommandSourceStack> ctx) {
        // The plain spawn command always uses EntityType.f_20492_; only spawntrainer_as lets the
        // caller choose the type.
        return spawnTrainer(ctx, EntityType.f_20492_);
    }

    private static int spawnTrainerCustom(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        ResourceLocation typeId = ResourceLocationArgument.m_107011_(ctx, "entity_type");
        // The id is checked against the registry here because the argument parser accepts any
        // well-formed resource location, and suggestions do not restrict input; a null result
        // stops the spawn with an error.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) {
            source.m_81352_(Component.m_237113_("Unknown entity type: " + typeId)
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        return spawnTrainer(ctx, type);
    }

    private static Set<String> collectTrainerIds(MinecraftServer server) {
        // A TreeSet keeps the suggestions sorted and free of duplicates whichever source fills it.
        Set<String> ids = new TreeSet<>();
        // First try the contract trainer manager (persisted data)
        try {
            // Any exception from the manager is swallowed, so a failing lookup falls through to
            // the world scan instead of breaking tab completion.
            ids.addAll(ContractTrainerManager.get(server).getAllTrainerIds());
        } catch (Exception ignored) {
        }
        // Fall back to scanning loaded world entities
        if (ids.isEmpty()) {
            // The world scan runs only when the manager gave no ids, so the two sources are never
            // merged.
            ids.addAll(collectTrainerIdsFromWorld(server));
        }
        return ids;
    }

    /**
     * Rotates all trainer entities matching the given trainer_id to face the specified direction.
     * Accepts compass directions (north/south/east/west) or raw yaw degrees (0=south, 90=west, 180=north, 270=east).
     */
    private static int rotateTrainers(CommandSourceStack source, String trainerId, String yawArg) {
        // NaN is the only failure signal from parseYaw, and the check happens before any entity is
        // touched.
        float yaw = parseYaw(yawArg);
        if (Float.isNaN(yaw)) {
            source.m_81352_(Component.m_237113_(
                "Invalid yaw: '" + yawArg + "'. Use a number or north/south/east/west."
            ).m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // The same parsed yaw is passed to each of the three setters on every matching entity.
        int affected = applyToTrainers(source, trainerId, e -> {
            e.m_146922_(yaw);
            e.m_5616_(yaw);
            e.m_5618_(yaw);
        });

        if (affected > 0) {
            source.m_288197_(() -> Component.m_237113_(
                "Rotated " + affected + " trainer(s) for '" + trainerId + "' to yaw " + yaw + "°."
            ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        } else {
            source.m_81352_(Component.m_237113_(
                "No trainers found for trainer_id '" + trainerId + "'."
            ).m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
        }
        // The result is 1 if at least one trainer was rotated and 0 otherwise, whatever the count.
        return affected > 0 ? 1 : 0;
    }

    private static float parseYaw(String input) {
        // The compass names are matched without regard to case, so "North" gives 180; any other
        // text falls through to number parsing.
        return switch (input.toLowerCase()) {
            case "south" -> 0f;
            case "west" -> 90f;
            case "north" -> 180f;
            // -90 is the same heading as 270 modulo 360, the value the rotate javadoc lists for
            // east.
            case "east" -> -90f;
            default -> {
                try {
                    // Numeric input passes through unchanged and is not wrapped to 0–360, so "450"
                    // stays 450; text such as "up" throws and becomes NaN, which rotateTrainers
                    // rejects.
                    yield Float.parseFloat(input);
                } catch (NumberFormatException e) {
                    yield Float.NaN;
                }
            }
        };
    }

    // ===== /assignment stuck =====

    private static int stuckCommand(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Console and command-block sources stop here with an error and result 0, before
        // AssignmentManager is looked up.
        if (!source.m_230897_()) {
            source.m_81352_(Component.m_237113_("This command can only be used by players."));
            return 0;
        }

        try {
            ServerPlayer player = source.m_81375_();
            MinecraftServer server = source.m_81377_();
            AssignmentManager manager = AssignmentManager.get(server);
            // The manager builds the reply text, and this method only relays it to the source.
            String result = manager.handleStuckCommand(player, server);
            source.m_288197_(() -> Component.m_237113_(result), false);
            return 1;
        } catch (Exception e) {
            // Any exception from the manager becomes an error message with result 0, so a failure
            // surfaces to the caller instead of propagating.
            source.m_81352_(Component.m_237113_("Failed to process stuck command: " + e.getMessage()));
            return 0;
        }
    }

    // ===== /assignment forceremove <player> =====

    private static int forceRemovePlayer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        try {
            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
            MinecraftServer server = source.m_81377_();
            AssignmentManager manager = AssignmentManager.get(server);
            // Removal goes by the target's m_20148_ value, and the boolean decides which message
            // is sent.
            boolean wasRemoved = manager.forceRemovePlayer(target.m_20148_());

            if (wasRemoved) {
                source.m_288197_(() -> Component.m_237113_("Removed " + target.m_7755_().getString() + " from their assignment.")
                    .m_130938_(s -> s.m_178520_(0x55FF55)), true);
                // Notify the target player
                target.m_213846_(Component.m_237113_("You have been removed from your assignment by an admin.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            } else {
                source.m_288197_(() -> Component.m_237113_(target.m_7755_().getString() + " is not in any assignment.")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
            }
            // Returns 1 whether or not the player was in an assignment; only an exception,
            // including a failure to resolve the player argument, gives 0.
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Failed to remove player: " + e.getMessage()));
            return 0;
        }
    }

    private static int spawnTrainer(CommandContext<CommandSourceStack> ctx, EntityType<?> type) {
        CommandSourceStack source = ctx.getSource();
        ServerLevel level = source.m_81372_();
        String trainerId = StringArgumentType.getString(ctx, "trainer_id");
        String displayName = StringArgumentType.getString(ctx, "display_name");

        // The entity is centred on the block derived from the source position: for block (10, 64,
        // -4) it is placed at (10.5, 64, -3.5), with both rotation angles set to 0.
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            source.m_81352_(Component.m_237113_("Failed to create entity of type: " + ForgeRegistries.ENTITY_TYPES.getKey(type))
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // Rotation is zero at spawn; rotatetrainer changes it afterwards.
        entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
        // Living entities get m_20331_ and m_20242_, mobs also get m_21557_ and m_21530_, and
        // other entities get only m_20331_.
        if (entity instanceof LivingEntity living) {
            living.m_20331_(true);
            living.m_20242_(true);
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_();
            }
        } else {
            entity.m_20331_(true);
        }
        entity.m_6593_(Component.m_237113_(displayName)
            .m_130938_(style -> style.m_178520_(0xFFE45C).m_131136_(true)));
        entity.m_20340_(true);

        // Both tags are added before m_7967_, so the entity already carries its trainer tags when
        // the level receives it and later scans can match it.
        entity.m_20049_(TRAINER_FLAG_TAG);
        entity.m_20049_(TRAINER_TAG_PREFIX + trainerId);
        level.m_7967_(entity);

        // The registry key is used only for the message; when the type has no key, the text shows
        // minecraft:unknown instead of null.
        net.minecraft.resources.ResourceLocation typeKey = java.util.Objects.requireNonNullElse(ForgeRegistries.ENTITY_TYPES.getKey(type), new net.minecraft.resources.ResourceLocation("minecraft", "unknown"));
        source.m_288197_(() -> Component.m_237113_(
            "Spawned trainer \"" + displayName + "\" (trainer_id: " + trainerId + ") as " + typeKey
        ).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }
}
