/*
 * Builds the /contract command tree and carries out each subcommand against the server's contract
 * store. The Forge command-registration event passes the server dispatcher to register. register
 * wires every literal, its typed arguments and its suggestion callbacks to one private handler,
 * and several literals are aliases that reach the same handler. Most handlers fetch
 * ContractDataManager for the running server, reply with an error and result 0 when the contract
 * id is wrong, and otherwise store a rebuilt ContractDefinition and reply with result 1. The class
 * keeps no state of its own. Suggestions read live ids from AssignmentDefinitions,
 * ContractDataManager and ContractSpawnPoolManager each time they are asked for.
 */
package com.renteren.fenleno.assignments;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus for the fenleno mod id. This style of subscriber only
 * picks up static handler methods, which is why onRegisterCommands is static.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractCommands {

    /**
     * Entry point from the event bus; the dispatcher it receives is the one the server will parse
     * /contract against.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // All tree building lives in register, so the event handler stays a one-line hand-off and
        // register can be called with any CommandSourceStack dispatcher.
        register(event.getDispatcher());
    }

    /**
     * Builds the whole tree in one dispatcher.register call. Subcommands that work on an existing
     * contract all take contract_id as their first argument and suggest ids through
     * suggestExistingContractsSafe.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // One requires predicate on the root literal covers every subcommand below it, so no
        // branch repeats it. Alias literals (setpool, setspawnpool, settimer, setdetectionradius,
        // setcost, clearcost) copy their partner's whole argument chain and call the same handler,
        // so an edit to one chain must be copied to its twin. setpool names its string argument
        // pool_key where setgradepool uses gradepool_key, and each executes reads its own name.
        // Brigadier enforces the integer minimums before any handler runs: seconds may be 0 or
        // more, and radius, weight and count must be at least 1.
        dispatcher.register(
                Commands.m_82127_("contract")
                        .requires(src -> src.m_6761_(2))

                        // /contract create <contract_id> <assignment_id>
                        .then(Commands.m_82127_("create")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                                .suggests(ContractCommands::suggestAllAssignments)
                                                .executes(ctx -> createContract(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                                ))
                                        )
                                )
                        )

                        // /contract createfromassignment <assignment_id>  (contractId == assignmentId)
                        .then(Commands.m_82127_("createfromassignment")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestAllAssignments)
                                        .executes(ctx -> {
                                            // Reads the one argument and uses it for both ids, so
                                            // the new contract is keyed by its assignment's id.
                                            ResourceLocation assignmentId = ResourceLocationArgument.m_107011_(ctx, "assignment_id");
                                            // A second createfromassignment for the same
                                            // assignment therefore hits the duplicate-id check in
                                            // createContract and returns 0.
                                            return createContract(ctx.getSource(), assignmentId, assignmentId);
                                        })
                                )
                        )

                        // /contract delete <contract_id>
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .executes(ctx -> deleteContract(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "contract_id")
                                        ))
                                )
                        )

                        // /contract list [gradepool_key]
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> listContracts(ctx.getSource(), null))
                                .then(Commands.m_82129_("gradepool_key", StringArgumentType.string())
                                        .executes(ctx -> listContracts(ctx.getSource(), StringArgumentType.getString(ctx, "gradepool_key")))
                                )
                        )

                        // /contract setgradepool <contract_id> <gradepool_key>
                        .then(Commands.m_82127_("setgradepool")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("gradepool_key", StringArgumentType.string())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                                                        new String[]{
                                                                "grade_specialgrade",
                                                                "grade_grade1",
                                                                "grade_semi1",
                                                                "grade_grade2",
                                                                "grade_semi2",
                                                                "grade_grade3",
                                                                "grade_grade4",
                                                                "grade_grade5"
                                                        }, builder))
                                                .executes(ctx -> setPool(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        StringArgumentType.getString(ctx, "gradepool_key")
                                                ))
                                        )
                                )
                        )

                        // /contract setpool - alias for setgradepool
                        .then(Commands.m_82127_("setpool")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("pool_key", StringArgumentType.string())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                                                        new String[]{
                                                                "grade_specialgrade",
                                                                "grade_grade1",
                                                                "grade_semi1",
                                                                "grade_grade2",
                                                                "grade_semi2",
                                                                "grade_grade3",
                                                                "grade_grade4",
                                                                "grade_grade5"
                                                        }, builder))
                                                .executes(ctx -> setPool(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        StringArgumentType.getString(ctx, "pool_key")
                                                ))
                                        )
                                )
                        )

                        // /contract setoverworldpool <contract_id> <pool_name>
                        .then(Commands.m_82127_("setoverworldpool")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Suggestion callbacks run each time suggestions are
                                                    // requested, so the pool names come from the live
                                                    // server rather than a list captured at
                                                    // registration.
                                                    var server = ctx.getSource().m_81377_();
                                                    // The manager is looked up from the server on every
                                                    // call, the same way setSpawnPool later validates
                                                    // the chosen name.
                                                    var mgr = ContractSpawnPoolManager.get(server);
                                                    // The pool names go straight to
                                                    // SharedSuggestionProvider.m_82970_, without the
                                                    // null filtering that suggestAnyAsStrings adds for
                                                    // assignment and contract ids.
                                                    return SharedSuggestionProvider.m_82970_(
                                                            mgr.getAllPoolNames(), builder);
                                                })
                                                .executes(ctx -> setSpawnPool(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        StringArgumentType.getString(ctx, "pool_name")
                                                ))
                                        )
                                )
                        )

                        // /contract setspawnpool - alias for setoverworldpool
                        .then(Commands.m_82127_("setspawnpool")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Same lookup as the setoverworldpool branch; the
                                                    // two suggestion lambdas must be kept in step.
                                                    var server = ctx.getSource().m_81377_();
                                                    // A fresh manager lookup per call, as in the
                                                    // setoverworldpool branch.
                                                    var mgr = ContractSpawnPoolManager.get(server);
                                                    // Feeds the same list to the same helper, so both
                                                    // literals offer identical pool names.
                                                    return SharedSuggestionProvider.m_82970_(
                                                            mgr.getAllPoolNames(), builder);
                                                })
                                                .executes(ctx -> setSpawnPool(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        StringArgumentType.getString(ctx, "pool_name")
                                                ))
                                        )
                                )
                        )

                        // /contract settimelimit <contract_id> <seconds>
                        .then(Commands.m_82127_("settimelimit")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setTimer(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                ))
                                        )
                                )
                        )

                        // /contract settimer - alias for settimelimit
                        .then(Commands.m_82127_("settimer")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setTimer(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                ))
                                        )
                                )
                        )

                        // /contract setarrivalradius <contract_id> <radius>
                        .then(Commands.m_82127_("setarrivalradius")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setDetectionRadius(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "radius")
                                                ))
                                        )
                                )
                        )

                        // /contract setdetectionradius - alias
                        .then(Commands.m_82127_("setdetectionradius")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setDetectionRadius(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "radius")
                                                ))
                                        )
                                )
                        )

                        // /contract setmode <contract_id> <arena|overworld>
                        .then(Commands.m_82127_("setmode")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(
                                                        new String[]{"arena", "overworld"}, builder))
                                                .executes(ctx -> setMode(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        StringArgumentType.getString(ctx, "mode")
                                                ))
                                        )
                                )
                        )

                        // /contract setrespawn <contract_id> <seconds>
                        .then(Commands.m_82127_("setrespawn")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setRespawn(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                ))
                                        )
                                )
                        )

                        // /contract setweight <contract_id> <weight>
                        .then(Commands.m_82127_("setweight")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("weight", IntegerArgumentType.integer(1))
                                                .executes(ctx -> setWeight(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "weight")
                                                ))
                                        )
                                )
                        )

                        // /contract setacceptcost <contract_id> <item> <count>
                        .then(Commands.m_82127_("setacceptcost")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(
                                                        ForgeRegistries.ITEMS.getKeys(), builder))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setCost(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                                ResourceLocationArgument.m_107011_(ctx, "item"),
                                                                IntegerArgumentType.getInteger(ctx, "count")
                                                        ))
                                                )
                                        )
                                )
                        )

                        // /contract setcost - alias for setacceptcost
                        .then(Commands.m_82127_("setcost")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82926_(
                                                        ForgeRegistries.ITEMS.getKeys(), builder))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setCost(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                                ResourceLocationArgument.m_107011_(ctx, "item"),
                                                                IntegerArgumentType.getInteger(ctx, "count")
                                                        ))
                                                )
                                        )
                                )
                        )

                        // /contract clearacceptcost
                        .then(Commands.m_82127_("clearacceptcost")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .executes(ctx -> clearCost(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "contract_id")
                                        ))
                                )
                        )

                        // /contract clearcost - alias
                        .then(Commands.m_82127_("clearcost")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .executes(ctx -> clearCost(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "contract_id")
                                        ))
                                )
                        )

                        // /contract setfailcooldown <contract_id> <seconds>
                        .then(Commands.m_82127_("setfailcooldown")
                                .then(Commands.m_82129_("contract_id", ResourceLocationArgument.m_106984_())
                                        .suggests(ContractCommands::suggestExistingContractsSafe)
                                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(0))
                                                .executes(ctx -> setFailCooldown(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "contract_id"),
                                                        IntegerArgumentType.getInteger(ctx, "seconds")
                                                ))
                                        )
                                )
                        )
        );
    }

    // ================= SUGGESTION PROVIDERS =================

    private static CompletableFuture<Suggestions> suggestAllAssignments(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {

        // Takes the server from the command source on every call, so the suggestions reflect the
        // assignments known at that moment.
        MinecraftServer server = ctx.getSource().m_81377_();

        // Held as Collection<?> so this code does not depend on the element type that getAllIds
        // returns; suggestAnyAsStrings converts each element to text.
        Collection<?> ids = AssignmentDefinitions.getAllIds(server);

        // Null and empty results are handled inside the shared helper, not here.
        return suggestAnyAsStrings(ids, builder);
    }

    /**
     * Shared by every subcommand whose first argument is an existing contract. It only offers the
     * current ids and does not stop a player from typing another one, so each handler still checks
     * getContract itself.
     */
    private static CompletableFuture<Suggestions> suggestExistingContractsSafe(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder) {

        // Resolved per call, like the assignment provider.
        MinecraftServer server = ctx.getSource().m_81377_();

        // Per-call lookup of the same store that the command handlers read and write.
        ContractDataManager mgr = ContractDataManager.get(server);

        // These are the ids a handler's getContract lookup would find right now.
        Collection<?> ids = mgr.getAllContractIds();

        // Goes through the same conversion as the assignment ids.
        return suggestAnyAsStrings(ids, builder);
    }

    /**
     * Shared conversion. Null or empty input returns an empty suggestion set at once, null
     * elements are dropped and the rest are turned into text with toString. Example: values [A,
     * null, B] produce the strings A.toString() and B.toString(), and the null entry is skipped.
     */
    private static CompletableFuture<Suggestions> suggestAnyAsStrings(
            Collection<?> values,
            SuggestionsBuilder builder) {

        // The null test comes first in the short-circuit, so isEmpty is never called on a null
        // collection.
        if (values == null || values.isEmpty()) return Suggestions.empty();

        // values.size() is an upper bound on the list's size, because nulls are skipped.
        List<String> out = new ArrayList<>(values.size());
        // Keeps the order in which the collection yields its elements.
        for (Object o : values) {
            // Skips null elements so toString below is never called on null.
            if (o == null) continue;

            // The suggestion text is whatever the element's toString gives.
            out.add(o.toString());
        }

        // Passes the list and builder to the same SharedSuggestionProvider call that the pool-name
        // lambdas use.
        return SharedSuggestionProvider.m_82970_(out, builder);
    }

    // ================= COMMAND IMPLEMENTATIONS =================

    private static int createContract(CommandSourceStack source, ResourceLocation contractId, ResourceLocation assignmentId) {
        // Every handler fetches the server and its ContractDataManager again instead of caching
        // them, which matches the class holding no fields.
        MinecraftServer server = source.m_81377_();
        // Same store that suggestExistingContractsSafe reads, so a contract added here can be
        // suggested by the next command.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // The duplicate check runs before the assignment lookup, so an existing id with an unknown
        // assignment reports only the duplicate.
        if (dataManager.getContract(contractId) != null) {
            // Error replies go through m_81352_ and leave the store unchanged. The same style
            // chain is applied to every error message in this class.
            source.m_81352_(Component.m_237113_("Contract " + contractId + " already exists!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Result 0 marks the command as not done. Every early exit in the handlers returns 0.
            return 0;
        }

        // Only the assignment's existence is checked; nothing else about it is read or copied.
        if (AssignmentDefinitions.get(server, assignmentId) == null) {
            // Reached only when the contract id is free.
            source.m_81352_(Component.m_237113_("Assignment " + assignmentId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Nothing has been written yet, so failing here needs no rollback.
            return 0;
        }

        // Defaults in constructor order: empty gradepool key, respawn 1800 seconds, weight 1, no
        // accept-cost item with count 0, fail cooldown 0, empty spawn pool name, time limit 0
        // (reported by settimelimit as no limit), detection radius 50, arena flag false and an
        // empty trainer id. No command here ever changes the trainer id afterwards.
        ContractDefinition def = new ContractDefinition(
                contractId, assignmentId,
                "",
                1800, 1,
                null, 0,
                0,
                "",
                0,
                50,
                false,
                ""
        );

        // The contract is added only after both checks pass, so a failed create leaves the store
        // untouched.
        dataManager.addContract(def);

        // The success reply is passed as a supplier. Every changing handler passes true as the
        // second argument, while listContracts passes false.
        source.m_288197_(() -> Component.m_237113_("Created contract " + contractId + " → " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // 1 is the Brigadier success result for a single change.
        return 1;
    }

    /**
     * Refuses an unknown id with an error instead of calling removeContract for it.
     */
    private static int deleteContract(CommandSourceStack source, ResourceLocation contractId) {
        // Resolves the server and store per call, like every other handler.
        MinecraftServer server = source.m_81377_();
        // Shared contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // This check is also what makes the reply accurate: "Deleted" is sent only when the
        // contract was present.
        if (dataManager.getContract(contractId) == null) {
            // The same error text and style as the other handlers' missing-contract replies.
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Nothing is removed on this path.
            return 0;
        }

        // Runs after the existence check, so this call always targets an id that getContract had
        // just found.
        dataManager.removeContract(contractId);

        // The message echoes the id as typed.
        source.m_288197_(() -> Component.m_237113_("Deleted contract " + contractId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * A null poolKey comes only from the bare /contract list branch and means every contract. A
     * given key narrows the result to getContractsForPool and may be any string the parser
     * accepts, quoted or not.
     */
    private static int listContracts(CommandSourceStack source, String poolKey) {
        // Read-only command, but it fetches the store the same way.
        MinecraftServer server = source.m_81377_();
        // The contract set is read from the same store the other subcommands change.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // The same null test picks the source collection, the empty message and the header, so
        // they always agree.
        Collection<ContractDefinition> contracts = (poolKey == null)
                ? dataManager.getAllContracts()
                : dataManager.getContractsForPool(poolKey);

        // An empty result returns 0 as the error paths do, but its message goes out through the
        // normal reply call with false, not the error call.
        if (contracts.isEmpty()) {
            // Mentions the key only when one was given. Example: key grade_grade1 with no matches
            // prints "No contracts exist for gradepool 'grade_grade1'."
            String msg = (poolKey == null) ? "No contracts exist." : "No contracts exist for gradepool '" + poolKey + "'.";
            // msg is effectively final, which the supplier lambda needs to capture it.
            source.m_288197_(() -> Component.m_237113_(msg)
                    .m_130938_(s -> s.m_178520_(0xFFAA00)), false);
            // 0 here means nothing was listed, not that the command went wrong.
            return 0;
        }

        // Header text follows the same rule as the empty message above.
        String header = (poolKey == null) ? "All Contracts:" : "Contracts in gradepool '" + poolKey + "':";
        // One header line, then one line per contract.
        source.m_288197_(() -> Component.m_237113_(header)
                .m_130938_(s -> s.m_178520_(0x55FFFF).m_131136_(true)), false);

        // The lines follow the collection's iteration order. def is a new variable on each pass,
        // so each supplier captures its own contract.
        for (ContractDefinition def : contracts) {
            // An empty pool key prints as none, and respawn is shown in seconds with an s suffix.
            // Example: id fenleno:x, assignment fenleno:y, empty key and respawn 1800 print "  -
            // fenleno:x (assignment: fenleno:y, gradepool: none, respawn: 1800s)".
            source.m_288197_(() -> Component.m_237113_("  - " + def.getId()
                            + " (assignment: " + def.getAssignmentId()
                            + ", gradepool: " + (def.getPoolKey().isEmpty() ? "none" : def.getPoolKey())
                            + ", respawn: " + def.getRespawnSeconds() + "s)")
                    .m_130938_(s -> s.m_178520_(0xAAAAAA)), false);
        }

        // Returns 1 no matter how many contracts were printed; the result is not a count.
        return 1;
    }

    /**
     * Shared by setgradepool and setpool. The key is stored exactly as typed. The eight grade_
     * suggestions are only hints, and nothing checks the key against them.
     */
    private static int setPool(CommandSourceStack source, ResourceLocation contractId, String poolKey) {
        // Same per-call lookup as the other handlers.
        MinecraftServer server = source.m_81377_();
        // Store that holds the definition being replaced.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // old is needed both for the existence check and as the source of every field that is not
        // being changed.
        ContractDefinition old = dataManager.getContract(contractId);
        // An unknown id stops here, before any definition is built.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Rebuilds all thirteen constructor arguments from old and replaces only the third, the
        // gradepool key. Every setter below follows this copy pattern, so any change to the
        // ContractDefinition constructor must be mirrored in each copy and in createContract.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                poolKey,
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // The store receives a whole new definition with the same id; old itself is not modified
        // here.
        dataManager.updateContract(updated);

        // The quotes around the key make an empty or padded key visible in the reply.
        source.m_288197_(() -> Component.m_237113_("Set gradepool for " + contractId + " to '" + poolKey + "'")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * seconds is at least 0 because of the argument bound, and 0 is stored as given.
     */
    private static int setRespawn(CommandSourceStack source, ResourceLocation contractId, int seconds) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // The old definition supplies every field except the respawn time.
        ContractDefinition old = dataManager.getContract(contractId);
        // Missing contract leads to an error reply and result 0.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the fourth argument, respawn seconds, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                seconds,
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the rebuilt definition under the same id.
        dataManager.updateContract(updated);

        // Reports the raw seconds without converting them.
        source.m_288197_(() -> Component.m_237113_("Set respawn time for " + contractId + " to " + seconds + " seconds")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * weight is at least 1 because of the argument bound, so 0 or a negative weight never reaches
     * the store through this command.
     */
    private static int setWeight(CommandSourceStack source, ResourceLocation contractId, int weight) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the fifth argument, weight, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                weight,
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        // Echoes the new weight.
        source.m_288197_(() -> Component.m_237113_("Set weight for " + contractId + " to " + weight)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * Checks run in order: contract existence, then registry membership of the item. The count
     * needs no check because its argument has a minimum of 1.
     */
    private static int setCost(CommandSourceStack source, ResourceLocation contractId, ResourceLocation itemId, int count) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Needed for the existence check and the copied fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // A missing contract is reported before the item is looked at, so a command with both ids
        // wrong shows only this error.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Suggestions offer registry item keys, but the parser accepts any resource location, so
        // an unknown item id is caught here.
        if (!ForgeRegistries.ITEMS.containsKey(itemId)) {
            // Names the rejected id in the reply.
            source.m_81352_(Component.m_237113_("Unknown item: " + itemId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // The item and the count replace the sixth and seventh arguments together, so a cost
        // always has both set.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                itemId,
                count,
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        source.m_288197_(() -> Component.m_237113_("Set accept cost for " + contractId + " to " + count + "× " + itemId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * Shared by setoverworldpool and setspawnpool. It sets only the spawn pool name; the arena
     * flag stays as it was, so setmode is still needed to switch modes.
     */
    private static int setSpawnPool(CommandSourceStack source, ResourceLocation contractId, String poolName) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // The pool manager is fetched before the contract check, so it is looked up even when the
        // contract id turns out to be unknown.
        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // A missing contract is reported before the pool name is checked.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // pool is kept after the check because the success reply reads its spawn point count.
        ContractSpawnPool pool = poolManager.getPool(poolName);
        // A pool that exists but reports isEmpty is refused the same way as a missing one. The
        // check runs only now; later changes to the pool are not rechecked by this command.
        if (pool == null || pool.isEmpty()) {
            source.m_81352_(Component.m_237113_("Overworld pool '" + poolName + "' does not exist or is empty!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the ninth argument, the spawn pool name, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                poolName,
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        // A second component is appended after the success text and shows
        // pool.getSpawnPoints().size() from the pool just checked; the leading \n puts it on its
        // own line.
        source.m_288197_(() -> Component.m_237113_("Set overworld pool for " + contractId + " to '" + poolName + "'")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true))
                .m_7220_(Component.m_237113_("\nPool has " + pool.getSpawnPoints().size() + " spawn points").m_130938_(s -> s.m_178520_(0xAAAAAA))),
                true);
        // Success result.
        return 1;
    }

    /**
     * Shared by settimelimit and settimer. seconds may be 0, which the reply reports as no limit.
     */
    private static int setTimer(CommandSourceStack source, ResourceLocation contractId, int seconds) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the tenth argument, the time limit in seconds, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                seconds,
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // The stored value stays in seconds; only the reply is converted.
        dataManager.updateContract(updated);

        // Minutes use integer division, so the reply rounds down: 90 gives "1 minute(s)", 59 gives
        // "0 minute(s)", and 0 gives "no limit".
        String timeStr = seconds > 0 ? (seconds / 60) + " minute(s)" : "no limit";

        // timeStr is effectively final, so the supplier can capture it.
        source.m_288197_(() -> Component.m_237113_("Set time limit for " + contractId + " to " + timeStr)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * Shared by setarrivalradius and setdetectionradius. radius is at least 1 because of the
     * argument bound.
     */
    private static int setDetectionRadius(CommandSourceStack source, ResourceLocation contractId, int radius) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the eleventh argument, the detection radius, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                radius,
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        // The reply calls this value the arrival radius, in blocks, matching the setarrivalradius
        // literal.
        source.m_288197_(() -> Component.m_237113_("Set arrival radius for " + contractId + " to " + radius + " blocks")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * The mode word is parsed with word(), so any single word arrives here, not only the two
     * suggested values.
     */
    private static int setMode(CommandSourceStack source, ResourceLocation contractId, String mode) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields, including the spawn pool name that the overworld check
        // reads.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard, checked before the mode word is looked at.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Case-insensitive match on arena only. Any other word, overworld or a typo, gives false
        // and goes down the overworld path.
        boolean useArena = mode.equalsIgnoreCase("arena");

        // Validate that we have necessary configuration
        if (!useArena && (old.getSpawnPoolName() == null || old.getSpawnPoolName().isEmpty())) {
            // Overworld mode needs a non-empty spawn pool name, so setoverworldpool must run
            // before setmode; arena mode has no such check. Example: a contract fresh from
            // createContract has an empty pool name, so setmode to overworld fails here until a
            // pool is set.
            source.m_81352_(Component.m_237113_("Cannot set to OVERWORLD mode: No overworld pool configured!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true))
                    .m_7220_(Component.m_237113_("\nUse /contract setoverworldpool first").m_130938_(s -> s.m_178520_(0xFFAA00))));
            // Store untouched, and the reply names the command to run first.
            return 0;
        }

        // Copy of old with only the twelfth argument, the arena flag, replaced; the spawn pool
        // name is kept even when switching to arena.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                useArena,
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        // Echoes the typed word in upper case, so "Arena" and "arena" both print ARENA.
        source.m_288197_(() -> Component.m_237113_("Set mode for " + contractId + " to " + mode.toUpperCase())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * Shared by clearacceptcost and clearcost.
     */
    private static int clearCost(CommandSourceStack source, ResourceLocation contractId) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // A null item with count 0 matches the no-cost state that createContract starts with, so
        // the cleared contract compares with a new one on these two fields.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                null,
                0,
                old.getFailCooldownSeconds(),
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement even when the contract had no cost set, and still reports
        // success.
        dataManager.updateContract(updated);

        // The same reply is sent whether or not a cost was set before.
        source.m_288197_(() -> Component.m_237113_("Cleared accept cost for " + contractId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }

    /**
     * No alias points here. seconds is at least 0 because of the argument bound.
     */
    private static int setFailCooldown(CommandSourceStack source, ResourceLocation contractId, int seconds) {
        // Per-call lookup.
        MinecraftServer server = source.m_81377_();
        // Contract store.
        ContractDataManager dataManager = ContractDataManager.get(server);

        // Source of the unchanged fields.
        ContractDefinition old = dataManager.getContract(contractId);
        // Same missing-contract guard.
        if (old == null) {
            source.m_81352_(Component.m_237113_("Contract " + contractId + " does not exist!")
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            // Store untouched.
            return 0;
        }

        // Copy of old with only the eighth argument, the fail cooldown in seconds, replaced.
        ContractDefinition updated = new ContractDefinition(
                old.getId(),
                old.getAssignmentId(),
                old.getPoolKey(),
                old.getRespawnSeconds(),
                old.getWeight(),
                old.getAcceptCostItem(),
                old.getAcceptCostCount(),
                seconds,
                old.getSpawnPoolName(),
                old.getTimeLimitSeconds(),
                old.getDetectionRadius(),
                old.usesArenaSystem(),
                old.getTrainerId()
        );

        // Stores the replacement.
        dataManager.updateContract(updated);

        // Reports the raw seconds, unlike setTimer, which converts to minutes.
        source.m_288197_(() -> Component.m_237113_("Set fail cooldown for " + contractId + " to " + seconds + " seconds")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // Success result.
        return 1;
    }
}
