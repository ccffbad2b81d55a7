/*
 * Registers the /districtdrops command, which reads and sets the lootPolicy text of districts held
 * by DistrictManager. Each branch uses the calling player's level to get the manager, looks the
 * district up by id, and replies through the command source. set passes the policy through
 * normalizePolicy before writing it and flagging the manager for saving. Tab completion offers
 * current district ids and the accepted policy spellings.
 */
package com.renteren.fenleno.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * /districtdrops command set:
 *  - set <id> <policy> : sets lootPolicy
 *  - get <id>          : shows current lootPolicy
 *  - list              : lists all districts with lootPolicy
 *
 * Allowed policies:
 *   FULL, LOOT_ONLY, HEAD_ONLY, VANILLA
 *   Aliases: LOOT -> LOOT_ONLY, HEAD -> HEAD_ONLY
 */
public final class DistrictDropsCommands {
    /**
     * Private so the class, which has only static members, is not instantiated.
     */
    private DistrictDropsCommands(){}

    /**
     * Called with the server's dispatcher; every subcommand sits under one permission check at
     * level 2 on the source.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d){
        d.register(
                Commands.m_82127_("districtdrops")
                        .requires(src -> src.m_6761_(2))


                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("districtId", StringArgumentType.word())
                                        .suggests(DistrictDropsCommands::suggestDistricts)
                                        .then(Commands.m_82129_("policy", StringArgumentType.greedyString())
                                                .suggests(DistrictDropsCommands::suggestPolicies)
                                                .executes(ctx -> {
                                                    // The source must resolve to a player, whose level
                                                    // decides which DistrictManager is used.
                                                    var p = ctx.getSource().m_81375_();
                                                    var lvl = (ServerLevel) p.m_9236_();
                                                    var dm = DistrictManager.get(lvl);
                                                    String id = StringArgumentType.getString(ctx, "districtId");
                                                    var di = dm.getDistrict(id);
                                                    if (di == null) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("No district with id: " + id));
                                                        return 0;
                                                    }
                                                    // The policy argument is greedy, so it takes the
                                                    // rest of the line, spaces included, e.g. loot only.
                                                    String raw = StringArgumentType.getString(ctx, "policy");
                                                    String norm = normalizePolicy(raw);
                                                    // Any spelling that normalizes to none of the four
                                                    // names is refused, and nothing is changed.
                                                    if (norm == null) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("Policy must be FULL | LOOT_ONLY | HEAD_ONLY | VANILLA"));
                                                        return 0;
                                                    }
                                                    di.lootPolicy = norm;
                                                    // Flags the manager's data as changed after editing
                                                    // the district in place.
                                                    dm.m_77762_();
                                                    // Only this confirmation passes true as the second
                                                    // argument; the get and list replies pass false.
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set drops policy of " + di.display + " to " + norm), true);
                                                    return 1;
                                                })
                                        )
                                )
                        )


                        .then(Commands.m_82127_("get")
                                .then(Commands.m_82129_("districtId", StringArgumentType.word())
                                        .suggests(DistrictDropsCommands::suggestDistricts)
                                        .executes(ctx -> {
                                            var p = ctx.getSource().m_81375_();
                                            var lvl = (ServerLevel) p.m_9236_();
                                            var dm = DistrictManager.get(lvl);
                                            String id = StringArgumentType.getString(ctx, "districtId");
                                            var di = dm.getDistrict(id);
                                            if (di == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("No district with id: " + id));
                                                return 0;
                                            }
                                            // A null or empty policy is shown as FULL, matching
                                            // the list output.
                                            String v = (di.lootPolicy == null || di.lootPolicy.isEmpty()) ? "FULL" : di.lootPolicy;
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(di.id + " | " + di.display + " | lootPolicy=" + v), false);
                                            return 1;
                                        })
                                )
                        )


                        .then(Commands.m_82127_("list")
                                .executes(ctx -> {
                                    var p = ctx.getSource().m_81375_();
                                    var lvl = (ServerLevel) p.m_9236_();
                                    var dm = DistrictManager.get(lvl);
                                    // With no districts a single notice is sent; otherwise each
                                    // district gets one line.
                                    if (dm.all().isEmpty()) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_("No districts defined."), false);
                                    } else {
                                        dm.all().forEach(di -> ctx.getSource().m_288197_(() ->
                                                Component.m_237113_(di.id + " | " + di.display + " | lootPolicy=" + (di.lootPolicy == null || di.lootPolicy.isEmpty() ? "FULL" : di.lootPolicy)), false));
                                    }
                                    return 1;
                                })
                        )
        );
    }

    // ----- suggestions / helpers -----

    private static CompletableFuture<Suggestions> suggestDistricts(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Any failure, such as a source that is not a player, just leaves the suggestions empty.
        try {
            var p = ctx.getSource().m_81375_();
            var lvl = (ServerLevel) p.m_9236_();
            var dm = DistrictManager.get(lvl);
            dm.all().forEach(di -> b.suggest(di.id));
        } catch (Exception ignored) {}
        return b.buildFuture();
    }

    /**
     * Besides the four names, offers the spaced and short forms that normalizePolicy also accepts.
     */
    private static CompletableFuture<Suggestions> suggestPolicies(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        b.suggest("FULL");
        b.suggest("LOOT_ONLY");
        b.suggest("HEAD_ONLY");
        b.suggest("VANILLA");
        b.suggest("loot only");
        b.suggest("head only");
        b.suggest("loot");
        b.suggest("head");
        return b.buildFuture();
    }

    /**
     * Trims, upper-cases with a fixed locale and turns hyphens and spaces into underscores, then
     * maps the short forms: loot-only gives LOOT_ONLY and head gives HEAD_ONLY, but loot followed
     * by two spaces and only gives LOOT__ONLY and so null.
     */
    private static String normalizePolicy(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if (s.equals("HEAD")) s = "HEAD_ONLY";
        if (s.equals("LOOT")) s = "LOOT_ONLY";
        return switch (s) {
            case "FULL", "LOOT_ONLY", "HEAD_ONLY", "VANILLA" -> s;
            default -> null;
        };
    }
}
