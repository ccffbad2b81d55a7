/*
 * Registers the /bounty command tree on a Brigadier dispatcher and routes each subcommand to
 * BountyManager, DistrictManager, BountyConfigSavedData or BountyNet. Free-text id arguments are
 * handled in two steps. First, a suggestion provider offers the current ids for tab completion.
 * Then resolveIdOrPrefix or resolveEntityIdOrPrefix turns what was typed into a UUID or registry
 * key, or throws a CommandSyntaxException that Brigadier reports to the user. Posting commands
 * take the reward from the executing player's held item and refuse to run while that hand is
 * empty. Each command fetches its manager freshly through a static get call, so the class keeps no
 * state beyond its provider lambdas.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.net.BountyNet;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only holder for the bounty command definitions; none of these commands exist until
 * register is called on a dispatcher.
 */
public final class BountyCommands {

    /* ----------------- SUGGESTION PROVIDERS (tab complete) ----------------- */

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_OPEN_BOUNTY_IDS =
            (ctx, builder) -> {
                ServerLevel lvl = ctx.getSource().m_81372_();
                BountyManager mgr = BountyManager.get(lvl);
                long now = lvl.m_7654_().m_129921_();

                // Only ids that openBounties returns for this moment are offered, which is the
                // same filter accept and abandon use to build their prefix candidates.
                List<String> ids = mgr.openBounties(now)
                        .stream()
                        .map(b -> b.id.toString())
                        .toList();

                // Full UUID strings are suggested; they contain only hex digits and hyphens, which
                // Brigadier's string argument accepts without quotes.
                return SharedSuggestionProvider.m_82970_(ids, builder);
            };

    /**
     * Accepts either a full UUID string or a unique prefix (e.g. first 8 chars).
     * Prefixes are matched against 'candidates', the currently selectable ids.
     */
    private static UUID resolveIdOrPrefix(String raw, Collection<UUID> candidates) throws CommandSyntaxException {
        // Lowercasing matters only for prefixes, because candidates are compared through their
        // lowercase toString, so 'AB12' still matches 'ab12...'. A blank raw becomes '' and is a
        // prefix of every candidate: it resolves when exactly one candidate exists and is
        // ambiguous when there are more.
        String s = raw.trim().toLowerCase(Locale.ROOT);

        // Try full UUID first
        try {
            // A parseable full UUID is returned without checking candidates, so accept or abandon
            // can receive an id outside the open list and leave the manager to decide.
            return UUID.fromString(s);
        } catch (Exception ignored) {}

        // Try prefix match
        List<UUID> matches = candidates.stream()
                .filter(u -> u.toString().toLowerCase(Locale.ROOT).startsWith(s))
                .collect(Collectors.toList());

        // No candidate starts with the text; this is also the outcome whenever the candidate list
        // is empty.
        if (matches.isEmpty()) {
            throw new SimpleCommandExceptionType(
                    Component.m_237113_("No id matching '" + raw + "'.")
            ).create();
        }
        // Several matches never pick one; e.g. candidates 3fa1... and 3fb2... with input '3f' give
        // 'Ambiguous id prefix (2)', while '3fa' resolves to the first.
        if (matches.size() > 1) {
            throw new SimpleCommandExceptionType(
                    Component.m_237113_("Ambiguous id prefix (" + matches.size() + "). Type more.")
            ).create();
        }
        return matches.get(0);
    }

    /**
     * Accepts either a full entity id ("minecraft:zombie") or a short/loose query ("zombie").
     * Loose query matches the path or full id prefix, is case-insensitive, and allows a single match.
     */
    private static ResourceLocation resolveEntityIdOrPrefix(String raw) throws CommandSyntaxException {
        // Null and whitespace-only input both end in the empty-id error before any registry
        // lookup.
        String input = (raw == null) ? "" : raw.trim();
        if (input.isEmpty()) {
            throw new SimpleCommandExceptionType(Component.m_237113_("Entity id cannot be empty.")).create();
        }
        // Dots become colons so an unquoted argument such as minecraft.zombie can name a
        // namespaced id; a literal colon needs a quoted string argument, as the quoted entity
        // suggestions provide.
        String q = input.replace('.', ':').toLowerCase(Locale.ROOT);

        // exact/fullish match: contains ":" → exact ResourceLocation
        final boolean hasNamespace = q.contains(":");
        // Any colon switches to exact mode: the id must parse and be registered, with no prefix
        // fallback, so 'minecraft:zomb' fails rather than matching.
        if (hasNamespace) {
            // A null result from m_135820_ leads to the same error as a parsed but unregistered
            // id.
            ResourceLocation rl = ResourceLocation.m_135820_(q);
            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return rl;
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Unknown entity: " + raw + " (that namespace/id doesn't exist)")).create();
        }

        // loose: path equals/startsWith
        List<ResourceLocation> matches = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(k -> {
                    String path = k.m_135815_().toLowerCase(Locale.ROOT);
                    String full = k.toString().toLowerCase(Locale.ROOT);
                    // path.equals is covered by path.startsWith, so an exact path gets no
                    // priority: with minecraft:zombie and minecraft:zombie_villager registered,
                    // 'zombie' is reported as ambiguous. full.startsWith only adds matches on the
                    // namespace, e.g. 'mine' matches every minecraft id.
                    return path.equals(q) || path.startsWith(q) || full.startsWith(q);
                })
                .sorted((a, b) -> {
                    boolean am = a.m_135827_().equals("minecraft");
                    boolean bm = b.m_135827_().equals("minecraft");
                    // Returning 1 when only a is from minecraft sorts it after b, so ids from
                    // other namespaces come first, then each group by full id string; this order
                    // decides which ids appear in the ambiguity message.
                    if (am != bm) return am ? 1 : -1; // prefer non-minecraft
                    return a.toString().compareTo(b.toString());
                })
                .limit(25).toList();

        // matches holds at most 25 ids after the limit, so the checks below only tell none, one
        // and many apart, never the true total.
        if (matches.isEmpty()) {
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Unknown entity: " + raw + " (use full id like 'modid:entity' and tab-complete)")).create();
        }
        if (matches.size() > 1) {
            // Only the first eight sorted matches are listed, with ' ...' appended when the capped
            // list holds more than eight; e.g. 12 matches show eight names and the ellipsis.
            String shown = matches.stream().limit(8).map(ResourceLocation::toString).collect(Collectors.joining(", "));
            throw new SimpleCommandExceptionType(Component.m_237113_(
                    "Ambiguous entity '" + raw + "'. Matches: " + shown + (matches.size() > 8 ? " ..." : ""))).create();
        }
        // A single loose match is returned even if it is only a prefix, so 'zombie_v' resolves to
        // the one id starting with it.
        return matches.get(0);
    }

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_NPC_CONTRACT_IDS =
            (ctx, builder) -> {
                ServerLevel lvl = ctx.getSource().m_81372_();
                BountyManager mgr = BountyManager.get(lvl);
                // Every contract listNpcContracts returns is offered, with no time filter, unlike
                // the open-bounty provider; the npc subcommands resolve prefixes against
                // npcContractIds.
                List<String> ids = mgr.listNpcContracts().stream()
                        .map(c -> c.id.toString())
                        .toList();
                return SharedSuggestionProvider.m_82970_(ids, builder);
            };

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_DISTRICT_IDS =
            (ctx, builder) -> {
                ServerLevel lvl = ctx.getSource().m_81372_();
                com.renteren.fenleno.core.DistrictManager dm =
                        com.renteren.fenleno.core.DistrictManager.get(lvl);
                // District ids are suggested as stored; postnpc hands the typed district string to
                // postNpcContract without checking it against this list.
                List<String> ids = dm.all().stream()
                        .map(d -> d.id)
                        .toList();
                return SharedSuggestionProvider.m_82970_(ids, builder);
            };

    private static final SuggestionProvider<CommandSourceStack> SUGGEST_ENTITY_IDS =
            (ctx, builder) -> {
                // The remaining input is lowercased and trimmed, and any registered id containing
                // it anywhere, not only at the start, is kept; an empty remainder keeps all ids.
                String rem = builder.getRemaining().toLowerCase(Locale.ROOT).trim();
                // Results are sorted by full id, capped at 200, then wrapped in double quotes so
                // each suggestion is a valid quoted string argument despite its colon.
                return SharedSuggestionProvider.m_82981_(
                        ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                                .map(ResourceLocation::toString)
                                .filter(s -> rem.isEmpty() || s.toLowerCase(Locale.ROOT).contains(rem))
                                .sorted()
                                .limit(200)
                                .map(s -> "\"" + s + "\""),
                        builder
                );
            };

    /* --------------------------------- REGISTER --------------------------------- */

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Every subcommand hangs off the single literal 'bounty'; all branches except acceptnpc
        // and cancelnpc carry requires(s -> s.m_6761_(2)), so those two have no such gate.
        d.register(
                Commands.m_82127_("bounty")

                        /* post a standard bounty */
                        .then(Commands.m_82127_("post")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("hours", LongArgumentType.longArg(1))
                                                .executes(ctx -> {
                                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                                    Collection<GameProfile> profiles =
                                                            GameProfileArgument.m_94590_(ctx, "target");
                                                    // Only the first resolved profile is used; if the
                                                    // target argument resolves to several profiles, the
                                                    // rest are ignored.
                                                    var profile = profiles.iterator().next();

                                                    // longArg(1) rejects values below 1 while parsing,
                                                    // so hours is at least 1 here.
                                                    long hours = LongArgumentType.getLong(ctx, "hours");

                                                    // The reward comes from the executing player, so
                                                    // this branch depends on m_81375_ even though the
                                                    // level comes from the source.
                                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                                    ItemStack inHand = sp.m_21205_();
                                                    // An empty held stack ends the command with result 0
                                                    // before the manager is touched, so nothing is
                                                    // posted.
                                                    if (inHand.m_41619_()) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Hold the reward item in your hand."));
                                                        return 0;
                                                    }

                                                    BountyManager mgr = BountyManager.get(lvl);
                                                    // The held stack itself is handed to post along with
                                                    // the target's profile id and the value of the
                                                    // level's m_7654_().m_129921_() chain; what happens
                                                    // to the stack is up to BountyManager.
                                                    BountyManager.Bounty b = mgr.post(
                                                            lvl,
                                                            profile.getId(),
                                                            hours,
                                                            inHand,
                                                            lvl.m_7654_().m_129921_()
                                                    );

                                                    // clickable accept line in chat
                                                    Component msg = Component.m_237113_("Posted bounty " + b.id + " ")
                                                            .m_7220_(Component.m_237113_("[Accept]").m_130938_(style ->
                                                                    style.m_131140_(ChatFormatting.GREEN)
                                                                            .m_131162_(true)
                                                                            .m_131142_(new ClickEvent(
                                                                                    ClickEvent.Action.RUN_COMMAND,
                                                                                    "/bounty accept " + b.id
                                                                            ))
                                                                            .m_131144_(new HoverEvent(
                                                                                    HoverEvent.Action.f_130831_,
                                                                                    Component.m_237113_("Click to accept this bounty")
                                                                            ))
                                                            ));

                                                    // The [Accept] link runs /bounty accept with the
                                                    // full UUID, so resolveIdOrPrefix parses it directly
                                                    // instead of prefix matching; the boolean here is
                                                    // true for state-changing commands and false for
                                                    // read-only ones throughout this tree.
                                                    ctx.getSource().m_288197_(() -> msg, true);
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        /* accept / abandon (with id suggestions) */
                        .then(Commands.m_82127_("accept")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_OPEN_BOUNTY_IDS)
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            // The player's own level, cast to ServerLevel, selects
                                            // the manager here, whereas list and the suggestion
                                            // provider use the source's level.
                                            ServerLevel lvl = (ServerLevel) p.m_9236_();
                                            BountyManager mgr = BountyManager.get(lvl);
                                            long now = lvl.m_7654_().m_129921_();

                                            // Candidates are recomputed at execution time, so a
                                            // bounty that closed after tab completion no longer
                                            // resolves by prefix.
                                            List<UUID> openIds = mgr.openBounties(now).stream()
                                                    .map(b -> b.id)
                                                    .toList();

                                            String raw = StringArgumentType.getString(ctx, "id");
                                            // Resolution errors throw out of the lambda, and
                                            // Brigadier reports them as command failures without
                                            // ever reaching accept.
                                            UUID id = resolveIdOrPrefix(raw, openIds);

                                            // The result is 1 on success and 0 on failure, so
                                            // callers can read the outcome from the return value
                                            // as well as the message.
                                            boolean ok = mgr.accept(p, id, now);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Accepted." : "Accept failed."), true);
                                            return ok ? 1 : 0;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("abandon")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_OPEN_BOUNTY_IDS)
                                        .executes(ctx -> {
                                            ServerPlayer p = ctx.getSource().m_81375_();
                                            ServerLevel lvl = (ServerLevel) p.m_9236_();
                                            BountyManager mgr = BountyManager.get(lvl);
                                            long now = lvl.m_7654_().m_129921_();

                                            List<UUID> openIds = mgr.openBounties(now).stream()
                                                    .map(b -> b.id)
                                                    .toList();

                                            String raw = StringArgumentType.getString(ctx, "id");
                                            // Prefix matching uses the open list here too; a
                                            // bounty the player holds that openBounties no longer
                                            // returns can only be named by its full UUID.
                                            UUID id = resolveIdOrPrefix(raw, openIds);

                                            // Unlike accept, abandon receives no time value.
                                            boolean ok = mgr.abandon(p, id);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Abandoned." : "Abandon failed."), true);
                                            return ok ? 1 : 0;
                                        })
                                )
                        )

                        /* admin: mode get/set */
                        .then(Commands.m_82127_("mode")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("get").executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    // The mode is printed through its toString with false, since
                                    // nothing changes.
                                    BountyManager.Mode m = BountyManager.get(lvl).getMode();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Mode: " + m), false);
                                    return 1;
                                }))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("value", StringArgumentType.word())
                                                .suggests((c, b) -> {
                                                    // The suggestions are a fixed list of three names,
                                                    // not read from the Mode enum, so they have to be
                                                    // kept in step with it by hand.
                                                    b.suggest("AUTO"); b.suggest("MANUAL"); b.suggest("LOCKED");
                                                    return b.buildFuture();
                                                })
                                                .executes(ctx -> {
                                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                                    // Uppercasing lets 'auto' or 'Auto' reach valueOf as
                                                    // AUTO.
                                                    String v = StringArgumentType.getString(ctx, "value").toUpperCase(Locale.ROOT);
                                                    BountyManager.Mode m;
                                                    // valueOf throws for unknown names; the broad catch
                                                    // turns that into a 'Bad mode.' error and result 0,
                                                    // leaving the mode unchanged.
                                                    try { m = BountyManager.Mode.valueOf(v); }
                                                    catch (Throwable t) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Bad mode."));
                                                        return 0;
                                                    }
                                                    BountyManager.get(lvl).setMode(m);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Mode set to " + m), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        /* admin: heads config (global) */
                        .then(Commands.m_82127_("heads")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82127_("get").executes(ctx -> {
                                    // The heads setting comes from BountyConfigSavedData fetched
                                    // with the source's m_81377_ result, not from a ServerLevel as
                                    // BountyManager is.
                                    boolean v = BountyConfigSavedData.get(ctx.getSource().m_81377_()).givePlayerHeads();
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Award player heads on bounty kill: " + v), false);
                                    return 1;
                                }))
                                .then(Commands.m_82127_("set")
                                        .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                                .executes(ctx -> {
                                                    // BoolArgumentType accepts only true or false, so v
                                                    // needs no further checking.
                                                    boolean v = BoolArgumentType.getBool(ctx, "value");
                                                    BountyConfigSavedData.get(ctx.getSource().m_81377_()).setGivePlayerHeads(v);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Award player heads on bounty kill: " + v), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )

                        /* admin: approve/deny claims */
                        .then(Commands.m_82127_("approve")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                        .executes(ctx -> {
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            // UuidArgument requires a full UUID; approve and deny
                                            // have no prefix matching and no suggestions, so their
                                            // ids come from the claims listing.
                                            UUID id = UuidArgument.m_113853_(ctx, "id");
                                            // approve receives the level as well as the id, while
                                            // deny below receives only the id.
                                            boolean ok = BountyManager.get(lvl).approve(lvl, id);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Approved & paid." : "Approve failed."), true);
                                            return ok ? 1 : 0;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("deny")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", UuidArgument.m_113850_())
                                        .executes(ctx -> {
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            UUID id = UuidArgument.m_113853_(ctx, "id");
                                            boolean ok = BountyManager.get(lvl).deny(id);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Denied." : "Deny failed."), true);
                                            return ok ? 1 : 0;
                                        })
                                )
                        )

                        /* admin: list pending claims */
                        .then(Commands.m_82127_("claims")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    BountyManager mgr = BountyManager.get(lvl);
                                    // All pending claims go into one chat message, each as a
                                    // bracketed group of claim id, bounty id, killer and victim.
                                    StringBuilder sb = new StringBuilder("Pending claims: ");
                                    boolean any = false;
                                    for (BountyManager.Claim c : mgr.pendingClaims()) {
                                        sb.append("[id=").append(c.id)
                                                .append(" bounty=").append(c.bountyId)
                                                .append(" killer=").append(c.killer)
                                                .append(" victim=").append(c.victim)
                                                .append("] ");
                                        any = true;
                                    }
                                    // The any flag stands in for an emptiness check on the
                                    // iterable, so no claims prints 'Pending claims: (none)'.
                                    if (!any) sb.append("(none)");
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                                    return 1;
                                })
                        )

                        /* board */
                        .then(Commands.m_82127_("board")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    // board, my and admin differ only in the BountyNet.Tab value
                                    // sent to the executing player; the screen contents are
                                    // produced by BountyNet.
                                    BountyNet.sendOpenBoard(sp, BountyNet.Tab.OPEN);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("my")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    BountyNet.sendOpenBoard(sp, BountyNet.Tab.MY);
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("admin")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    BountyNet.sendOpenBoard(sp, BountyNet.Tab.ADMIN);
                                    return 1;
                                })
                        )

                        /* listing summary */
                        .then(Commands.m_82127_("list")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    BountyManager mgr = BountyManager.get(lvl);
                                    long now = lvl.m_7654_().m_129921_();

                                    // This is the same openBounties(now) filter that accept uses
                                    // for its candidates.
                                    List<BountyManager.Bounty> list = mgr.openBounties(now);
                                    // An empty list still returns 1, since listing nothing counts
                                    // as success.
                                    if (list.isEmpty()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_("No open bounties."), false);
                                        return 1;
                                    }

                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Open bounties:"), false);
                                    for (BountyManager.Bounty b : list) {
                                        // Each bounty is sent as its own message with the same
                                        // full-UUID [Accept] link that post produces.
                                        Component line = Component.m_237113_("- " + b.id + " ")
                                                .m_7220_(Component.m_237113_("[Accept]").m_130938_(style ->
                                                        style.m_131140_(ChatFormatting.GREEN)
                                                                .m_131162_(true)
                                                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/bounty accept " + b.id))
                                                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to accept")))
                                                ));
                                        ctx.getSource().m_288197_(() -> line, false);
                                    }
                                    return 1;
                                })
                        )

                        /* ----------------- NPC Contracts ----------------- */
                        .then(Commands.m_82127_("postnpc")
                                .requires(s -> s.m_6761_(2))
                                // /bounty postnpc <entity_id> <district_id> <count> <timer_minutes> <gradeTag> <oncePerPlayer>
                                .then(Commands.m_82129_("entity_id", StringArgumentType.string())
                                        .suggests(SUGGEST_ENTITY_IDS) // tab-complete nice list
                                        .then(Commands.m_82129_("district_id", StringArgumentType.string())
                                                .suggests(SUGGEST_DISTRICT_IDS)
                                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 10))
                                                        .then(Commands.m_82129_("timer_minutes", IntegerArgumentType.integer(1, 1440))
                                                                .then(Commands.m_82129_("gradeTag", StringArgumentType.word())
                                                                        .then(Commands.m_82129_("oncePerPlayer", BoolArgumentType.bool())
                                                                                .executes(ctx -> {
                                                                                    // The held item is checked before any argument is
                                                                                    // read, so an empty hand fails with result 0 even
                                                                                    // when the entity id is also bad.
                                                                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                                                                    ServerLevel lvl = (ServerLevel) sp.m_9236_();
                                                                                    ItemStack inHand = sp.m_21205_();
                                                                                    if (inHand.m_41619_()) {
                                                                                        ctx.getSource().m_81352_(Component.m_237113_("Hold the reward item in your hand."));
                                                                                        return 0;
                                                                                    }
                                                                                    String entStr = StringArgumentType.getString(ctx, "entity_id");
                                                                                    String distId  = StringArgumentType.getString(ctx, "district_id");
                                                                                    // count is limited to 1 to 10 and timer_minutes to 1
                                                                                    // to 1440, both enforced while parsing.
                                                                                    int count      = IntegerArgumentType.getInteger(ctx, "count");
                                                                                    int mins       = IntegerArgumentType.getInteger(ctx, "timer_minutes");
                                                                                    // gradeTag is a single unquoted word and, like
                                                                                    // district_id, goes to the manager exactly as typed.
                                                                                    String grade   = StringArgumentType.getString(ctx, "gradeTag");
                                                                                    boolean once   = BoolArgumentType.getBool(ctx, "oncePerPlayer");

                                                                                    BountyManager mgr = BountyManager.get(lvl);

                                                                                    // Validate entity id
                                                                                    ResourceLocation rl = resolveEntityIdOrPrefix(entStr);

                                                                                    // Minutes go to postNpcContract as typed, alongside
                                                                                    // the resolved entity key, district, count, grade,
                                                                                    // held stack and once flag.
                                                                                    BountyManager.NpcContract c = mgr.postNpcContract(
                                                                                            lvl, rl, distId, count, mins, grade, inHand, once
                                                                                    );
                                                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("NPC contract posted: " + c.id), true);
                                                                                    return 1;
                                                                                })
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                        .then(Commands.m_82127_("listnpc")
                                .requires(s -> s.m_6761_(2))
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    BountyManager mgr = BountyManager.get(lvl);
                                    // listNpcContracts is not filtered by time here, unlike the
                                    // open-bounty listing.
                                    List<BountyManager.NpcContract> list = mgr.listNpcContracts();
                                    if (list.isEmpty()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_("No NPC contracts."), false);
                                        return 1;
                                    }
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("NPC contracts:"), false);
                                    for (BountyManager.NpcContract c : list) {
                                        // timerTicks / 1200 is integer division, so the shown
                                        // figure truncates: 1500 shows as 1 and 36000 as 30.
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "- " + c.id +
                                                        " ent=" + c.entityId +
                                                        " district=" + c.districtId +
                                                        " count=" + c.count +
                                                        " timerMin=" + (c.timerTicks / 1200) +
                                                        " once=" + c.oncePerPlayer +
                                                        " grade=" + c.gradeTag
                                        ), false);
                                    }
                                    return 1;
                                })
                        )
                        .then(Commands.m_82127_("acceptnpc")
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_NPC_CONTRACT_IDS)
                                        .executes(ctx -> {
                                            // acceptnpc has no requires check, so it is not gated
                                            // like the other branches; both the message and the
                                            // result come from the SimpleResult that
                                            // acceptNpcContract returns.
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = (ServerLevel) sp.m_9236_();
                                            String raw = StringArgumentType.getString(ctx, "id");
                                            // Prefixes resolve against every id npcContractIds
                                            // reports, not only contracts this player could take.
                                            UUID id = resolveIdOrPrefix(raw, BountyManager.get(lvl).npcContractIds());
                                            BountyManager.SimpleResult res = BountyManager.get(lvl).acceptNpcContract(lvl, sp, id);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(res.message()), true);
                                            return res.ok() ? 1 : 0;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("cancelnpc")
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_NPC_CONTRACT_IDS)
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = (ServerLevel) sp.m_9236_();
                                            String raw = StringArgumentType.getString(ctx, "id");
                                            UUID id = resolveIdOrPrefix(raw, BountyManager.get(lvl).npcContractIds());
                                            // cancelnpc, also without a requires check, passes the
                                            // executing player's m_20148_() value with the id; a
                                            // false result is reported as 'No active assignment.'
                                            // with result 0.
                                            boolean ok = BountyManager.get(lvl).cancelNpcAssignment(sp.m_20148_(), id, lvl);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Assignment canceled." : "No active assignment."), true);
                                            return ok ? 1 : 0;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("removenpc")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_NPC_CONTRACT_IDS)
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = (ServerLevel) sp.m_9236_();
                                            BountyManager mgr = BountyManager.get(lvl);
                                            String raw = StringArgumentType.getString(ctx, "id");
                                            // The same prefix resolution as acceptnpc, against the
                                            // manager's npcContractIds.
                                            UUID id = resolveIdOrPrefix(raw, mgr.npcContractIds());

                                            // A failed removal gives an error and result 0, and no
                                            // refresh is sent.
                                            boolean ok = mgr.removeNpcContract(lvl, id);
                                            if (!ok) {
                                                ctx.getSource().m_81352_(Component.m_237113_("NPC contract not found."));
                                                return 0;
                                            }
                                            // After a successful removal the executing player is
                                            // sent a fresh contract list through
                                            // BountyNet.sendNpcContracts, with the level's current
                                            // m_129921_() value and an empty string as the last
                                            // argument.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Removed NPC contract: " + id), true);

                                            // refresh board for admin UX
                                            com.renteren.fenleno.net.BountyNet.sendNpcContracts(sp, mgr,
                                                    lvl.m_7654_().m_129921_(), "");
                                            return 1;
                                        })
                                )
                        )
                        .then(Commands.m_82127_("forcenpcspawn")
                                .requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("id", StringArgumentType.string())
                                        .suggests(SUGGEST_NPC_CONTRACT_IDS)
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = (ServerLevel) sp.m_9236_();

                                            String raw = StringArgumentType.getString(ctx, "id");
                                            UUID id = resolveIdOrPrefix(raw, BountyManager.get(lvl).npcContractIds());

                                            // debugSpawnPreview returns text that is echoed as is,
                                            // and the command returns 1 whatever that text says,
                                            // so its result does not signal success.
                                            String out = BountyManager.get(lvl).debugSpawnPreview(lvl, sp, id);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(out), true);
                                            return 1;
                                        })
                                )
                        )
        );
    }
}
