/*
 * Registers a command tree under the "assignment" literal when Forge raises its
 * command-registration event, and routes each subcommand to a private handler that edits
 * per-assignment overrides. Item-reward handlers either take the caller's held stack or build a
 * stack from a registry id and count, then write it into the AssignmentRewardOverridesData
 * returned for the level that getStorageLevel picks. Advancement handlers write advancement ids
 * into AssignmentAdvancementOverridesData the same way, and clearprogress edits the server-wide
 * AssignmentProgressData for the calling player. Every handler reports back to the source and
 * returns 1 on success or 0 on failure. Assignment-id suggestions merge ids from
 * AssignmentDefinitions and AssignmentOverridesData on each request.
 */
package com.renteren.fenleno.assignments;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentRewardCommands {

    /**
     * Forge calls this when it raises RegisterCommandsEvent, which carries the dispatcher being
     * built. The tree itself is added through register, which is public, so it can be attached to
     * any dispatcher.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds one root literal with fourteen child literals. The requires predicate sits on the
     * root, so Brigadier applies it before any child and a source that fails it is refused every
     * subcommand. Each child nests its arguments and puts executes only on the deepest node, so a
     * command with a trailing argument missing fails at parse time and never reaches a handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("assignment")
                        .requires(src -> src.m_6761_(2))
                        // setquestreward_fromhand
                        .then(Commands.m_82127_("setquestreward_fromhand")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // The suggestion set is rebuilt on every request from
                                            // both definitions and overrides, so ids that exist
                                            // only in the override data are offered without
                                            // re-registering the command. The same block repeats
                                            // for every subcommand that takes assignment_id.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            // The argument itself is a plain ResourceLocation, so
                                            // a suggestion is only a hint: an id found in neither
                                            // source still parses and reaches the handler.
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .executes(ctx -> setQuestRewardFromHand(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                        ))
                                )
                        )
                        // setrepeatreward_fromhand
                        .then(Commands.m_82127_("setrepeatreward_fromhand")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // Same suggestion source as the quest variant, so both
                                            // from-hand setters offer the same ids.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .executes(ctx -> setRepeatRewardFromHand(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                        ))
                                )
                        )
                        // addrndreward_fromhand <id> <chance>
                        .then(Commands.m_82127_("addrndreward_fromhand")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // Suggestions attach to assignment_id. The chance node
                                            // below is bounded by DoubleArgumentType to 0.0..1.0
                                            // inclusive, so a value such as 1.5 is rejected by
                                            // Brigadier before addRandomRewardFromHand runs.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .then(Commands.m_82129_("chance", DoubleArgumentType.doubleArg(0.0, 1.0))
                                                .executes(ctx -> addRandomRewardFromHand(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                        DoubleArgumentType.getDouble(ctx, "chance")
                                                ))
                                        )
                                )
                        )
                        // removerndreward <id> <idx>
                        .then(Commands.m_82127_("removerndreward")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // The index node below uses
                                            // IntegerArgumentType.integer(0), so a negative index
                                            // fails to parse. An index past the end of the list
                                            // still parses and is left for removeRandomReward to
                                            // reject.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                .executes(ctx -> removeRandomReward(
                                                        ctx.getSource(),
                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                        IntegerArgumentType.getInteger(ctx, "index")
                                                ))
                                        )
                                )
                        )
                        // clearprogress <id>
                        .then(Commands.m_82127_("clearprogress")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // clearprogress takes only an assignment id and no
                                            // player argument; its target is the player running
                                            // the command, resolved inside clearProgress.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .executes(ctx -> clearProgress(
                                                ctx.getSource(),
                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                                        ))
                                )
                        )
                        // setquestreward <id> <itemId> <count>
                        .then(Commands.m_82127_("setquestreward")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // Here item_id is also a plain ResourceLocation,
                                            // suggested from ForgeRegistries.ITEMS keys, so an
                                            // unknown id is caught in the handler. count uses
                                            // integer(1) and is therefore at least 1.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .then(Commands.m_82129_("item_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                                                        ForgeRegistries.ITEMS.getKeys(), b))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setQuestRewardItem(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                ResourceLocationArgument.m_107011_(ctx, "item_id"),
                                                                IntegerArgumentType.getInteger(ctx, "count")
                                                        ))
                                                )
                                        )
                                )
                        )
                        // setrepeatreward <id> <itemId> <count>
                        .then(Commands.m_82127_("setrepeatreward")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // setrepeatreward mirrors setquestreward node for
                                            // node; only the handler differs, writing through
                                            // setRepeatReward instead of setQuestReward.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .then(Commands.m_82129_("item_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                                                        ForgeRegistries.ITEMS.getKeys(), b))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> setRepeatRewardItem(
                                                                ctx.getSource(),
                                                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                ResourceLocationArgument.m_107011_(ctx, "item_id"),
                                                                IntegerArgumentType.getInteger(ctx, "count")
                                                        ))
                                                )
                                        )
                                )
                        )
                        // addrndreward <id> <itemId> <count> <chance>
                        .then(Commands.m_82127_("addrndreward")
                                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> {
                                            // addrndreward nests four arguments: assignment id,
                                            // item id, a count of at least 1, and a chance in
                                            // 0.0..1.0. executes sits on chance, so all four must
                                            // be typed.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            return net.minecraft.commands.SharedSuggestionProvider.m_82926_(collectAllAssignmentIds(server), b);
                                        })
                                        .then(Commands.m_82129_("item_id", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                                                        ForgeRegistries.ITEMS.getKeys(), b))
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                        .then(Commands.m_82129_("chance", DoubleArgumentType.doubleArg(0.0, 1.0))
                                                                .executes(ctx -> addRandomRewardItem(
                                                                        ctx.getSource(),
                                                                        ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                                                        ResourceLocationArgument.m_107011_(ctx, "item_id"),
                                                                        IntegerArgumentType.getInteger(ctx, "count"),
                                                                        DoubleArgumentType.getDouble(ctx, "chance")
                                                                ))
                                                        )
                                                )
                                        )
                                )
                        )

            // setquestadvancement <id> <advId>
            .then(Commands.m_82127_("setquestadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .then(Commands.m_82129_("advancement_id", ResourceLocationArgument.m_106984_())
                        .suggests(AssignmentRewardCommands::suggestAllAdvancements)
                        .executes(ctx -> setQuestAdvancement(
                            ctx.getSource(),
                            ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                            ResourceLocationArgument.m_107011_(ctx, "advancement_id")
                        ))
                    )
                )
            )

            // clearquestadvancement <id>
            .then(Commands.m_82127_("clearquestadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .executes(ctx -> clearQuestAdvancement(
                        ctx.getSource(),
                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                    ))
                )
            )

            // setrepeatadvancement <id> <advId>
            .then(Commands.m_82127_("setrepeatadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .then(Commands.m_82129_("advancement_id", ResourceLocationArgument.m_106984_())
                        .suggests(AssignmentRewardCommands::suggestAllAdvancements)
                        .executes(ctx -> setRepeatAdvancement(
                            ctx.getSource(),
                            ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                            ResourceLocationArgument.m_107011_(ctx, "advancement_id")
                        ))
                    )
                )
            )

            // clearrepeatadvancement <id>
            .then(Commands.m_82127_("clearrepeatadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .executes(ctx -> clearRepeatAdvancement(
                        ctx.getSource(),
                        ResourceLocationArgument.m_107011_(ctx, "assignment_id")
                    ))
                )
            )

            // addrndadvancement <id> <advId> <chance>
            .then(Commands.m_82127_("addrndadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .then(Commands.m_82129_("advancement_id", ResourceLocationArgument.m_106984_())
                        .suggests(AssignmentRewardCommands::suggestAllAdvancements)
                        .then(Commands.m_82129_("chance", DoubleArgumentType.doubleArg(0.0, 1.0))
                            .executes(ctx -> addRandomAdvancement(
                                ctx.getSource(),
                                ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                                ResourceLocationArgument.m_107011_(ctx, "advancement_id"),
                                DoubleArgumentType.getDouble(ctx, "chance")
                            ))
                        )
                    )
                )
            )

            // removerndadvancement <id> <idx>
            .then(Commands.m_82127_("removerndadvancement")
                .then(Commands.m_82129_("assignment_id", ResourceLocationArgument.m_106984_())
                    .suggests((ctx, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82926_(
                        collectAllAssignmentIds(ctx.getSource().m_81377_()), b))
                    .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                        .executes(ctx -> removeRandomAdvancement(
                            ctx.getSource(),
                            ResourceLocationArgument.m_107011_(ctx, "assignment_id"),
                            IntegerArgumentType.getInteger(ctx, "index")
                        ))
                    )
                )
            )

        );
    }

    /**
     * Stores the caller's held stack as the quest reward override for the given id. The three
     * from-hand handlers follow the same order: resolve the player, check the stack, then write to
     * the override data.
     */
    private static int setQuestRewardFromHand(CommandSourceStack source, ResourceLocation assignmentId) {
        ServerPlayer player;
        try {
            // Any exception from resolving the player, of whatever type, becomes the "must be run
            // as a player" error. A source without a player therefore ends with a 0 result and
            // that message instead of the exception propagating.
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run as a player.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // This is the stack the messages call the main-hand item. It is passed straight to
        // setQuestReward, and whether the data object keeps this instance or a copy is decided
        // there.
        ItemStack stack = player.m_21205_();
        // An empty stack is refused before any data is loaded, so an empty hand never reaches
        // setQuestReward.
        if (stack.m_41619_()) {
            source.m_81352_(Component.m_237113_("Hold the quest reward item in your main hand.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // The data is loaded only after both checks pass, so a failed command leaves storage
        // untouched.
        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        data.setQuestReward(assignmentId, stack);

        // The message is passed as a supplier, so the text and the stack's display name are built
        // only when the supplier is invoked. Because the lambda captures stack, it reads that
        // stack's state at that moment.
        source.m_288197_(() -> Component.m_237113_("Set quest reward for " + assignmentId + " to ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        // A return of 1 is the success count Brigadier hands back; every failure path in these
        // handlers returns 0.
        return 1;
    }

    /**
     * Matches setQuestRewardFromHand except for the error text and the call to setRepeatReward, so
     * a change to one handler usually needs the same change here.
     */
    private static int setRepeatRewardFromHand(CommandSourceStack source, ResourceLocation assignmentId) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run as a player.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) {
            source.m_81352_(Component.m_237113_("Hold the repeat reward item in your main hand.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        data.setRepeatReward(assignmentId, stack);

        source.m_288197_(() -> Component.m_237113_("Set repeat reward for " + assignmentId + " to ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Unlike the two set handlers, this calls addRandomReward with a chance. The chance arrives
     * already limited to 0.0..1.0; for example, 0.25 is passed on unchanged and echoed in the
     * message.
     */
    private static int addRandomRewardFromHand(CommandSourceStack source, ResourceLocation assignmentId, double chance) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run as a player.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) {
            // The three from-hand handlers differ in this message only by naming which reward to
            // hold.
            source.m_81352_(Component.m_237113_("Hold the random reward item in your main hand.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        data.addRandomReward(assignmentId, stack, chance);

        source.m_288197_(() -> Component.m_237113_("Added random reward for " + assignmentId + " with chance " + chance + ": ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Needs no player: only the storage level and the two arguments are used, so any source that
     * passes the root predicate can run it.
     */
    private static int removeRandomReward(CommandSourceStack source, ResourceLocation assignmentId, int index) {
        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        // The boolean from the data object is the only check, and the handler never inspects the
        // list itself. Whatever makes removeRandomReward return false produces the same "No random
        // reward at index" error and a 0 result.
        boolean ok = data.removeRandomReward(assignmentId, index);
        if (!ok) {
            source.m_81352_(Component.m_237113_("No random reward at index " + index + " for " + assignmentId)
                    .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Removed random reward #" + index + " from " + assignmentId)
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Resets progress for the calling player only. The player lookup must succeed even though the
     * data is server-wide, because the key passed on comes from player.m_20148_().
     */
    private static int clearProgress(CommandSourceStack source, ResourceLocation assignmentId) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run as a player.").m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        // Progress data is fetched from the server rather than from getStorageLevel, so it does
        // not follow the level that the override handlers use.
        AssignmentProgressData progress = AssignmentProgressData.get(server);
        // The call is scoped by the player's key and the assignment id; how much it clears is
        // decided inside resetAllProgress.
        progress.resetAllProgress(player.m_20148_(), assignmentId);

        source.m_288197_(() -> Component.m_237113_("Cleared progress for " + assignmentId + " (quest flag + cooldown).")
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Builds the reward from an item id and count instead of a held stack, so it works from any
     * source, including one without a player.
     */
    private static int setQuestRewardItem(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // A null registry result or an id missing from the registry is reported as an unknown
        // item here. Any other value returned by the lookup is stored.
        if (item == null || !ForgeRegistries.ITEMS.containsKey(itemId)) {
            source.m_81352_(Component.m_237113_("Unknown item: " + itemId).m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        // count is at least 1 because of the argument node. For example, an item id with count 16
        // yields a fresh stack of 16 of that item with no extra data attached.
        ItemStack stack = new ItemStack(item, count);

        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        // Calls the same setter as setQuestRewardFromHand, so the registry-based and from-hand
        // commands write to the same entry for an id.
        data.setQuestReward(assignmentId, stack);

        source.m_288197_(() -> Component.m_237113_("Set quest reward for " + assignmentId + " to ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Mirrors setQuestRewardItem, including the two-part unknown-item check, but writes through
     * setRepeatReward.
     */
    private static int setRepeatRewardItem(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || !ForgeRegistries.ITEMS.containsKey(itemId)) {
            source.m_81352_(Component.m_237113_("Unknown item: " + itemId).m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);

        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        data.setRepeatReward(assignmentId, stack);

        source.m_288197_(() -> Component.m_237113_("Set repeat reward for " + assignmentId + " to ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Combines the registry check of setQuestRewardItem with the addRandomReward call of
     * addRandomRewardFromHand; both count and chance are passed on without change.
     */
    private static int addRandomRewardItem(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation itemId, int count, double chance) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        if (item == null || !ForgeRegistries.ITEMS.containsKey(itemId)) {
            source.m_81352_(Component.m_237113_("Unknown item: " + itemId).m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }
        ItemStack stack = new ItemStack(item, count);

        ServerLevel level = getStorageLevel(source);
        AssignmentRewardOverridesData data = AssignmentRewardOverridesData.get(level);
        data.addRandomReward(assignmentId, stack, chance);

        source.m_288197_(() -> Component.m_237113_("Added random reward for " + assignmentId + " with chance " + chance + ": ")
                .m_7220_(stack.m_41786_())
                .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
        return 1;
    }

    /**
     * Stores the advancement id as given. The argument is suggested from loaded advancements, but
     * it is not looked up here, so an id with no matching advancement is stored as well and the
     * command still returns 1.
     */
    private static int setQuestAdvancement(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation advancementId) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    data.setQuestAdvancement(assignmentId, advancementId);

    source.m_288197_(() -> Component.m_237113_("Set quest advancement for " + assignmentId + " to " + advancementId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Always reports success and returns 1, whether or not a quest advancement was set for the id,
 * because clearQuestAdvancement returns nothing to check.
 */
private static int clearQuestAdvancement(CommandSourceStack source, ResourceLocation assignmentId) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    data.clearQuestAdvancement(assignmentId);

    source.m_288197_(() -> Component.m_237113_("Cleared quest advancement for " + assignmentId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Mirrors setQuestAdvancement for the repeat entry, likewise without looking up the advancement
 * id.
 */
private static int setRepeatAdvancement(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation advancementId) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    data.setRepeatAdvancement(assignmentId, advancementId);

    source.m_288197_(() -> Component.m_237113_("Set repeat advancement for " + assignmentId + " to " + advancementId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Like clearQuestAdvancement, it returns 1 unconditionally.
 */
private static int clearRepeatAdvancement(CommandSourceStack source, ResourceLocation assignmentId) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    data.clearRepeatAdvancement(assignmentId);

    source.m_288197_(() -> Component.m_237113_("Cleared repeat advancement for " + assignmentId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Adds an advancement with a chance already bounded to 0.0..1.0 by the argument node. As in the
 * set handlers, the advancement id is not checked against loaded advancements.
 */
private static int addRandomAdvancement(CommandSourceStack source, ResourceLocation assignmentId, ResourceLocation advancementId, double chance) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    data.addRandomAdvancement(assignmentId, advancementId, chance);

    source.m_288197_(() -> Component.m_237113_("Added random advancement for " + assignmentId + " with chance " + chance + ": " + advancementId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Success depends only on the boolean from removeRandomAdvancement, as removeRandomReward does for
 * items. The index is at least 0 because of the argument node.
 */
private static int removeRandomAdvancement(CommandSourceStack source, ResourceLocation assignmentId, int index) {
    ServerLevel level = getStorageLevel(source);
    AssignmentAdvancementOverridesData data = AssignmentAdvancementOverridesData.get(level);
    boolean ok = data.removeRandomAdvancement(assignmentId, index);
    if (!ok) {
        source.m_81352_(Component.m_237113_("No random advancement at index " + index + " for " + assignmentId)
                .m_130938_(s -> s.m_178520_(0xFF5555).m_131136_(true)));
        return 0;
    }
    source.m_288197_(() -> Component.m_237113_("Removed random advancement #" + index + " from " + assignmentId)
            .m_130938_(s -> s.m_178520_(0x55FF55).m_131136_(true)), true);
    return 1;
}

/**
 * Offers every loaded advancement id whose text passes SharedSuggestionProvider's match test
 * against what has been typed so far. The three subcommands that take advancement_id share it
 * through a method reference.
 */
private static CompletableFuture<Suggestions> suggestAllAdvancements(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
    MinecraftServer server = ctx.getSource().m_81377_();
    // With no server there is nothing to list, so an empty suggestion result is returned instead
    // of failing the request.
    if (server == null) return builder.buildFuture();

    // The typed remainder is lower-cased once, outside the loop, and compared against each full id
    // string.
    String remaining = builder.getRemainingLowerCase();
    // Every advancement the server knows is checked on every suggestion request, so the cost grows
    // with the number of loaded advancements.
    for (Advancement adv : server.m_129889_().m_136028_()) {
        ResourceLocation id = adv.m_138327_();
        String s = id.toString();
        // Suggestions are full namespaced id strings, the same form the ResourceLocation argument
        // parses.
        if (SharedSuggestionProvider.m_82949_(remaining, s)) builder.suggest(s);
    }
    return builder.buildFuture();
}

    // Override data is stored on the overworld when it is available.
    private static ServerLevel getStorageLevel(CommandSourceStack source) {
        // A null server, or a null result from the server lookup on the next line, both fall back
        // to the source's own level.
        MinecraftServer server = source.m_81377_();
        // The lookup is made twice, once to test and once to return. It takes no input from the
        // source, so commands run from different levels read and write one shared set of overrides
        // whenever it returns non-null.
        if (server != null && server.m_129783_() != null) return server.m_129783_();
        return source.m_81372_();
    }

    /**
     * Returns the union of ids from the base definitions and from AssignmentOverridesData. The
     * HashSet drops an id present in both, so each id appears once, in no fixed order.
     */
    private static Set<ResourceLocation> collectAllAssignmentIds(MinecraftServer server) {
        // A null server yields an immutable empty set, so the suggestion lists simply offer
        // nothing.
        if (server == null) return Set.of();
        Map<ResourceLocation, AssignmentDefinition> base = AssignmentDefinitions.getAll(server);
        // Copying the keys into a new HashSet keeps the addAll below from writing into the map
        // that getAll returned.
        Set<ResourceLocation> ids = new HashSet<>(base.keySet());
        AssignmentOverridesData overrides = AssignmentOverridesData.get(server);
        ids.addAll(overrides.getAllIds());
        return ids;
    }
}
