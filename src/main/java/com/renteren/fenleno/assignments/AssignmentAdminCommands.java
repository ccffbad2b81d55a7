/*
 * Registers an operator-gated /assignment command tree whose handlers edit assignment definitions,
 * per-assignment mission settings, arena slots and tagged trainer NPCs. Definition edits share one
 * pattern: resolve the id through AssignmentDefinitions, build a whole new AssignmentDefinition
 * with one field replaced, and store it with AssignmentOverridesData.putDefinition. Companion and
 * player-buff edits instead take a MissionConfig from AssignmentMissionConfigData, change its
 * lists in place and store it again with putConfig. Arena slots live in AssignmentArenaSlotsData,
 * and trainer NPCs are found by entity tags built from TRAINER_TAG_PREFIX. Each handler returns 1
 * when it completes and 0 when a check fails.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The annotation puts this class on the mod's event bus, so the static onRegisterCommands below is
 * found without creating an instance. Every member in the class is static, and the class holds no
 * mutable state of its own: all data read or written by the handlers lives in the server-side
 * stores reached through AssignmentDefinitions, AssignmentOverridesData,
 * AssignmentMissionConfigData and AssignmentArenaSlotsData, each fetched from the MinecraftServer
 * on every call.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentAdminCommands {

    // Trainer tag prefix used to bind NPCs to assignment giver ids
    public static final String TRAINER_TAG_PREFIX = "assignment_giver:";

    /**
     * Handles the command registration event by passing its dispatcher to register, so the whole
     * tree is installed each time the event fires. Keeping register public and separate means
     * another caller holding a dispatcher can install the same tree without going through the
     * event.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        register(dispatcher);
    }

    /**
     * Builds the entire /assignment tree in one dispatcher.register call. Each literal branch
     * reads typed arguments and hands them to a private handler, so parsing and range checks
     * happen in Brigadier while lookups, validation against registries and writes happen in the
     * handlers. The requires predicate on the root gates every branch at once. The suggests
     * callbacks run on each tab-completion request and query the stores afresh, so ids created by
     * earlier commands appear without any reload.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Argument types bound the input before any handler runs, and the handlers rely on that:
        // radius arguments start at 4, counts and spawn radii at 1, indices and cooldown seconds
        // at 0, effect durations at -1, and amplifiers lie between 0 and 255. Out-of-range numbers
        // are rejected by the parser, so the clamps found in some handlers only matter for direct
        // calls. Greedy string arguments always come last in their branch because they swallow the
        // rest of the input, spaces included.
        dispatcher.register(
                Commands.m_82127_("assignment")
                        .requires(source -> source.m_6761_(2)) // OP only

                        // help
                        .then(
                                Commands.m_82127_("help")
                                        .executes(ctx -> showHelp(ctx.getSource()))
                        )

                        // create <id> <trainer_id> <display_name...>
                        .then(
                                Commands.m_82127_("create")
                                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                                .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            // Trainer suggestions merge giver ids from resolved
                                                            // definitions with ids taken from tags on loaded
                                                            // entities, so an NPC tagged for a new giver id is
                                                            // offered even before any assignment names it. The
                                                            // same list is used by copy, deletefor, movenpc,
                                                            // clonenpc and list, and is rebuilt on each request
                                                            // by scanning every loaded entity.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            return SharedSuggestionProvider.m_82970_(collectTrainerIds(server), builder);
                                                        })
                                                        .then(
                                                                Commands.m_82129_("display_name", StringArgumentType.greedyString())
                                                                        .executes(ctx -> createAssignment(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "id"),
                                                                                StringArgumentType.getString(ctx, "trainer_id"),
                                                                                StringArgumentType.getString(ctx, "display_name"),
                                                                                null // no copy
                                                                        ))
                                                        )
                                                )
                                        )
                        )

                        // settype <id> <type>
                        .then(
                                Commands.m_82127_("settype")
                                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    // This branch suggests ids from
                                                    // AssignmentDefinitions.getAllIds alone, while most
                                                    // other branches use collectAllAssignmentIds, which
                                                    // also adds the ids held in the overrides store. The
                                                    // two sets can therefore differ when an id exists
                                                    // only as an override.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    Set<ResourceLocation> ids = AssignmentDefinitions.getAllIds(server);
                                                    return SharedSuggestionProvider.m_82926_(ids, builder);
                                                })
                                                .then(Commands.m_82129_("type", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> {
                                                            // Offers exactly the two words the switch in
                                                            // setAssignmentType accepts. The argument is a
                                                            // single word, so anything else typed still parses
                                                            // and is rejected later with the 'Unknown type'
                                                            // message; casing is normalised there, so an
                                                            // upper-case entry is accepted.
                                                            return SharedSuggestionProvider.m_82970_(
                                                                    List.of("assignment", "contract"),
                                                                    builder
                                                            );
                                                        })
                                                        .executes(AssignmentAdminCommands::setAssignmentType)
                                                )
                                        )
                        )

                        // setname <assignment_id> <display_name...>
                        .then(
                                Commands.m_82127_("setname")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    // The suggested set is the union of resolved ids and
                                                    // override ids, rebuilt on every completion request,
                                                    // so an id just added by create or copy is offered
                                                    // immediately. The same lambda shape repeats for
                                                    // every branch that takes an assignment_id.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("display_name", StringArgumentType.greedyString())
                                                                .executes(ctx -> setName(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        StringArgumentType.getString(ctx, "display_name")
                                                                ))
                                                )
                                        )
                        )

                        // setgrade <assignment_id> <grade_tag>
                        .then(
                                Commands.m_82127_("setgrade")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("grade_tag", StringArgumentType.string())
                                                                .suggests((ctx, builder) -> {
                                                                    // Grade suggestions are the non-empty grade tags
                                                                    // already used by any definition, pooled across all
                                                                    // assignments. A grade tag that no assignment uses
                                                                    // yet has to be typed in full; setGrade stores
                                                                    // whatever string arrives, without checking it
                                                                    // against this list.
                                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                                    Set<String> grades = collectGradeTags(
                                                                            AssignmentDefinitions.getAll(server)
                                                                    );
                                                                    return SharedSuggestionProvider.m_82970_(grades, builder);
                                                                })
                                                                .executes(ctx -> setGrade(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        StringArgumentType.getString(ctx, "grade_tag")
                                                                ))
                                                )
                                        )
                        )

                        // copy <new_id> <existing_id> <trainer_id> <display_name...>
                        .then(
                                Commands.m_82127_("copy")
                                        .then(Commands.m_82129_("new_id", ResourceLocationArgument.m_106984_())
                                                .then(Commands.m_82129_("existing_id", ResourceLocationArgument.m_106984_())
                                                        .suggests((ctx, builder) -> {
                                                            // Only the source id is suggested; new_id has no
                                                            // suggestions because it must be a fresh id, and
                                                            // createAssignment rejects it with 'Assignment id
                                                            // already exists' if it already resolves. The source
                                                            // id is checked in the handler too, since any
                                                            // resource location can be typed here.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            return SharedSuggestionProvider.m_82926_(
                                                                    collectAllAssignmentIds(server),
                                                                    builder
                                                            );
                                                        })
                                                        .then(
                                                                Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                                        .suggests((ctx, builder) -> {
                                                                            // The copy branch offers the same trainer list as
                                                                            // create, because a copied assignment is bound to
                                                                            // the giver typed here rather than inheriting the
                                                                            // source assignment's giver id.
                                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                                            return SharedSuggestionProvider.m_82970_(
                                                                                    collectTrainerIds(server),
                                                                                    builder
                                                                            );
                                                                        })
                                                                        .then(
                                                                                Commands.m_82129_("display_name", StringArgumentType.greedyString())
                                                                                        .executes(ctx -> createAssignment(
                                                                                                ctx.getSource(),
                                                                                                ResourceLocationArgument.m_107011_(ctx, "new_id"),
                                                                                                StringArgumentType.getString(ctx, "trainer_id"),
                                                                                                StringArgumentType.getString(ctx, "display_name"),
                                                                                                ResourceLocationArgument.m_107011_(ctx, "existing_id")
                                                                                        ))
                                                                        )
                                                        )
                                                )
                                        )
                        )

                        // addarena <theme> <radius>
                        .then(
                                Commands.m_82127_("addarena")
                                        .then(Commands.m_82129_("theme", StringArgumentType.string())
                                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4))
                                                        .executes(ctx -> addArenaFromPlayerPos(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "theme"),
                                                                IntegerArgumentType.getInteger(ctx, "radius")
                                                        ))
                                                )
                                        )
                        )
                        .then(
                                Commands.m_82127_("listarena")
                                        .executes(ctx -> listArenas(ctx.getSource()))
                        )
                        .then(
                                Commands.m_82127_("removearena")
                                        .then(Commands.m_82129_("id", IntegerArgumentType.integer(0))
                                                .suggests((ctx, builder) -> {
                                                    // Arena slot ids are fetched from the slot store on
                                                    // each request and added to the builder one by one
                                                    // as integers.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    AssignmentArenaSlotsData data = AssignmentArenaSlotsData.get(server);
                                                    // Every stored slot id is added with no comparison
                                                    // against what has been typed, so the full list is
                                                    // offered at every point of completion; the slot
                                                    // store's getSlotIds decides their order.
                                                    for (int slotId : data.getSlotIds()) {
                                                        builder.suggest(slotId);
                                                    }
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> removeArena(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "id")
                                                ))
                                        )
                        )

                        // addfaction <assignment_id> <faction_tag>
                        .then(
                                Commands.m_82127_("addfaction")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(Commands.m_82129_("faction_tag", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            // Faction suggestions pool the allowed factions of
                                                            // every definition, not just the selected one, and
                                                            // the removefaction branch uses the same pool. A tag
                                                            // offered there may therefore be absent from the
                                                            // chosen assignment, in which case removeFaction
                                                            // reports that it is not allowed and writes nothing.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            Set<String> factions = collectFactionTags(
                                                                    AssignmentDefinitions.getAll(server)
                                                            );
                                                            return SharedSuggestionProvider.m_82970_(factions, builder);
                                                        })
                                                        .executes(ctx -> addFaction(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                StringArgumentType.getString(ctx, "faction_tag")
                                                        ))
                                                )
                                        )
                        )

                        // removefaction <assignment_id> <faction_tag>
                        .then(
                                Commands.m_82127_("removefaction")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(Commands.m_82129_("faction_tag", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            Set<String> factions = collectFactionTags(
                                                                    AssignmentDefinitions.getAll(server)
                                                            );
                                                            return SharedSuggestionProvider.m_82970_(factions, builder);
                                                        })
                                                        .executes(ctx -> removeFaction(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                StringArgumentType.getString(ctx, "faction_tag")
                                                        ))
                                                )
                                        )
                        )

                        // addtech <assignment_id> <tech_tag>
                        .then(
                                Commands.m_82127_("addtech")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(Commands.m_82129_("tech_tag", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            // Technique suggestions work like the faction ones:
                                                            // the required technique tags of all definitions,
                                                            // merged into one set, for both addtech and
                                                            // removetech.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            Set<String> techs = collectTechTags(
                                                                    AssignmentDefinitions.getAll(server)
                                                            );
                                                            return SharedSuggestionProvider.m_82970_(techs, builder);
                                                        })
                                                        .executes(ctx -> addTech(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                StringArgumentType.getString(ctx, "tech_tag")
                                                        ))
                                                )
                                        )
                        )

                        // removetech <assignment_id> <tech_tag>
                        .then(
                                Commands.m_82127_("removetech")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(Commands.m_82129_("tech_tag", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            Set<String> techs = collectTechTags(
                                                                    AssignmentDefinitions.getAll(server)
                                                            );
                                                            return SharedSuggestionProvider.m_82970_(techs, builder);
                                                        })
                                                        .executes(ctx -> removeTech(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                StringArgumentType.getString(ctx, "tech_tag")
                                                        ))
                                                )
                                        )
                        )

                        // setdesc <assignment_id> <description...>
                        .then(
                                Commands.m_82127_("setdesc")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("description", StringArgumentType.greedyString())
                                                                .executes(ctx -> setDescription(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        StringArgumentType.getString(ctx, "description")
                                                                ))
                                                )
                                        )
                        )

                        // setcooldown <assignment_id> <seconds>
                        .then(
                                Commands.m_82127_("setcooldown")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> setCooldown(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                                ))
                                                )
                                        )
                        )

                        // setplayers <assignment_id> <min> <max>
                        .then(
                                Commands.m_82127_("setplayers")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("min", IntegerArgumentType.integer(1))
                                                                .then(
                                                                        Commands.m_82129_("max", IntegerArgumentType.integer(1))
                                                                                .executes(ctx -> setPlayers(
                                                                                        ctx.getSource(),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                        IntegerArgumentType.getInteger(ctx, "min"),
                                                                                        IntegerArgumentType.getInteger(ctx, "max")
                                                                                ))
                                                                )
                                                )
                                        )
                        )

                        // setarena <assignment_id> <type> <radius>
                        .then(
                                Commands.m_82127_("setarena")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(Commands.m_82129_("arena_type", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            // Arena types come from every definition's non-empty
                                                            // arena type plus the built-in 'heaven' that
                                                            // collectArenaTypes always adds, so 'heaven' is
                                                            // offered even on a server where no assignment uses
                                                            // it yet. setArena accepts any string regardless of
                                                            // this list.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            Set<String> arenaTypes = collectArenaTypes(
                                                                    AssignmentDefinitions.getAll(server)
                                                            );
                                                            return SharedSuggestionProvider.m_82970_(arenaTypes, builder);
                                                        })
                                                        .then(
                                                                Commands.m_82129_("radius", IntegerArgumentType.integer(4))
                                                                        .executes(ctx -> setArena(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                StringArgumentType.getString(ctx, "arena_type"),
                                                                                IntegerArgumentType.getInteger(ctx, "radius")
                                                                        ))
                                                        )
                                                )
                                        )
                        )

                        // addmob <assignment_id> <entity_type> <count> <spawn_radius>
                        .then(
                                Commands.m_82127_("addmob")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("entity_type", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> {
                                                                    // Entity suggestions list every key of the Forge
                                                                    // entity registry. Since any resource location can
                                                                    // still be typed, addMob checks the chosen key
                                                                    // against the same registry and refuses an unknown
                                                                    // one before touching the definition.
                                                                    return SharedSuggestionProvider.m_82926_(
                                                                            ForgeRegistries.ENTITY_TYPES.getKeys(),
                                                                            builder
                                                                    );
                                                                })
                                                                .then(
                                                                        Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                                                .then(
                                                                                        Commands.m_82129_("spawn_radius", IntegerArgumentType.integer(1))
                                                                                                .executes(ctx -> addMob(
                                                                                                        ctx.getSource(),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "entity_type"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "spawn_radius")
                                                                                                ))
                                                                                )
                                                                )
                                                )
                                        )
                        )

                        // removemob <assignment_id> <index>
                        .then(
                                Commands.m_82127_("removemob")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> removeMob(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        IntegerArgumentType.getInteger(ctx, "index")
                                                                ))
                                                )
                                        )
                        )

                        // setmobattr <assignment_id> <index> <attribute_id> <value>
                        .then(
                                Commands.m_82127_("setmobattr")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                .then(
                                                                        Commands.m_82129_("attribute_id", ResourceLocationArgument.m_106984_())
                                                                                .suggests((ctx, builder) -> {
                                                                                    // Attribute ids are suggested from the Forge
                                                                                    // attribute registry; setMobAttribute checks the
                                                                                    // typed id against that registry again, after its
                                                                                    // mob checks, before writing.
                                                                                    return SharedSuggestionProvider.m_82926_(
                                                                                            ForgeRegistries.ATTRIBUTES.getKeys(),
                                                                                            builder
                                                                                    );
                                                                                })
                                                                                .then(
                                                                                        Commands.m_82129_("value", StringArgumentType.string())
                                                                                                .executes(ctx -> {
                                                                                                    // setmobattr reads its value as a string and parses
                                                                                                    // it here, unlike companion setattr, which uses a
                                                                                                    // double argument. Double.parseDouble accepts forms
                                                                                                    // such as 1.5, -2 or 1e3 (which gives 1000.0); a
                                                                                                    // word like abc throws and is handled below.
                                                                                                    double value;
                                                                                                    try {
                                                                                                        value = Double.parseDouble(StringArgumentType.getString(ctx, "value"));
                                                                                                    } catch (NumberFormatException e) {
                                                                                                        // A non-numeric value is reported here and 0 is
                                                                                                        // returned before setMobAttribute runs, so no
                                                                                                        // assignment lookup and no write happen for bad
                                                                                                        // input.
                                                                                                        ctx.getSource().m_81352_(
                                                                                                                Component.m_237113_("Value must be a number.")
                                                                                                                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                                                                                                        );
                                                                                                        return 0;
                                                                                                    }
                                                                                                    // Only a successfully parsed value reaches the
                                                                                                    // handler, which performs its own checks on the
                                                                                                    // assignment, the mob index and the attribute id, in
                                                                                                    // that order.
                                                                                                    return setMobAttribute(
                                                                                                            ctx.getSource(),
                                                                                                            ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                                            IntegerArgumentType.getInteger(ctx, "index"),
                                                                                                            ResourceLocationArgument.m_107011_(ctx, "attribute_id"),
                                                                                                            value
                                                                                                    );
                                                                                                })
                                                                                )
                                                                )
                                                )
                                        )
                        )

                        // clearmobattrs <assignment_id> <index>
                        .then(
                                Commands.m_82127_("clearmobattrs")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .then(
                                                        Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                .executes(ctx -> clearMobAttributes(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        IntegerArgumentType.getInteger(ctx, "index")
                                                                ))
                                                )
                                        )
                        )

                        // setgiver <assignment_id> <trainer_id> - changes giver for an assignment/contract
                        .then(
                                Commands.m_82127_("setgiver")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    // Unlike the other assignment arguments, this one
                                                    // suggests from getAllIds only, and the trainer_id
                                                    // argument below has no suggestions at all, so the
                                                    // giver id must be typed in full. setAssignmentGiver
                                                    // accepts any string for it.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    Set<ResourceLocation> ids = AssignmentDefinitions.getAllIds(server);
                                                    return SharedSuggestionProvider.m_82926_(ids, builder);
                                                })
                                                .then(
                                                        Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                                .executes(ctx -> {
                                                                    ResourceLocation assignmentId = ResourceLocationArgument.m_107011_(ctx, "assignment_id");
                                                                    String trainerId = StringArgumentType.getString(ctx, "trainer_id");
                                                                    // The inline lambda only unpacks the two arguments;
                                                                    // the override lookup and fallback to the resolved
                                                                    // definition happen in setAssignmentGiver.
                                                                    return setAssignmentGiver(ctx.getSource(), assignmentId, trainerId);
                                                                })
                                                )
                                        )
                        )

                        // delete <assignment_id> - removes an assignment override
                        .then(
                                Commands.m_82127_("delete")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    // Suggestions include ids that exist only in the
                                                    // overrides store, which are the only ones
                                                    // deleteAssignment can actually remove; a suggested
                                                    // id that has no override entry ends with the
                                                    // datapack message.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .executes(ctx -> deleteAssignment(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                ))
                                        )
                        )

                        // deletefor <trainer_id> - removes all override assignments for an NPC
                        .then(
                                Commands.m_82127_("deletefor")
                                        .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                .suggests((ctx, builder) -> {
                                                    // deletefor takes a trainer id rather than an
                                                    // assignment id and removes every override whose
                                                    // giver id matches it exactly, so the suggestion
                                                    // list of known giver ids helps avoid a typo that
                                                    // would delete nothing.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82970_(collectTrainerIds(server), builder);
                                                })
                                                .executes(ctx -> deleteAssignmentsForTrainer(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "trainer_id")
                                                ))
                                        )
                        )

                        .then(
                                Commands.m_82127_("movenpc")
                                        .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                .suggests((ctx, builder) -> {
                                                    // movenpc and clonenpc share moveOrCloneNpc and
                                                    // differ only in the boolean passed, false here to
                                                    // move the existing NPC rather than spawn a copy.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82970_(collectTrainerIds(server), builder);
                                                })
                                                .executes(ctx -> moveOrCloneNpc(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "trainer_id"),
                                                        false // move
                                                ))
                                        )
                        )

                        // setmobeffect <assignment_id> <mob_index> <effect_id> <duration_seconds> <amplifier>
                        .then(
                                Commands.m_82127_("setmobeffect")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) ->
                                                        SharedSuggestionProvider.m_82926_(
                                                                collectAllAssignmentIds(ctx.getSource().m_81377_()),
                                                                builder
                                                        )
                                                )
                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                        .then(Commands.m_82129_("effect_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) ->
                                                                        SharedSuggestionProvider.m_82926_(
                                                                                ForgeRegistries.MOB_EFFECTS.getKeys(),
                                                                                builder
                                                                        )
                                                                )
                                                                .then(Commands.m_82129_("duration_seconds", IntegerArgumentType.integer(-1))
                                                                        .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                                                .executes(ctx -> setMobEffect(
                                                                                        ctx.getSource(),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "effect_id"),
                                                                                        IntegerArgumentType.getInteger(ctx, "duration_seconds"),
                                                                                        IntegerArgumentType.getInteger(ctx, "amplifier")
                                                                                ))
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                        )
                        // removemobeffect <assignment_id> <mob_index> <effect_id>
                        .then(
                                Commands.m_82127_("removemobeffect")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) ->
                                                        SharedSuggestionProvider.m_82926_(
                                                                collectAllAssignmentIds(ctx.getSource().m_81377_()),
                                                                builder
                                                        )
                                                )
                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                        .then(Commands.m_82129_("effect_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) ->
                                                                        SharedSuggestionProvider.m_82926_(
                                                                                ForgeRegistries.MOB_EFFECTS.getKeys(),
                                                                                builder
                                                                        )
                                                                )
                                                                .executes(ctx -> removeMobEffect(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                                        ResourceLocationArgument.m_107011_(ctx, "effect_id")
                                                                ))
                                                        )
                                                )
                                        )
                        )
                        // clearmobeffects <assignment_id> <mob_index>
                        .then(
                                Commands.m_82127_("clearmobeffects")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) ->
                                                        SharedSuggestionProvider.m_82926_(
                                                                collectAllAssignmentIds(ctx.getSource().m_81377_()),
                                                                builder
                                                        )
                                                )
                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> clearMobEffects(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                IntegerArgumentType.getInteger(ctx, "index")
                                                        ))
                                                )
                                        )
                        )
                        // clearmobs <assignment_id>
                        .then(
                                Commands.m_82127_("clearmobs")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    // clearmobs takes only an assignment id; clearMobs
                                                    // empties the whole mob list in one write, while
                                                    // removemob drops a single entry by index.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .executes(ctx -> clearMobs(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                ))
                                        )
                        )

                        // companion add|remove|setattr|clearattrs|clear|list <assignment_id>
                        .then(
                                Commands.m_82127_("companion")
                                        .then(
                                                Commands.m_82127_("add")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .then(Commands.m_82129_("entity_type", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ENTITY_TYPES.getKeys(), builder))
                                                                        .executes(ctx -> addCompanion(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                ResourceLocationArgument.m_107011_(ctx, "entity_type"),
                                                                                1
                                                                        ))
                                                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                                                .executes(ctx -> addCompanion(
                                                                                        ctx.getSource(),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "entity_type"),
                                                                                        IntegerArgumentType.getInteger(ctx, "count")
                                                                                ))
                                                                        )
                                                                )
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("remove")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                        .executes(ctx -> removeCompanion(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                IntegerArgumentType.getInteger(ctx, "index")
                                                                        ))
                                                                )
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("setattr")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                        .then(Commands.m_82129_("attribute_id", ResourceLocationArgument.m_106984_())
                                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ATTRIBUTES.getKeys(), builder))
                                                                                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg())
                                                                                        .executes(ctx -> setCompanionAttribute(
                                                                                                ctx.getSource(),
                                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                                IntegerArgumentType.getInteger(ctx, "index"),
                                                                                                ResourceLocationArgument.m_107011_(ctx, "attribute_id"),
                                                                                                DoubleArgumentType.getDouble(ctx, "value")
                                                                                        ))
                                                                                )
                                                                        )
                                                                )
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("clearattrs")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                        .executes(ctx -> clearCompanionAttributes(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                IntegerArgumentType.getInteger(ctx, "index")
                                                                        ))
                                                                )
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("clear")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .executes(ctx -> clearCompanions(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                                ))
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("list")
                                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                .executes(ctx -> listMissionConfig(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                                ))
                                                        )
                                        )
                        )

                        // playerbuff effect|attribute add|remove|clear <assignment_id>, playerbuff list <assignment_id>
                        .then(
                                Commands.m_82127_("playerbuff")
                                        .then(
                                                Commands.m_82127_("effect")
                                                        .then(Commands.m_82127_("add")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .then(Commands.m_82129_("effect_id", ResourceLocationArgument.m_106984_())
                                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.MOB_EFFECTS.getKeys(), builder))
                                                                                .then(Commands.m_82129_("duration_seconds", IntegerArgumentType.integer(-1))
                                                                                        .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                                                                .executes(ctx -> addPlayerEffectBuff(
                                                                                                        ctx.getSource(),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "effect_id"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "duration_seconds"),
                                                                                                        IntegerArgumentType.getInteger(ctx, "amplifier")
                                                                                                ))
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                        .then(Commands.m_82127_("remove")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .then(Commands.m_82129_("effect_id", ResourceLocationArgument.m_106984_())
                                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.MOB_EFFECTS.getKeys(), builder))
                                                                                .executes(ctx -> removePlayerEffectBuff(
                                                                                        ctx.getSource(),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "effect_id")
                                                                                ))
                                                                        )
                                                                )
                                                        )
                                                        .then(Commands.m_82127_("clear")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .executes(ctx -> clearPlayerEffectBuffs(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                                        ))
                                                                )
                                                        )
                                        )
                                        .then(
                                                Commands.m_82127_("attribute")
                                                        .then(Commands.m_82127_("add")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .then(Commands.m_82129_("attribute_id", ResourceLocationArgument.m_106984_())
                                                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(ForgeRegistries.ATTRIBUTES.getKeys(), builder))
                                                                                .then(Commands.m_82129_("operation", StringArgumentType.word())
                                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(List.of("addition", "multiply_base", "multiply_total"), builder))
                                                                                        .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg())
                                                                                                .executes(ctx -> addPlayerAttributeBuff(
                                                                                                        ctx.getSource(),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                                        ResourceLocationArgument.m_107011_(ctx, "attribute_id"),
                                                                                                        StringArgumentType.getString(ctx, "operation"),
                                                                                                        DoubleArgumentType.getDouble(ctx, "amount")
                                                                                                ))
                                                                                        )
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                        .then(Commands.m_82127_("remove")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                                                .executes(ctx -> removePlayerAttributeBuff(
                                                                                        ctx.getSource(),
                                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                                        IntegerArgumentType.getInteger(ctx, "index")
                                                                                ))
                                                                        )
                                                                )
                                                        )
                                                        .then(Commands.m_82127_("clear")
                                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                                        .executes(ctx -> clearPlayerAttributeBuffs(
                                                                                ctx.getSource(),
                                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                                        ))
                                                                )
                                                        )
                                        )
                                        .then(Commands.m_82127_("list")
                                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(ctx.getSource().m_81377_()), builder))
                                                        .executes(ctx -> listMissionConfig(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                        ))
                                                )
                                        )
                        )

                        // clonenpc <trainer_id> - duplicates NPC at player position
                        .then(
                                Commands.m_82127_("clonenpc")
                                        .then(Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                .suggests((ctx, builder) -> {
                                                    // Same trainer suggestions as movenpc; this branch
                                                    // passes true so moveOrCloneNpc spawns a copy of the
                                                    // NPC instead of moving it.
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82970_(collectTrainerIds(server), builder);
                                                })
                                                .executes(ctx -> moveOrCloneNpc(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "trainer_id"),
                                                        true // clone
                                                ))
                                        )
                        )

                        // list [trainer_id]
                        .then(
                                Commands.m_82127_("list")
                                        .executes(ctx -> listAssignments(ctx.getSource(), null))
                                        .then(
                                                Commands.m_82129_("trainer_id", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> {
                                                            // The optional trainer_id becomes the filter for
                                                            // listAssignments; the bare list form above passes
                                                            // null, which the handler reads as no filter and
                                                            // lists every resolved definition.
                                                            MinecraftServer server = ctx.getSource().m_81377_();
                                                            return SharedSuggestionProvider.m_82970_(collectTrainerIds(server), builder);
                                                        })
                                                        .executes(ctx -> listAssignments(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "trainer_id")
                                                        ))
                                        )
                        )

                        // info <assignment_id>
                        .then(
                                Commands.m_82127_("info")
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> {
                                                    MinecraftServer server = ctx.getSource().m_81377_();
                                                    return SharedSuggestionProvider.m_82926_(
                                                            collectAllAssignmentIds(server),
                                                            builder
                                                    );
                                                })
                                                .executes(ctx -> {
                                                    // info is handled inline rather than through a named
                                                    // handler: it resolves the id, reports an unknown
                                                    // one and returns 0, and otherwise prints everything
                                                    // through showAssignmentInfo.
                                                    CommandSourceStack source = ctx.getSource();
                                                    MinecraftServer server = source.m_81377_();
                                                    ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "assignment_id");
                                                    // The lookup uses AssignmentDefinitions.get like the
                                                    // editors, so info shows the same definition the
                                                    // editing commands would start from.
                                                    AssignmentDefinition def = AssignmentDefinitions.get(server, id);
                                                    if (def == null) {
                                                        source.m_81352_(
                                                                Component.m_237113_("Unknown assignment: " + id)
                                                                        .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                                                        );
                                                        return 0;
                                                    }
                                                    // showAssignmentInfo ends by appending the mission
                                                    // config, so info reports companions and player
                                                    // buffs as well as the definition's own fields.
                                                    showAssignmentInfo(source, def);
                                                    return 1;
                                                })
                                        )
                        )
        );
    }

    // ---------------------- SUBCOMMANDS ----------------------

    private static int showHelp(CommandSourceStack source) {
        // Help lines are fixed strings grouped by topic with one call per line, and showHelp
        // always returns 1. It reads no server state, so changing a command's syntax in register
        // does not update the text here; both places have to be edited together.
        source.m_288197_(() -> Component.m_237113_("=== Assignment Admin Help ===")
                .m_130938_(s -> s.m_178520_(0x00FFFF).m_131136_(true)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment create <id> <giver_id> <display_name...>")
                .m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment copy <new_id> <existing_id> <trainer_id> <display_name...>")
                .m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setname <assignment_id> <display_name...>")
                .m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setgrade <assignment_id> <grade_tag>")
                .m_130938_(s -> s.m_178520_(0xFFDD55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment addfaction|removefaction <assignment_id> <faction_tag>")
                .m_130938_(s -> s.m_178520_(0xFFDD55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment addtech|removetech <assignment_id> <tech_tag>")
                .m_130938_(s -> s.m_178520_(0xFFDD55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setcooldown <assignment_id> <seconds>")
                .m_130938_(s -> s.m_178520_(0xAAAAFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setplayers <assignment_id> <min> <max>")
                .m_130938_(s -> s.m_178520_(0xAAAAFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setarena <assignment_id> <arena_type> <radius>")
                .m_130938_(s -> s.m_178520_(0xAAAAFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment addmob <assignment_id> <entity_type> <count> <spawn_radius>")
                .m_130938_(s -> s.m_178520_(0x55FF55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment removemob <assignment_id> <index>")
                .m_130938_(s -> s.m_178520_(0x55FF55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment setmobattr <assignment_id> <index> <attribute_id> <value>")
                .m_130938_(s -> s.m_178520_(0x55FF55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment clearmobattrs <assignment_id> <index>")
                .m_130938_(s -> s.m_178520_(0x55FF55)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment companion add|remove|setattr|clearattrs|list <assignment_id> ...")
                .m_130938_(s -> s.m_178520_(0x55AAFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment playerbuff effect add|remove|clear <assignment_id> ...")
                .m_130938_(s -> s.m_178520_(0xAA55FF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment playerbuff attribute add|remove|clear <assignment_id> ...")
                .m_130938_(s -> s.m_178520_(0xAAFFAA)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment movenpc <giver_id>")
                .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment clonenpc <giver_id>")
                .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment list [giver_id]")
                .m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
        source.m_288197_(() -> Component.m_237113_("/assignment info <assignment_id>")
                .m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
        return 1;
    }

    /**
     * Serves both create and copy: copyFromId is null for create and the source id for copy. It
     * refuses a new id that already resolves, refuses an unknown source id, builds either a copy
     * of the source's settings or a blank definition, and stores the result as an override under
     * the new id, giver and display name.
     */
    private static int createAssignment(
            CommandSourceStack source,
            ResourceLocation newId,
            String giverId,
            String displayNameStr,
            ResourceLocation copyFromId
    ) {
        MinecraftServer server = source.m_81377_();

        // Check if id already exists
        if (AssignmentDefinitions.get(server, newId) != null) {
            // The duplicate check runs before anything is built, so neither create nor copy can
            // replace an existing definition; changing an existing one goes through setname,
            // setdesc and the other setters.
            source.m_81352_(
                    Component.m_237113_("Assignment id already exists: " + newId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Stays null on the create path; only a non-null copyFromId triggers the second lookup,
        // and the later branch choice depends on this variable rather than on copyFromId.
        AssignmentDefinition baseToCopy = null;
        if (copyFromId != null) {
            baseToCopy = AssignmentDefinitions.get(server, copyFromId);
            // An unknown source id fails the whole command with 0, so copy never quietly falls
            // back to creating a blank definition.
            if (baseToCopy == null) {
                source.m_81352_(
                        Component.m_237113_("Cannot copy from unknown assignment: " + copyFromId)
                                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                );
                return 0;
            }
        }

        // The display name is plain literal text from the greedy argument, so typing 'Bandit Camp
        // Raid' stores a text component holding exactly those three words, spaces included.
        MutableComponent displayName = Component.m_237113_(displayNameStr);

        AssignmentDefinition def;
        // The copy takes fresh HashSet copies of the factions and technique tags, but passes the
        // description, grade tag, mob list and both rewards as the source's getters return them.
        // Player counts, arena, cooldown and type are copied as values.
        if (baseToCopy != null) {
            // Copy the settings of an existing assignment under the new id, giver and name
            def = new AssignmentDefinition(
                    newId,
                    giverId,
                    displayName,
                    baseToCopy.getDescription(),
                    baseToCopy.getRequiredGradeTag(),
                    new HashSet<>(baseToCopy.getAllowedFactions()),
                    new HashSet<>(baseToCopy.getRequiredTechniqueTags()),
                    baseToCopy.getMinPlayers(),
                    baseToCopy.getMaxPlayers(),
                    baseToCopy.getArenaType(),
                    baseToCopy.getArenaRadius(),
                    baseToCopy.getMobs(),
                    baseToCopy.getQuestReward(),
                    baseToCopy.getRepeatReward(),
                    baseToCopy.getCooldownSeconds(),
                    baseToCopy.getType()
            );
        } else {
            // Create new from scratch with default values
            def = new AssignmentDefinition(
                    newId,
                    giverId,
                    displayName,
                    Component.m_237113_(""), // description
                    "",                 // grade requirement
                    new HashSet<>(),    // factions
                    new HashSet<>(),    // techniques
                    1,                  // min players
                    1,                  // max players
                    "",                 // arena type
                    0,                  // arena radius
                    Collections.emptyList(), // mobs
                    null,               // quest reward
                    null,               // repeat reward
                    0                   // cooldown
            );
        }

        // The new definition is written only to the overrides store. That is also the store
        // deleteAssignment removes from, so an assignment made here can later be deleted with
        // delete or deletefor.
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(def);

        // The message is built into a local before the lambda, which captures the string rather
        // than rebuilding it.
        String msg = "Created assignment " + newId + " for giver_id '" + giverId + "'";
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Renames by building a new definition in which only the display name differs, then storing it
     * as an override; like createAssignment it uses plain literal text for the name.
     */
    private static int setName(CommandSourceStack source, ResourceLocation assignmentId, String displayNameStr) {
        MinecraftServer server = source.m_81377_();
        // An unknown id ends the command with 0 before any object is built or written, the same
        // guard every definition editor starts with.
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        MutableComponent newName = Component.m_237113_(displayNameStr);
        // Fresh HashSet copies of factions and technique tags go into the rebuilt definition, so
        // the new object does not share those set instances with the one it replaces. All other
        // fields are carried over from the current definition unchanged.
        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                newName,
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Renamed " + assignmentId + " to \"" + displayNameStr + "\"";
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Stores the grade tag as typed, with no check against known grades; the suggestion list only
     * helps with tags already used by some definition. An empty string cannot reach this handler
     * through the quoted-or-word argument unless quotes are used, e.g. "" yields an empty tag.
     */
    private static int setGrade(CommandSourceStack source, ResourceLocation assignmentId, String gradeTag) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // gradeTag replaces the old requirement; every other field is carried over, with the two
        // tag sets copied.
        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                gradeTag,
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Set grade requirement for " + assignmentId + " to '" + gradeTag + "'";
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Adds one faction tag to a copy of the allowed set and writes the new definition only when
     * the tag was not already present.
     */
    private static int addFaction(CommandSourceStack source, ResourceLocation assignmentId, String factionTag) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Working on a copy leaves the current definition's set as it was, which matters on the
        // failure path below where nothing is written.
        Set<String> factions = new HashSet<>(current.getAllowedFactions());
        // Set.add returns false for a duplicate: adding 'north' when the set is {north, south}
        // sends the warning and returns 0 without saving anything.
        if (!factions.add(factionTag)) {
            String msg = "Faction '" + factionTag + "' is already allowed for " + assignmentId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                factions,
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        // The success message is sent only after the write, so seeing it means the override now
        // holds the enlarged set.
        String msg = "Added faction '" + factionTag + "' to " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Mirror of addFaction: removes one tag from a copy of the allowed set and writes only when
     * the tag was present.
     */
    private static int removeFaction(CommandSourceStack source, ResourceLocation assignmentId, String factionTag) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        Set<String> factions = new HashSet<>(current.getAllowedFactions());
        // Set.remove returns false when the tag is absent, so removing 'east' from {north} warns
        // and writes nothing. Removing the last tag leaves an empty set, which showAssignmentInfo
        // prints as 'any'.
        if (!factions.remove(factionTag)) {
            String msg = "Faction '" + factionTag + "' is not allowed for " + assignmentId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                factions,
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Removed faction '" + factionTag + "' from " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Adds one required technique tag with the same copy-then-check pattern as addFaction.
     */
    private static int addTech(CommandSourceStack source, ResourceLocation assignmentId, String techTag) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        Set<String> techs = new HashSet<>(current.getRequiredTechniqueTags());
        // A duplicate technique tag is refused just like a duplicate faction: a warning, return 0,
        // no write.
        if (!techs.add(techTag)) {
            String msg = "Technique '" + techTag + "' is already required for " + assignmentId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                techs,
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Added required technique '" + techTag + "' to " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Removes one required technique tag; the pattern matches removeFaction.
     */
    private static int removeTech(CommandSourceStack source, ResourceLocation assignmentId, String techTag) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        Set<String> techs = new HashSet<>(current.getRequiredTechniqueTags());
        // An absent tag warns without writing. Removing the last required technique leaves an
        // empty set, which showAssignmentInfo prints as '(none)'.
        if (!techs.remove(techTag)) {
            String msg = "Technique '" + techTag + "' is not required for " + assignmentId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                techs,
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Removed required technique '" + techTag + "' from " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Sets the cooldown in seconds; the value is stored as given once non-negative, so 0 means no
     * cooldown is configured.
     */
    private static int setCooldown(CommandSourceStack source, ResourceLocation assignmentId, int seconds) {
        MinecraftServer server = source.m_81377_();
        // The parser already rejects negatives for this command, so this clamp only changes direct
        // calls: -5 would become 0. It runs before the lookup, so the message shows the stored
        // value.
        if (seconds < 0) seconds = 0;

        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                seconds,
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Set cooldown for " + assignmentId + " to " + seconds + "s";
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Stores the minimum and maximum player counts after normalising them.
     */
    private static int setPlayers(CommandSourceStack source, ResourceLocation assignmentId, int min, int max) {
        MinecraftServer server = source.m_81377_();
        // Bounds are adjusted before the lookup: min becomes at least 1, then max is raised to min
        // when smaller. For example min=3 max=2 is stored as min=3 max=3, and the message reports
        // the adjusted pair rather than the typed one.
        if (min < 1) min = 1;
        if (max < min) max = min;

        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                min,
                max,
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Set players for " + assignmentId + " to min=" + min + ", max=" + max;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Sets the arena type and radius together in one write; the type string is stored as given,
     * with no check against the suggested types.
     */
    private static int setArena(CommandSourceStack source,
                                ResourceLocation assignmentId,
                                String arenaType,
                                int radius) {
        MinecraftServer server = source.m_81377_();
        // A radius below 4 is raised to 4, the same lower bound the radius argument enforces, e.g.
        // a direct call with 2 stores 4.
        if (radius < 4) radius = 4;

        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                arenaType,
                radius,
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Set arena for " + assignmentId + " to type='" + arenaType + "', radius=" + radius;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Appends one mob entry built from a registry-checked entity type, a count and a spawn radius;
     * the new entry starts with no attributes or effects.
     */
    private static int addMob(CommandSourceStack source,
                              ResourceLocation assignmentId,
                              ResourceLocation entityTypeId,
                              int count,
                              int spawnRadius) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Basic validation: entity type must exist in registry
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
            // The entity check runs after the assignment lookup, so an unknown assignment is
            // reported first even when the entity type is also unknown.
            String msg = "Unknown entity type: " + entityTypeId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Count and spawn radius are floored at 1, the same bound the parser enforces; direct
        // callers passing 0 get 1.
        if (count < 1) count = 1;
        if (spawnRadius < 1) spawnRadius = 1;

        // A new list is filled from the current mobs, so the new entry is appended without
        // changing the list the current definition holds; a null mob list is treated as empty.
        List<AssignmentDefinition.MobConfig> mobs = new ArrayList<>();
        if (current.getMobs() != null) {
            mobs.addAll(current.getMobs());
        }

        // The four-argument MobConfig receives an empty attribute map; setmobattr and setmobeffect
        // fill attributes and effects in later by index. The new mob's index is the old list size,
        // e.g. 2 when two mobs already existed.
        AssignmentDefinition.MobConfig newMob = new AssignmentDefinition.MobConfig(
                entityTypeId,
                count,
                spawnRadius,
                new HashMap<>()
        );
        mobs.add(newMob);

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                mobs,
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Added mob " + entityTypeId + " x" + count +
                " (spawn_radius=" + spawnRadius + ") to " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Drops one mob entry by position and stores the shortened list.
     */
    private static int removeMob(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = current.getMobs();
        // A null or empty list gets its own message, so the range message below is only built when
        // at least one mob exists and never shows 0..-1.
        if (mobs == null || mobs.isEmpty()) {
            source.m_81352_(
                    Component.m_237113_("Assignment has no mobs.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        // Valid indices run from 0 to size-1: with three mobs, index 3 is rejected and the message
        // reads 'Valid: 0..2'.
        if (index < 0 || index >= mobs.size()) {
            String msg = "Mob index out of range. Valid: 0.." + (mobs.size() - 1);
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        // The entry is read before the copy changes so its entity type can be named in the
        // message. After removal every later mob shifts down one index, so indices shown by info
        // before the removal are stale.
        AssignmentDefinition.MobConfig removed = mobs.get(index);
        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>(mobs);
        // index is an int, so List.remove(int) removes by position rather than looking for an
        // equal element.
        newMobs.remove(index);

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                newMobs,
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Removed mob [" + index + "] " + removed.getEntityType() + " from " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Sets one attribute value on one mob entry, rebuilding the whole mob list so the stored
     * definition gets new MobConfig objects for every entry.
     */
    private static int setMobAttribute(CommandSourceStack source,
                                       ResourceLocation assignmentId,
                                       int index,
                                       ResourceLocation attributeId,
                                       double value) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = current.getMobs();
        if (mobs == null || mobs.isEmpty()) {
            source.m_81352_(
                    Component.m_237113_("Assignment has no mobs.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        if (index < 0 || index >= mobs.size()) {
            String msg = "Mob index out of range. Valid: 0.." + (mobs.size() - 1);
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        // The attribute registry check comes after the mob checks, so an out-of-range index is
        // reported first even when the attribute is also unknown.
        if (!ForgeRegistries.ATTRIBUTES.containsKey(attributeId)) {
            String msg = "Unknown attribute: " + attributeId;
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Every mob is rebuilt with its own copies of its attribute and effect maps, and only the
        // one at index gets the new value. put replaces an existing value for the same attribute:
        // setting it to 40 after 20 leaves 40.
        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            AssignmentDefinition.MobConfig mob = mobs.get(i);
            Map<ResourceLocation, Double> attrs = new HashMap<>();
            if (mob.getAttributes() != null) {
                attrs.putAll(mob.getAttributes());
            }
            Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = new HashMap<>();
            if (mob.getEffects() != null) {
                effects.putAll(mob.getEffects());
            }
            if (i == index) {
                attrs.put(attributeId, value);
            }
            // The five-argument MobConfig keeps each mob's effects, so changing an attribute does
            // not drop effects set earlier with setmobeffect.
            newMobs.add(new AssignmentDefinition.MobConfig(
                    mob.getEntityType(),
                    mob.getCount(),
                    mob.getSpawnRadius(),
                    attrs,
                    effects
            ));
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                newMobs,
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Set mob[" + index + "] attribute " + attributeId + " = " + value +
                " for " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Replaces the mob list with an empty list. There is no check for existing mobs, so clearing
     * an assignment that has none still writes an override and reports success.
     */
    private static int clearMobs(CommandSourceStack source, ResourceLocation assignmentId) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                Collections.emptyList(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        source.m_288197_(
                () -> Component.m_237113_("Cleared all mobs for " + assignmentId)
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Empties the attribute map of one mob entry while keeping its entity type, count, spawn
     * radius and effects.
     */
    private static int clearMobAttributes(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = current.getMobs();
        // Same guard order as removeMob: unknown assignment, then no mobs, then index out of
        // range, each returning 0 without a write.
        if (mobs == null || mobs.isEmpty()) {
            source.m_81352_(
                    Component.m_237113_("Assignment has no mobs.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        if (index < 0 || index >= mobs.size()) {
            String msg = "Mob index out of range. Valid: 0.." + (mobs.size() - 1);
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            AssignmentDefinition.MobConfig mob = mobs.get(i);
            // Only the mob at index is rebuilt, with an empty attribute map and its effects kept.
            // The others are reused as they are.
            if (i == index) {
                newMobs.add(new AssignmentDefinition.MobConfig(
                        mob.getEntityType(),
                        mob.getCount(),
                        mob.getSpawnRadius(),
                        new HashMap<>(),
                        mob.getEffects()
                ));
            } else {
                newMobs.add(mob);
            }
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                current.getDescription(),
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                newMobs,
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        String msg = "Cleared attributes for mob[" + index + "] in " + assignmentId;
        source.m_288197_(
                () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Adds or replaces one potion effect on one mob entry. The effect is stored by id in the mob's
     * effect map, with durationSeconds and amplifier kept in an EffectConfig.
     */
    private static int setMobEffect(CommandSourceStack source,
                                    ResourceLocation assignmentId,
                                    int mobIndex,
                                    ResourceLocation effectId,
                                    int durationSeconds,
                                    int amplifier) {
        MinecraftServer server = source.m_81377_();

        // Validate effect id
        var effect = ForgeRegistries.MOB_EFFECTS.getValue(effectId);
        // The effect is resolved with getValue and checked for null, and this happens before the
        // assignment lookup, so a bad effect id is reported even for an unknown assignment.
        if (effect == null) {
            source.m_81352_(Component.m_237113_("Unknown effect: " + effectId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentDefinition existing = AssignmentDefinitions.get(server, assignmentId);
        if (existing == null) {
            source.m_81352_(Component.m_237113_("Unknown assignment: " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = existing.getMobs();
        // One check covers a null list, a negative index and one too large. The message reports
        // the entry count: index 4 with two mobs says the assignment has 2 mob entries, and a null
        // list counts as 0.
        if (mobs == null || mobIndex < 0 || mobIndex >= mobs.size()) {
            source.m_81352_(Component.m_237113_("Invalid mob index: " + mobIndex + " (assignment has " +
                            (mobs == null ? 0 : mobs.size()) + " mob entries)")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // Rebuild mobs list with updated config
        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            AssignmentDefinition.MobConfig oldCfg = mobs.get(i);
            // For the chosen mob both maps are copied and the effect is put by its id, so setting
            // an effect the mob already has replaces its duration and amplifier rather than adding
            // a second entry.
            if (i == mobIndex) {
                Map<ResourceLocation, Double> attrs = new HashMap<>();
                if (oldCfg.getAttributes() != null) attrs.putAll(oldCfg.getAttributes());

                Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = new HashMap<>();
                if (oldCfg.getEffects() != null) effects.putAll(oldCfg.getEffects());

                // durationSeconds may be -1 here, the lowest value the parser allows; the message
                // below describes any negative duration as infinite.
                effects.put(effectId, new AssignmentDefinition.EffectConfig(durationSeconds, amplifier));

                AssignmentDefinition.MobConfig updatedCfg = new AssignmentDefinition.MobConfig(
                        oldCfg.getEntityType(),
                        oldCfg.getCount(),
                        oldCfg.getSpawnRadius(),
                        attrs,
                        effects
                );
                newMobs.add(updatedCfg);
            } else {
                // Mobs other than the chosen one are reused unchanged, so their map instances
                // carry over into the new list.
                newMobs.add(oldCfg);
            }
        }

        // Here factions and technique sets are passed as the getters return them rather than as
        // fresh HashSet copies; every other field is carried over, with only the mob list
        // replaced.
        AssignmentDefinition updated = new AssignmentDefinition(
                existing.getId(),
                existing.getGiverId(),
                existing.getDisplayName(),
                existing.getDescription(),
                existing.getRequiredGradeTag(),
                existing.getAllowedFactions(),
                existing.getRequiredTechniqueTags(),
                existing.getMinPlayers(),
                existing.getMaxPlayers(),
                existing.getArenaType(),
                existing.getArenaRadius(),
                newMobs,
                existing.getQuestReward(),
                existing.getRepeatReward(),
                existing.getCooldownSeconds(),
                existing.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        // A negative duration prints as 'infinite', otherwise seconds with an s suffix. The level
        // shown is the amplifier plus one, so amplifier 0 is reported as Level 1 and amplifier 2
        // as Level 3.
        String durationStr = (durationSeconds < 0) ? "infinite" : durationSeconds + "s";
        int level = amplifier + 1;

        source.m_288197_(() -> Component.m_237113_(
                        "Set effect " + effectId + " (Level " + level + ", " + durationStr +
                                ") on mob #" + mobIndex + " in " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);

        return 1;
    }

    /**
     * Removes one effect by id from one mob entry; it validates the mob index but not the effect
     * id against the registry, since only ids already on the mob matter.
     */
    private static int removeMobEffect(CommandSourceStack source,
                                       ResourceLocation assignmentId,
                                       int mobIndex,
                                       ResourceLocation effectId) {
        MinecraftServer server = source.m_81377_();

        AssignmentDefinition existing = AssignmentDefinitions.get(server, assignmentId);
        if (existing == null) {
            source.m_81352_(Component.m_237113_("Unknown assignment: " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = existing.getMobs();
        if (mobs == null || mobIndex < 0 || mobIndex >= mobs.size()) {
            source.m_81352_(Component.m_237113_("Invalid mob index: " + mobIndex)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentDefinition.MobConfig oldCfg = mobs.get(mobIndex);
        // Absence is detected before rebuilding, so a missing effect, or a null effect map, warns
        // and returns 0 without writing an override.
        if (oldCfg.getEffects() == null || !oldCfg.getEffects().containsKey(effectId)) {
            source.m_81352_(Component.m_237113_("Mob #" + mobIndex + " does not have effect " + effectId)
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        // Rebuild mobs, removing this effect from the chosen mob
        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            AssignmentDefinition.MobConfig cfg = mobs.get(i);
            if (i == mobIndex) {
                Map<ResourceLocation, Double> attrs = new HashMap<>();
                if (cfg.getAttributes() != null) attrs.putAll(cfg.getAttributes());

                Map<ResourceLocation, AssignmentDefinition.EffectConfig> effects = new HashMap<>();
                if (cfg.getEffects() != null) effects.putAll(cfg.getEffects());
                // Removal happens on the copied map, leaving the old MobConfig's effects
                // untouched; other mobs are reused as they are.
                effects.remove(effectId);

                AssignmentDefinition.MobConfig updatedCfg = new AssignmentDefinition.MobConfig(
                        cfg.getEntityType(),
                        cfg.getCount(),
                        cfg.getSpawnRadius(),
                        attrs,
                        effects
                );
                newMobs.add(updatedCfg);
            } else {
                newMobs.add(cfg);
            }
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                existing.getId(),
                existing.getGiverId(),
                existing.getDisplayName(),
                existing.getDescription(),
                existing.getRequiredGradeTag(),
                existing.getAllowedFactions(),
                existing.getRequiredTechniqueTags(),
                existing.getMinPlayers(),
                existing.getMaxPlayers(),
                existing.getArenaType(),
                existing.getArenaRadius(),
                newMobs,
                existing.getQuestReward(),
                existing.getRepeatReward(),
                existing.getCooldownSeconds(),
                existing.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        source.m_288197_(() -> Component.m_237113_(
                        "Removed effect " + effectId + " from mob #" + mobIndex + " in " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);

        return 1;
    }

    /**
     * Empties the effects of one mob entry while keeping its attributes; it does not check whether
     * the mob had any effects, so clearing an already empty map still writes.
     */
    private static int clearMobEffects(CommandSourceStack source,
                                       ResourceLocation assignmentId,
                                       int mobIndex) {
        MinecraftServer server = source.m_81377_();

        AssignmentDefinition existing = AssignmentDefinitions.get(server, assignmentId);
        if (existing == null) {
            source.m_81352_(Component.m_237113_("Unknown assignment: " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        List<AssignmentDefinition.MobConfig> mobs = existing.getMobs();
        if (mobs == null || mobIndex < 0 || mobIndex >= mobs.size()) {
            source.m_81352_(Component.m_237113_("Invalid mob index: " + mobIndex)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        List<AssignmentDefinition.MobConfig> newMobs = new ArrayList<>();
        for (int i = 0; i < mobs.size(); i++) {
            AssignmentDefinition.MobConfig cfg = mobs.get(i);
            // Attributes of the chosen mob are copied into a new map and kept; only the effect map
            // is swapped for an empty one.
            if (i == mobIndex) {
                Map<ResourceLocation, Double> attrs = new HashMap<>();
                if (cfg.getAttributes() != null) attrs.putAll(cfg.getAttributes());

                AssignmentDefinition.MobConfig updatedCfg = new AssignmentDefinition.MobConfig(
                        cfg.getEntityType(),
                        cfg.getCount(),
                        cfg.getSpawnRadius(),
                        attrs,
                        new HashMap<>() // no effects
                );
                newMobs.add(updatedCfg);
            } else {
                newMobs.add(cfg);
            }
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                existing.getId(),
                existing.getGiverId(),
                existing.getDisplayName(),
                existing.getDescription(),
                existing.getRequiredGradeTag(),
                existing.getAllowedFactions(),
                existing.getRequiredTechniqueTags(),
                existing.getMinPlayers(),
                existing.getMaxPlayers(),
                existing.getArenaType(),
                existing.getArenaRadius(),
                newMobs,
                existing.getQuestReward(),
                existing.getRepeatReward(),
                existing.getCooldownSeconds(),
                existing.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        source.m_288197_(() -> Component.m_237113_(
                        "Cleared all effects from mob #" + mobIndex + " in " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);

        return 1;
    }

    /**
     * Finds an entity tagged for giverId near the calling player and either moves it to the player
     * or spawns a copy there. A player source is required because both the search box and the
     * destination come from that player's position.
     */
    private static int moveOrCloneNpc(CommandSourceStack source, String giverId, boolean clone) {
        // The pattern binding supplies player; any source whose entity is not a ServerPlayer, such
        // as the server console, is refused with 0.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(
                    Component.m_237113_("This command must be run as a player.")
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // The search and any spawn happen in the player's own level, so an NPC in another
        // dimension is never found here.
        ServerLevel level = player.m_284548_();
        // The tag is the prefix followed by the id, e.g. 'assignment_giver:smith' for giver id
        // smith, and must match one of the NPC's tags exactly, casing included.
        String tag = TRAINER_TAG_PREFIX + giverId;

        // The search box spans 128 blocks each way on every axis, a cube 256 blocks wide; a player
        // at x=100 searches x from -28 to 228. The error text below also says 128, so change both
        // together.
        double radius = 128.0;
        AABB box = new AABB(
                player.m_20185_() - radius, player.m_20186_() - radius, player.m_20189_() - radius,
                player.m_20185_() + radius, player.m_20186_() + radius, player.m_20189_() + radius
        );

        // The predicate keeps only entities whose tag set contains the exact tag built above.
        List<Entity> candidates = level.m_6249_(
                player,
                box,
                e -> e.m_19880_().contains(tag)
        );

        // No match within the box is a warning and returns 0; nothing is moved or spawned.
        if (candidates.isEmpty()) {
            String msg = "No trainer with tag '" + tag + "' found within 128 blocks.";
            source.m_81352_(
                    Component.m_237113_(msg)
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        // With several matches the first one in the returned list is used; which NPC that is
        // depends on the order in which the level yields entities.
        Entity npc = candidates.get(0);

        // The move passes the NPC's own two rotation values and an empty RelativeMovement set, so
        // the coordinates are absolute and the NPC keeps facing the way it did.
        if (!clone) {
            // Move
            npc.m_264318_(
                    level,
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    EnumSet.noneOf(RelativeMovement.class),
                    npc.m_146908_(),
                    npc.m_146909_()
            );
            String msg = "Moved trainer '" + giverId + "' to your position.";
            source.m_288197_(
                    () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                    true
            );
        } else {
            // Clone
            Entity copy = npc.m_6095_().m_20615_(level);
            // Creating a new entity of the NPC's type can yield null, which is reported as a
            // failure with nothing spawned.
            if (copy == null) {
                source.m_81352_(
                        Component.m_237113_("Failed to create clone entity.")
                                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                );
                return 0;
            }

            // A fresh tag is filled from the NPC and then applied to the copy, and only afterwards
            // is the copy's position set, so the player's coordinates override whatever position
            // the copied data carried.
            CompoundTag data = new CompoundTag();
            npc.m_20240_(data);
            copy.m_20258_(data);
            // The copied data carries the original's UUID; the clone needs its own to be added to the level
            copy.m_20084_(UUID.randomUUID());

            copy.m_7678_(
                    player.m_20185_(),
                    player.m_20186_(),
                    player.m_20189_(),
                    npc.m_146908_(),
                    npc.m_146909_()
            );

            // The copy is added to the level only after its new id and position are in place.
            level.m_7967_(copy);

            String msg = "Cloned trainer '" + giverId + "' at your position.";
            source.m_288197_(
                    () -> Component.m_237113_(msg).m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                    true
            );
        }

        // Both the move and the clone branch fall through to here, so either outcome returns 1
        // once its message has been sent.
        return 1;
    }

    /**
     * Builds a TreeSet, so suggestions come back in natural string order and an id found both in
     * definitions and on entity tags appears once.
     */
    public static Set<String> collectTrainerIds(MinecraftServer server) {
        Set<String> result = new TreeSet<>();

        // From datapack & overrides (current “giver_id” values)
        Map<ResourceLocation, AssignmentDefinition> allDefs = AssignmentDefinitions.getAll(server);
        // Giver ids come from every resolved definition; null and empty values are skipped.
        for (AssignmentDefinition def : allDefs.values()) {
            String id = def.getGiverId();
            if (id != null && !id.isEmpty()) {
                result.add(id);
            }
        }

        // From currently loaded NPCs with assignment_giver tags (so new trainers show up too)
        for (ServerLevel level : server.m_129785_()) {
            // Only entities currently loaded in each level are scanned, so an NPC in an unloaded
            // area contributes its id only if some definition already names it. The scan covers
            // every level on every call.
            for (Entity e : level.m_8583_()) {
                for (String tag : e.m_19880_()) {
                    if (tag.startsWith(TRAINER_TAG_PREFIX)) {
                        // The id is whatever follows the prefix: 'assignment_giver:smith' yields
                        // smith. A tag that is just the prefix yields an empty id and is ignored.
                        String id = tag.substring(TRAINER_TAG_PREFIX.length());
                        if (!id.isEmpty()) {
                            result.add(id);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Deletes a single override entry. An id that resolves but has no override returns 0 with the
     * datapack message, so base definitions are never removed by this command.
     */
    private static int deleteAssignment(CommandSourceStack source, ResourceLocation assignmentId) {
        MinecraftServer server = source.m_81377_();

        // Try to fetch the definition
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Try to remove it from overrides
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        // removeDefinition's result decides the outcome; the earlier lookup only separates an id
        // unknown to everything from one that the overrides store cannot remove.
        boolean removed = overrides.removeDefinition(assignmentId);

        if (!removed) {
            source.m_81352_(
                    Component.m_237113_(
                                    "Assignment " + assignmentId +
                                            " comes from a datapack or base JSON and cannot be deleted here."
                            )
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        source.m_288197_(
                () -> Component.m_237113_("Deleted assignment " + assignmentId + ".")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Walks every resolved definition and asks the overrides store to remove each one whose giver
     * id equals trainerId, counting successful removals.
     */
    private static int deleteAssignmentsForTrainer(CommandSourceStack source, String trainerId) {
        MinecraftServer server = source.m_81377_();

        // The definitions map is fetched once before the loop; removals happen in the overrides
        // store while this map is iterated.
        Map<ResourceLocation, AssignmentDefinition> allDefs = AssignmentDefinitions.getAll(server);
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);

        int deleted = 0;
        for (Map.Entry<ResourceLocation, AssignmentDefinition> entry : allDefs.entrySet()) {
            ResourceLocation id = entry.getKey();
            AssignmentDefinition def = entry.getValue();
            // Null map values are skipped rather than dereferenced.
            if (def == null) continue;

            // trainerId sits on the left of equals, so a definition with a null giver id simply
            // does not match instead of throwing.
            if (!trainerId.equals(def.getGiverId())) continue;

            // Only assignments that live in overrides can be deleted
            if (overrides.removeDefinition(id)) {
                deleted++;
            }
        }

        // Zero removals covers both an unknown trainer id and one whose assignments all come from
        // outside the overrides store; both return 0 with a warning.
        if (deleted == 0) {
            source.m_81352_(
                    Component.m_237113_("No override assignments found for trainer_id '" + trainerId + "'.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true))
            );
            return 0;
        }

        // The loop keeps changing deleted, so its final value is copied into a local the lambda
        // below can capture.
        int deletedCount = deleted;
        source.m_288197_(
                () -> Component.m_237113_(
                                "Deleted " + deletedCount + " assignment(s) for trainer_id '" + trainerId + "'."
                        )
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Prints a header, one line per matching definition, then a total or a no-match note. Both an
     * empty store and a filter that matches nothing still return 1, since listing is not treated
     * as a failure.
     */
    private static int listAssignments(CommandSourceStack source, String filterGiverId) {
        MinecraftServer server = source.m_81377_();
        Map<ResourceLocation, AssignmentDefinition> all = AssignmentDefinitions.getAll(server);

        // An empty definitions map ends early with its own message and no header.
        if (all.isEmpty()) {
            source.m_288197_(
                    () -> Component.m_237113_("No assignments are currently loaded.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)),
                    false
            );
            return 1;
        }

        int count = 0;

        // The header names the filter when one is set, e.g. "Assignments for giver_id 'smith':".
        String header = (filterGiverId == null)
                ? "Assignments:"
                : "Assignments for giver_id '" + filterGiverId + "':";
        source.m_288197_(
                () -> Component.m_237113_(header)
                        .m_130938_(s -> s.m_178520_(0x00FFFF).m_131136_(true)),
                false
        );

        for (Map.Entry<ResourceLocation, AssignmentDefinition> entry : all.entrySet()) {
            ResourceLocation id = entry.getKey();
            AssignmentDefinition def = entry.getValue();
            if (def == null) continue;

            String giverId = def.getGiverId();
            // Giver ids are compared exactly and case-sensitively, so a filter of 'Smith' does not
            // match 'smith'.
            if (filterGiverId != null && !filterGiverId.equals(giverId)) continue;

            // count only increases for entries that pass the filter, so the total reflects
            // matches, not all definitions.
            count++;

            // getString flattens the display component to plain text for the bracketed name, so
            // any styling on the name is not shown.
            String name = def.getDisplayName().getString();

            source.m_288197_(
                    () -> Component.m_237113_("- " + id + " ")
                            .m_7220_(Component.m_237113_("[" + name + "]").m_130938_(s -> s.m_178520_(0xAAAAFF)))
                            .m_7220_(Component.m_237113_("  giver_id=" + giverId).m_130938_(s -> s.m_178520_(0x888888))),
                    false
            );
        }

        if (count == 0) {
            source.m_288197_(
                    () -> Component.m_237113_("No assignments matched that filter.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)),
                    false
            );
        } else {
            // count is copied into a local the lambda can capture, as the loop above modified it.
            int finalCount = count;
            source.m_288197_(
                    () -> Component.m_237113_("Total: " + finalCount + " assignment(s).")
                            .m_130938_(s -> s.m_178520_(0x00FF00).m_131136_(true)),
                    false
            );
        }

        return 1;
    }

    /**
     * Replaces the description with plain literal text from the greedy argument; every other field
     * is carried over with the two tag sets copied.
     */
    private static int setDescription(CommandSourceStack source, ResourceLocation assignmentId, String descriptionStr) {
        MinecraftServer server = source.m_81377_();
        AssignmentDefinition current = AssignmentDefinitions.get(server, assignmentId);
        if (current == null) {
            source.m_81352_(
                    Component.m_237113_("Unknown assignment: " + assignmentId)
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        AssignmentDefinition updated = new AssignmentDefinition(
                current.getId(),
                current.getGiverId(),
                current.getDisplayName(),
                Component.m_237113_(descriptionStr),      // new description
                current.getRequiredGradeTag(),
                new HashSet<>(current.getAllowedFactions()),
                new HashSet<>(current.getRequiredTechniqueTags()),
                current.getMinPlayers(),
                current.getMaxPlayers(),
                current.getArenaType(),
                current.getArenaRadius(),
                current.getMobs(),
                current.getQuestReward(),
                current.getRepeatReward(),
                current.getCooldownSeconds(),
                current.getType()
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        source.m_288197_(
                () -> Component.m_237113_("Updated description for " + assignmentId + ".")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Companions live in the mission config store keyed by assignment id, not in the definition;
     * the assignment only has to resolve. The list is changed in place on the config from
     * getOrCreateConfig and then stored with putConfig.
     */
    private static int addCompanion(CommandSourceStack source,
                                    ResourceLocation assignmentId,
                                    ResourceLocation entityTypeId,
                                    int count) {
        MinecraftServer server = source.m_81377_();
        // requireAssignment sends the unknown-id message itself, so each mission-config editor
        // just returns 0 when it fails.
        if (!requireAssignment(source, assignmentId)) return 0;
        // The entity type is checked against the Forge registry after the assignment, so an
        // unknown assignment is reported first.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityTypeId)) {
            source.m_81352_(Component.m_237113_("Unknown entity type: " + entityTypeId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // count is floored at 1 here and again in the message. The attribute map is a
        // LinkedHashMap, so attributes set later keep their insertion order when the companion is
        // listed.
        config.getCompanions().add(new AssignmentMissionConfigData.CompanionConfig(
                entityTypeId,
                Math.max(1, count),
                new LinkedHashMap<>()
        ));
        // putConfig follows the change and stores the same config object that was just edited.
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_(
                        "Added companion " + entityTypeId + " x" + Math.max(1, count) + " to " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Removes one companion by list index and stores the shortened list.
     */
    private static int removeCompanion(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // With no companions the message reads 'Valid: 0..0', because Math.max stops the upper
        // bound from becoming -1, even though no index is valid then.
        if (index < 0 || index >= config.getCompanions().size()) {
            source.m_81352_(Component.m_237113_("Companion index out of range. Valid: 0.."
                            + Math.max(0, config.getCompanions().size() - 1))
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        // List.remove(int) returns the removed companion so its entity type can be named;
        // companions after it shift down one index.
        AssignmentMissionConfigData.CompanionConfig removed = config.getCompanions().remove(index);
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_(
                        "Removed companion [" + index + "] " + removed.getEntityType() + " from " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Sets one attribute value on one companion, checking the attribute id against the registry
     * before the index.
     */
    private static int setCompanionAttribute(CommandSourceStack source,
                                             ResourceLocation assignmentId,
                                             int index,
                                             ResourceLocation attributeId,
                                             double value) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;
        if (!ForgeRegistries.ATTRIBUTES.containsKey(attributeId)) {
            source.m_81352_(Component.m_237113_("Unknown attribute: " + attributeId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        if (index < 0 || index >= config.getCompanions().size()) {
            source.m_81352_(Component.m_237113_("Companion index out of range. Valid: 0.."
                            + Math.max(0, config.getCompanions().size() - 1))
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        // The value goes straight into the companion's own map, changed in place; a second value
        // for the same attribute replaces the first.
        config.getCompanions().get(index).getAttributes().put(attributeId, value);
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_(
                        "Set companion[" + index + "] attribute " + attributeId + " = " + value)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Empties one companion's attribute map in place; its entity type and count stay.
     */
    private static int clearCompanionAttributes(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        if (index < 0 || index >= config.getCompanions().size()) {
            source.m_81352_(Component.m_237113_("Companion index out of range. Valid: 0.."
                            + Math.max(0, config.getCompanions().size() - 1))
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        // Clearing an already empty map still succeeds and stores the config again.
        config.getCompanions().get(index).getAttributes().clear();
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_(
                        "Cleared attributes for companion[" + index + "] in " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Removes every companion for the assignment in one step.
     */
    private static int clearCompanions(CommandSourceStack source, ResourceLocation assignmentId) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // This works even when no config existed, since getOrCreateConfig supplies one that is
        // then stored with an empty companion list.
        config.getCompanions().clear();
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_("Cleared companions for " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Adds or replaces one potion effect applied to players on the mission; the effect id is
     * checked against the Forge registry first.
     */
    private static int addPlayerEffectBuff(CommandSourceStack source,
                                           ResourceLocation assignmentId,
                                           ResourceLocation effectId,
                                           int durationSeconds,
                                           int amplifier) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;
        if (!ForgeRegistries.MOB_EFFECTS.containsKey(effectId)) {
            source.m_81352_(Component.m_237113_("Unknown effect: " + effectId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // Any entry for the same effect is removed before adding, so this method never leaves two
        // entries for one effect, and re-adding moves the entry to the end with the new duration
        // and amplifier.
        config.getPlayerEffects().removeIf(effect -> effect.getEffectId().equals(effectId));
        config.getPlayerEffects().add(new AssignmentMissionConfigData.PlayerEffectBuff(effectId, durationSeconds, amplifier));
        data.putConfig(assignmentId, config);

        // A negative duration, which the parser allows only as -1, is described as lasting the
        // mission duration; amplifier 1 is shown as level 2.
        String duration = durationSeconds < 0 ? "mission duration" : durationSeconds + "s";
        source.m_288197_(() -> Component.m_237113_(
                        "Added player effect " + effectId + " level " + (amplifier + 1)
                                + " for " + duration + " to " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Removes one player effect by id; no registry check is made, since only ids already in the
     * list can match.
     */
    private static int removePlayerEffectBuff(CommandSourceStack source,
                                              ResourceLocation assignmentId,
                                              ResourceLocation effectId) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // removeIf reports whether any entry matched the effect id.
        boolean removed = config.getPlayerEffects().removeIf(effect -> effect.getEffectId().equals(effectId));
        // putConfig runs before the result is checked, so the config is stored even when nothing
        // was removed; for an assignment with no config yet, that stores the empty one from
        // getOrCreateConfig.
        data.putConfig(assignmentId, config);

        if (!removed) {
            source.m_81352_(Component.m_237113_("No player effect " + effectId + " configured for " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Removed player effect " + effectId + " from " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Empties the player effect list for the assignment and stores the config.
     */
    private static int clearPlayerEffectBuffs(CommandSourceStack source, ResourceLocation assignmentId) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        config.getPlayerEffects().clear();
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_("Cleared player effects for " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Adds one attribute modifier buff for players, checked in order: assignment, attribute id,
     * then operation word.
     */
    private static int addPlayerAttributeBuff(CommandSourceStack source,
                                              ResourceLocation assignmentId,
                                              ResourceLocation attributeId,
                                              String operationRaw,
                                              double amount) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;
        if (!ForgeRegistries.ATTRIBUTES.containsKey(attributeId)) {
            source.m_81352_(Component.m_237113_("Unknown attribute: " + attributeId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // parseOperation maps the typed word to an operation and returns null for anything it does
        // not accept; the error text lists the three words the suggestions offer.
        AttributeModifier.Operation operation = AssignmentMissionConfigData.parseOperation(operationRaw);
        if (operation == null) {
            source.m_81352_(Component.m_237113_("Operation must be addition, multiply_base, or multiply_total.")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // Each buff gets a new random UUID, so the same attribute can be added several times as
        // separate entries; removal goes by list index, not by attribute.
        config.getPlayerAttributes().add(new AssignmentMissionConfigData.PlayerAttributeBuff(
                attributeId,
                UUID.randomUUID(),
                amount,
                operation
        ));
        data.putConfig(assignmentId, config);

        // The operation is printed by its enum name in lower case, followed by the amount as a
        // double.
        source.m_288197_(() -> Component.m_237113_("Added player attribute buff " + attributeId + " "
                        + operation.name().toLowerCase(Locale.ROOT) + " " + amount + " to " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Removes one player attribute buff by list index; later entries shift down one index.
     */
    private static int removePlayerAttributeBuff(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        // The same Math.max bound as for companions: an empty list produces 'Valid: 0..0'.
        if (index < 0 || index >= config.getPlayerAttributes().size()) {
            source.m_81352_(Component.m_237113_("Player attribute index out of range. Valid: 0.."
                            + Math.max(0, config.getPlayerAttributes().size() - 1))
                    .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)));
            return 0;
        }

        AssignmentMissionConfigData.PlayerAttributeBuff removed = config.getPlayerAttributes().remove(index);
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_("Removed player attribute buff [" + index + "] "
                        + removed.getAttributeId() + " from " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Empties the player attribute buff list for the assignment and stores the config.
     */
    private static int clearPlayerAttributeBuffs(CommandSourceStack source, ResourceLocation assignmentId) {
        MinecraftServer server = source.m_81377_();
        if (!requireAssignment(source, assignmentId)) return 0;

        AssignmentMissionConfigData data = AssignmentMissionConfigData.get(server);
        AssignmentMissionConfigData.MissionConfig config = data.getOrCreateConfig(assignmentId);
        config.getPlayerAttributes().clear();
        data.putConfig(assignmentId, config);

        source.m_288197_(() -> Component.m_237113_("Cleared player attribute buffs for " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Shared by companion list and playerbuff list. It reads with getConfig rather than
     * getOrCreateConfig, so listing does not go through the create path the editors use.
     */
    private static int listMissionConfig(CommandSourceStack source, ResourceLocation assignmentId) {
        if (!requireAssignment(source, assignmentId)) return 0;

        // The config returned here is passed straight to sendMissionConfigLines, which calls its
        // list getters without a null check.
        AssignmentMissionConfigData.MissionConfig config =
                AssignmentMissionConfigData.get(source.m_81377_()).getConfig(assignmentId);

        source.m_288197_(() -> Component.m_237113_("=== Mission config: " + assignmentId + " ===")
                .m_130938_(s -> s.m_178520_(0x00FFFF).m_131136_(true)), false);

        sendMissionConfigLines(source, config);
        return 1;
    }

    /**
     * Prints three sections, companions, player effects and player attributes, each either a
     * '(none)' line or a header plus one line per entry. Companions and attributes show their list
     * index, the value remove and setattr expect; effects are listed by id because they are
     * removed by id.
     */
    private static void sendMissionConfigLines(CommandSourceStack source, AssignmentMissionConfigData.MissionConfig config) {
        if (config.getCompanions().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Companions: (none)")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("Companions:")
                    .m_130938_(s -> s.m_178520_(0x55AAFF)), false);
            for (int i = 0; i < config.getCompanions().size(); i++) {
                AssignmentMissionConfigData.CompanionConfig companion = config.getCompanions().get(i);
                // The attribute part is empty when there are no attributes, so a companion of
                // count 3 without attributes prints as '[0] <type> x3'; otherwise the map's own
                // text form is appended.
                String attrs = companion.getAttributes().isEmpty() ? "" : " attrs=" + companion.getAttributes();
                String line = "  [" + i + "] " + companion.getEntityType() + " x" + companion.getCount() + attrs;
                source.m_288197_(() -> Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
            }
        }

        if (config.getPlayerEffects().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Player effects: (none)")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("Player effects:")
                    .m_130938_(s -> s.m_178520_(0xAA55FF)), false);
            for (AssignmentMissionConfigData.PlayerEffectBuff effect : config.getPlayerEffects()) {
                // Negative durations print as 'mission', otherwise seconds; the level printed is
                // the amplifier plus one.
                String duration = effect.getDurationSeconds() < 0 ? "mission" : effect.getDurationSeconds() + "s";
                String line = "  " + effect.getEffectId() + " level=" + (effect.getAmplifier() + 1)
                        + " duration=" + duration;
                source.m_288197_(() -> Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
            }
        }

        if (config.getPlayerAttributes().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Player attributes: (none)")
                    .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("Player attributes:")
                    .m_130938_(s -> s.m_178520_(0x55FF55)), false);
            for (int i = 0; i < config.getPlayerAttributes().size(); i++) {
                AssignmentMissionConfigData.PlayerAttributeBuff attr = config.getPlayerAttributes().get(i);
                // The operation prints by lower-cased enum name, the same form used in the add
                // message.
                String line = "  [" + i + "] " + attr.getAttributeId() + " "
                        + attr.getOperation().name().toLowerCase(Locale.ROOT) + " " + attr.getAmount();
                source.m_288197_(() -> Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xFFFFFF)), false);
            }
        }
    }

    /**
     * Used by every mission-config command: returns true when the id resolves through
     * AssignmentDefinitions, otherwise sends 'Unknown assignment' and returns false, leaving the
     * caller to return 0.
     */
    private static boolean requireAssignment(CommandSourceStack source, ResourceLocation assignmentId) {
        if (AssignmentDefinitions.get(source.m_81377_(), assignmentId) != null) {
            return true;
        }
        source.m_81352_(Component.m_237113_("Unknown assignment: " + assignmentId)
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
        return false;
    }


    // ---------------------- HELPERS ----------------------

    private static Set<String> collectGiverIds(Map<ResourceLocation, AssignmentDefinition> all) {
        // Gathers the distinct non-empty giver ids of the given definitions into an unordered set,
        // skipping null entries.
        Set<String> result = new HashSet<>();
        for (AssignmentDefinition def : all.values()) {
            if (def == null) continue;
            String giverId = def.getGiverId();
            if (giverId != null && !giverId.isEmpty()) {
                result.add(giverId);
            }
        }
        return result;
    }

    private static Set<String> collectGradeTags(Map<ResourceLocation, AssignmentDefinition> all) {
        // Same filtering as the giver helper: null definitions and null or empty grade tags are
        // left out, and duplicates collapse in the HashSet.
        Set<String> result = new HashSet<>();
        for (AssignmentDefinition def : all.values()) {
            if (def == null) continue;
            String gradeTag = def.getRequiredGradeTag();
            if (gradeTag != null && !gradeTag.isEmpty()) {
                result.add(gradeTag);
            }
        }
        return result;
    }

    /**
     * Unions the resolved definition ids with the ids held in the overrides store; the HashSet
     * keeps one copy of an id present in both.
     */
    private static Set<ResourceLocation> collectAllAssignmentIds(MinecraftServer server) {
        Map<ResourceLocation, AssignmentDefinition> base = AssignmentDefinitions.getAll(server);
        Set<ResourceLocation> ids = new HashSet<>(base.keySet());

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        ids.addAll(overrides.getAllIds());

        return ids;
    }

    private static Set<String> collectFactionTags(Map<ResourceLocation, AssignmentDefinition> all) {
        // Merges the allowed factions of all non-null definitions; unlike the grade helper there
        // is no filter for empty strings.
        Set<String> result = new HashSet<>();
        for (AssignmentDefinition def : all.values()) {
            if (def == null) continue;
            result.addAll(def.getAllowedFactions());
        }
        return result;
    }

    private static Set<String> collectTechTags(Map<ResourceLocation, AssignmentDefinition> all) {
        // Merges the required technique tags of all non-null definitions into one set for
        // suggestions.
        Set<String> result = new HashSet<>();
        for (AssignmentDefinition def : all.values()) {
            if (def == null) continue;
            result.addAll(def.getRequiredTechniqueTags());
        }
        return result;
    }

    // Adds an arena slot at the player's current position
    private static int addArenaFromPlayerPos(CommandSourceStack source, String theme, int radius) {
        // There is no player check here: the level and position come from the command source
        // itself, and the server is reached through that level.
        ServerLevel level = source.m_81372_();
        MinecraftServer server = level.m_7654_();

        BlockPos center = BlockPos.m_274446_(source.m_81371_());

        AssignmentArenaSlotsData data = AssignmentArenaSlotsData.get(server);
        // addSlot assigns and returns the slot id that removearena later takes. Radius and theme
        // are stored as typed, with the radius already at least 4 from the parser, together with
        // the level's identifier.
        int id = data.addSlot(center, radius, theme, level.m_46472_().m_135782_());

        // The message echoes the stored block coordinates and level identifier, so the caller can
        // see exactly where the slot was centred.
        source.m_288197_(
                () -> Component.m_237113_("Added arena slot #" + id + " at "
                                        + center.m_123341_() + ", " + center.m_123342_() + ", " + center.m_123343_()
                                        + " in " + level.m_46472_().m_135782_()
                                        + " with theme \"" + theme + "\" and radius " + radius + ".")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    // Lists all configured arena slots
    private static int listArenas(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        AssignmentArenaSlotsData data = AssignmentArenaSlotsData.get(server);

        List<AssignmentArenaSlotsData.SlotRecord> slots = data.getSlots();
        // An empty slot store is not an error: the message says built-in defaults are used and the
        // command returns 1.
        if (slots.isEmpty()) {
            source.m_288197_(
                    () -> Component.m_237113_("No arena slots are configured. Using hardcoded defaults.")
                            .m_130938_(s -> s.m_178520_(0xFFAA00).m_131136_(true)),
                    false
            );
            return 1;
        }

        source.m_288197_(
                () -> Component.m_237113_("Configured arena slots:")
                        .m_130938_(s -> s.m_178520_(0x00FFFF).m_131136_(true)),
                false
        );

        // Each line reads the record's id, theme, center and radius fields directly, in the order
        // getSlots returns them.
        for (AssignmentArenaSlotsData.SlotRecord rec : slots) {
            BlockPos c = rec.center;
            source.m_288197_(
                    () -> Component.m_237113_("  #" + rec.id
                                    + " theme=" + rec.theme
                                    + " center=(" + c.m_123341_() + ", " + c.m_123342_() + ", " + c.m_123343_() + ")"
                                    + " radius=" + rec.radius)
                            .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                    false
            );
        }

        return 1;
    }

    // Removes an arena slot by id
    private static int removeArena(CommandSourceStack source, int id) {
        MinecraftServer server = source.m_81377_();
        AssignmentArenaSlotsData data = AssignmentArenaSlotsData.get(server);

        // removeSlot's boolean separates a missing id, which returns 0, from a successful removal.
        boolean removed = data.removeSlot(id);
        if (!removed) {
            source.m_81352_(
                    Component.m_237113_("No arena slot with id " + id + " found.")
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        source.m_288197_(
                () -> Component.m_237113_("Removed arena slot #" + id + ".")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    private static Set<String> collectArenaTypes(Map<ResourceLocation, AssignmentDefinition> all) {
        // Collects the non-empty arena types used by any definition, for setarena suggestions.
        Set<String> result = new HashSet<>();
        for (AssignmentDefinition def : all.values()) {
            if (def == null) continue;
            String type = def.getArenaType();
            if (type != null && !type.isEmpty()) {
                result.add(type);
            }
        }
        // Always include special built-in types
        result.add("heaven");
        return result;
    }

    /**
     * Takes the raw context and reads its own arguments. The type word is lower-cased with
     * Locale.ROOT first, so 'Contract' and 'CONTRACT' both select CONTRACT.
     */
    private static int setAssignmentType(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        MinecraftServer server = source.m_81377_();

        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "id");
        String typeStr = StringArgumentType.getString(ctx, "type").toLowerCase(Locale.ROOT);

        AssignmentDefinition.Type type;
        // The type is resolved before the assignment lookup, so a bad type word is reported even
        // for an unknown id.
        switch (typeStr) {
            case "assignment" -> type = AssignmentDefinition.Type.ASSIGNMENT;
            case "contract" -> type = AssignmentDefinition.Type.CONTRACT;
            default -> {
                source.m_81352_(
                        Component.m_237113_("Unknown type: " + typeStr + " (use 'assignment' or 'contract').")
                                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                );
                return 0;
            }
        }

        // The not-found message here differs in wording from the other editors but the outcome is
        // the same: 0 and no write.
        AssignmentDefinition base = AssignmentDefinitions.get(server, id);
        if (base == null) {
            source.m_81352_(
                    Component.m_237113_("No assignment/contract found with id " + id + ".")
                            .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
            );
            return 0;
        }

        // Build a new definition with the same values but updated type
        AssignmentDefinition updated = new AssignmentDefinition(
                base.getId(),
                base.getGiverId(),
                base.getDisplayName(),
                base.getDescription(),
                base.getRequiredGradeTag(),
                base.getAllowedFactions(),
                base.getRequiredTechniqueTags(),
                base.getMinPlayers(),
                base.getMaxPlayers(),
                base.getArenaType(),
                base.getArenaRadius(),
                base.getMobs(),
                base.getQuestReward(),
                base.getRepeatReward(),
                base.getCooldownSeconds(),
                type
        );

        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        overrides.putDefinition(updated);

        source.m_288197_(
                () -> Component.m_237113_("Set type of " + id + " to " + typeStr.toUpperCase() + ".")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }

    /**
     * Looks in the overrides store first and falls back to AssignmentDefinitions only when no
     * override exists; both branches build the definition with trainerId as its giver and store it
     * as an override.
     */
    private static int setAssignmentGiver(CommandSourceStack source,
                                          ResourceLocation id,
                                          String trainerId) {
        MinecraftServer server = source.m_81377_();
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);

        // getDefinition reads the overrides store directly, so an existing override is the
        // starting point even if other sources also provide this id.
        AssignmentDefinition def = overrides.getDefinition(id);
        if (def == null) {
            // If not in overrides yet, we still allow editing by fetching from normal source
            AssignmentDefinition base = AssignmentDefinitions.get(server, id);
            // Only when the id is missing from both places does the command fail with 0.
            if (base == null) {
                source.m_81352_(
                        Component.m_237113_("No assignment found with id '" + id + "'.")
                                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                );
                return 0;
            }
            // Copy into a new override definition
            def = new AssignmentDefinition(
                    base.getId(),
                    trainerId,
                    base.getDisplayName(),
                    base.getDescription(),
                    base.getRequiredGradeTag(),
                    base.getAllowedFactions(),
                    base.getRequiredTechniqueTags(),
                    base.getMinPlayers(),
                    base.getMaxPlayers(),
                    base.getArenaType(),
                    base.getArenaRadius(),
                    base.getMobs(),
                    base.getQuestReward(),
                    base.getRepeatReward(),
                    base.getCooldownSeconds(),
                    base.getType()
            );
        } else {
            // Update existing override’s giverId
            def = new AssignmentDefinition(
                    def.getId(),
                    trainerId,
                    def.getDisplayName(),
                    def.getDescription(),
                    def.getRequiredGradeTag(),
                    def.getAllowedFactions(),
                    def.getRequiredTechniqueTags(),
                    def.getMinPlayers(),
                    def.getMaxPlayers(),
                    def.getArenaType(),
                    def.getArenaRadius(),
                    def.getMobs(),
                    def.getQuestReward(),
                    def.getRepeatReward(),
                    def.getCooldownSeconds(),
                    def.getType()
            );
        }

        // Both branches meet here, so the first setgiver on a definition that has no override yet
        // creates its override entry.
        overrides.putDefinition(def);

        source.m_288197_(
                () -> Component.m_237113_("Set giver of " + id + " to trainer_id '" + trainerId + "'.")
                        .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)),
                true
        );
        return 1;
    }


    /**
     * Prints a fixed sequence of lines for one definition, then its mission config through
     * sendMissionConfigLines.
     */
    private static void showAssignmentInfo(CommandSourceStack source, AssignmentDefinition def) {
        String idStr = def.getId().toString();
        String giverId = def.getGiverId();
        // Only null becomes '(none)'; an empty grade tag, which createAssignment stores for a new
        // assignment, prints as nothing after the label.
        String grade = (def.getRequiredGradeTag() == null) ? "(none)" : def.getRequiredGradeTag();
        // An empty faction set is shown as 'any'; otherwise the tags are joined with commas in the
        // set's own iteration order.
        String factions = def.getAllowedFactions().isEmpty()
                ? "any"
                : String.join(", ", def.getAllowedFactions());
        // An empty technique set prints '(none)', the same way removeTech leaves it after the last
        // tag is removed.
        String techs = def.getRequiredTechniqueTags().isEmpty()
                ? "(none)"
                : String.join(", ", def.getRequiredTechniqueTags());
        int minP = def.getMinPlayers();
        int maxP = def.getMaxPlayers();
        int cooldown = def.getCooldownSeconds();
        String arenaType = def.getArenaType();
        int arenaRadius = def.getArenaRadius();

        // Header
        source.m_288197_(
                () -> Component.m_237113_("=== Assignment: " + idStr + " ===")
                        .m_130938_(s -> s.m_178520_(0x00FFFF).m_131136_(true)),
                false
        );

        // Name
        source.m_288197_(
                () -> Component.m_237113_("Name: ").m_7220_(def.getDisplayName())
                        .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                false
        );

        // Basic meta
        source.m_288197_(
                () -> Component.m_237113_("Giver ID: " + giverId)
                        .m_130938_(s -> s.m_178520_(0xAAAAFF)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Grade requirement: " + grade)
                        .m_130938_(s -> s.m_178520_(0xFFDD55)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Allowed factions: " + factions)
                        .m_130938_(s -> s.m_178520_(0xFFDD55)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Required techniques: " + techs)
                        .m_130938_(s -> s.m_178520_(0xFFDD55)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Players: min=" + minP + ", max=" + maxP)
                        .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Cooldown: " + cooldown + "s")
                        .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                false
        );
        source.m_288197_(
                () -> Component.m_237113_("Arena: type=" + arenaType + ", radius=" + arenaRadius)
                        .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                false
        );

        // Mobs
        if (def.getMobs() == null || def.getMobs().isEmpty()) {
            source.m_288197_(
                    () -> Component.m_237113_("Mobs: (none)")
                            .m_130938_(s -> s.m_178520_(0xFFAA00)),
                    false
            );
        } else {
            source.m_288197_(
                    () -> Component.m_237113_("Mobs:")
                            .m_130938_(s -> s.m_178520_(0x00FF00)),
                    false
            );
            // index counts mobs in list order and idx freezes it for the lambda, so the numbers
            // printed match the indices removemob and the mob setters take.
            int index = 0;
            for (AssignmentDefinition.MobConfig mobCfg : def.getMobs()) {
                int idx = index;
                String typeStr = mobCfg.getEntityType().toString();
                int count = mobCfg.getCount();
                int radius = mobCfg.getSpawnRadius();

                source.m_288197_(
                        () -> Component.m_237113_("  [" + idx + "] " + typeStr + " x" + count +
                                        " (spawn_radius=" + radius + ")")
                                .m_130938_(s -> s.m_178520_(0xFFFFFF)),
                        false
                );

                if (mobCfg.getAttributes() != null && !mobCfg.getAttributes().isEmpty()) {
                    StringBuilder attrs = new StringBuilder();
                    // Attributes print as id=value pairs separated by commas, e.g. two entries
                    // give 'a=1.0, b=2.0'; the order follows the map's iteration.
                    mobCfg.getAttributes().forEach((attrId, value) -> {
                        if (attrs.length() > 0) attrs.append(", ");
                        attrs.append(attrId).append("=").append(value);
                    });
                    String attrsStr = attrs.toString();
                    source.m_288197_(
                            () -> Component.m_237113_("       attrs: " + attrsStr)
                                    .m_130938_(s -> s.m_178520_(0xAAAAAA)),
                            false
                    );
                }

                if (mobCfg.getEffects() != null && !mobCfg.getEffects().isEmpty()) {
                    StringBuilder effs = new StringBuilder();
                    mobCfg.getEffects().forEach((effectId, cfg) -> {
                        if (effs.length() > 0) effs.append(", ");
                        // Negative durations print as ∞, others as seconds; the level here comes
                        // from the effect config's getLevel rather than being computed from an
                        // amplifier as in the messages above.
                        String durStr = cfg.getDurationSeconds() < 0 ? "∞" :
                                cfg.getDurationSeconds() + "s";
                        effs.append(effectId)
                                .append(" Lv").append(cfg.getLevel())
                                .append(" (").append(durStr).append(")");
                    });
                    String effsStr = effs.toString();
                    source.m_288197_(
                            () -> Component.m_237113_("       effects: " + effsStr)
                                    .m_130938_(s -> s.m_178520_(0xAA55FF)),
                            false
                    );
                }

                index++;
            }
        }

        // The mission config is read with getConfig for the definition's id and printed after the
        // mobs, so info covers both stores in one listing.
        AssignmentMissionConfigData.MissionConfig config =
                AssignmentMissionConfigData.get(source.m_81377_()).getConfig(def.getId());
        sendMissionConfigLines(source, config);
    }
}
