/*
 * Registers the operator command tree "drule", which reads and edits the settings DistrictManager
 * keeps for each district: five boolean rules, a difficulty mode and a difficulty multiplier. Each
 * subcommand (show, set, difficulty, diffmult) has two endings. Without a trailing district word
 * it acts on the district chosen through DistrictCommands.getSelected for the calling player; with
 * one it looks up that id directly, and getTarget makes this choice for all of them. Each editing
 * handler resolves the district, validates or converts its input, writes the field, calls m_77762_
 * on the level's DistrictManager and replies. Handlers return 1 on success and 0 when no district
 * or rule matches, and Brigadier passes that back as the command result.
 */
package com.renteren.fenleno.core;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members and keeps no state of its own; all district data is read from and
 * written to DistrictManager.
 */
public final class DistrictRuleCommands {
    /**
     * Private so the class cannot be instantiated; register is the entry point.
     */
    private DistrictRuleCommands() {}

    /**
     * Rule names accepted by set, in the order they are offered for completion. The handlers check
     * membership with contains, which is case-sensitive, so "keepinventory" is rejected while
     * "keepInventory" passes.
     */
    private static final List<String> RULE_KEYS = List.of(
            "doMobSpawning", "mobGriefing", "doEntityDrops", "keepInventory", "doInsomnia"
    );

    /**
     * A non-blank explicit id wins and the selection is never consulted, so "drule show spawn"
     * reads spawn even when another district is selected. With a null or blank id it falls back to
     * the id from DistrictCommands.getSelected and returns null when nothing is selected. Every
     * caller treats a null result as a failure and replies with an error.
     */
    private static DistrictManager.District getTarget(ServerPlayer sp, ServerLevel lvl, String explicit) {
        DistrictManager m = DistrictManager.get(lvl);
        if (explicit != null && !explicit.isBlank()) return m.getDistrict(explicit);
        String sel = DistrictCommands.getSelected(sp);
        if (sel == null) return null;
        return m.getDistrict(sel);
    }

    /**
     * Builds the whole tree on one root literal and registers it once. The optional district word
     * always comes last, so the full form is "drule set keepInventory true spawn", and stopping
     * after "true" runs the handler that uses the selection. The four district-suggestion lambdas
     * are identical and query DistrictManager on every completion request, so newly created
     * districts appear without registering again.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires predicate sits on the root, so it gates every subcommand below it. A source
        // for which m_6761_(2) is false can run no drule branch.
        d.register(Commands.m_82127_("drule").requires(s -> s.m_6761_(2))

                .then(Commands.m_82127_("show")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            ServerLevel lvl = ctx.getSource().m_81372_();
                            // Passing null forces getTarget to use the player's selection, which
                            // is why the error text also suggests naming a district.
                            DistrictManager.District dist = getTarget(sp, lvl, null);
                            if (dist == null) {
                                sp.m_5661_(Component.m_237113_("Select a district or pass one explicitly."), false);
                                return 0;
                            }
                            var r = dist.rules;
                            // The five rule lines mirror RULE_KEYS, so a new rule has to be added
                            // to both show handlers as well as to set.
                            sp.m_5661_(Component.m_237113_("Rules for " + dist.id + ":"), false);
                            sp.m_5661_(Component.m_237113_("  doMobSpawning = " + r.doMobSpawning), false);
                            sp.m_5661_(Component.m_237113_("  mobGriefing   = " + r.mobGriefing), false);
                            sp.m_5661_(Component.m_237113_("  doEntityDrops = " + r.doEntityDrops), false);
                            sp.m_5661_(Component.m_237113_("  keepInventory = " + r.keepInventory), false);
                            sp.m_5661_(Component.m_237113_("  doInsomnia    = " + r.doInsomnia), false);
                            // The multiplier is printed whatever the mode is, because diffmult
                            // writes it without touching difficulty.
                            sp.m_5661_(Component.m_237113_("Difficulty: " + dist.difficulty + " (mult=" + dist.difficultyMult + ")"), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("district", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        DistrictManager.get(c.getSource().m_81372_()).all().stream()
                                                .map(dd -> dd.id).sorted()
                                                .toList(), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    String id = StringArgumentType.getString(ctx, "district");
                                    // With an explicit id the selection is ignored, and an id that
                                    // matches nothing gives the "No such district" reply rather
                                    // than the selection hint.
                                    DistrictManager.District dist = getTarget(sp, lvl, id);
                                    if (dist == null) {
                                        sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                        return 0;
                                    }
                                    // This output repeats the no-argument show handler line for
                                    // line, so a format change must be made in both.
                                    var r = dist.rules;
                                    sp.m_5661_(Component.m_237113_("Rules for " + dist.id + ":"), false);
                                    sp.m_5661_(Component.m_237113_("  doMobSpawning = " + r.doMobSpawning), false);
                                    sp.m_5661_(Component.m_237113_("  mobGriefing   = " + r.mobGriefing), false);
                                    sp.m_5661_(Component.m_237113_("  doEntityDrops = " + r.doEntityDrops), false);
                                    sp.m_5661_(Component.m_237113_("  keepInventory = " + r.keepInventory), false);
                                    sp.m_5661_(Component.m_237113_("  doInsomnia    = " + r.doInsomnia), false);
                                    sp.m_5661_(Component.m_237113_("Difficulty: " + dist.difficulty + " (mult=" + dist.difficultyMult + ")"), false);
                                    return 1;
                                })
                        )
                )

                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("key", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(RULE_KEYS, b))
                                .then(Commands.m_82129_("value", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            DistrictManager.District dist = getTarget(sp, lvl, null);
                                            if (dist == null) {
                                                sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                                return 0;
                                            }
                                            String key = StringArgumentType.getString(ctx, "key");
                                            // This check must come before applyRule. Without it a
                                            // typo would still trigger m_77762_ and the "Updated
                                            // rule" reply even though nothing changed.
                                            if (!RULE_KEYS.contains(key)) {
                                                sp.m_5661_(Component.m_237113_("Unknown rule: " + key), false);
                                                return 0;
                                            }
                                            // The district is resolved before the key is checked,
                                            // so with no selection the player sees the selection
                                            // error even when the key is also wrong.
                                            applyRule(dist, key, BoolArgumentType.getBool(ctx, "value"));
                                            // Reached only after a successful write, on the
                                            // manager fetched from the same level that getTarget
                                            // used; every failure path returns before this point.
                                            DistrictManager.get(lvl).m_77762_();
                                            sp.m_5661_(Component.m_237113_("Updated rule for " + dist.id), false);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("district", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                        DistrictManager.get(c.getSource().m_81372_()).all().stream()
                                                                .map(dd -> dd.id).sorted()
                                                                .toList(), b))
                                                .executes(ctx -> {
                                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                                    String id = StringArgumentType.getString(ctx, "district");
                                                    // Same flow as the handler above, except the named
                                                    // district replaces the selection; an unknown id
                                                    // stops here before the key is looked at.
                                                    DistrictManager.District dist = getTarget(sp, lvl, id);
                                                    if (dist == null) {
                                                        sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                                        return 0;
                                                    }
                                                    String key = StringArgumentType.getString(ctx, "key");
                                                    if (!RULE_KEYS.contains(key)) {
                                                        sp.m_5661_(Component.m_237113_("Unknown rule: " + key), false);
                                                        return 0;
                                                    }
                                                    applyRule(dist, key, BoolArgumentType.getBool(ctx, "value"));
                                                    DistrictManager.get(lvl).m_77762_();
                                                    sp.m_5661_(Component.m_237113_("Updated rule for " + dist.id), false);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )

                .then(Commands.m_82127_("difficulty")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("peaceful", "easy", "normal", "hard", "custom"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager.District dist = getTarget(sp, lvl, null);
                                    if (dist == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    setDifficulty(dist, StringArgumentType.getString(ctx, "mode"));
                                    DistrictManager.get(lvl).m_77762_();
                                    // The reply prints the stored constant, not the typed word, so
                                    // a mistyped "hrad" shows up here as NORMAL.
                                    sp.m_5661_(Component.m_237113_("Difficulty for " + dist.id + " = " + dist.difficulty), false);
                                    return 1;
                                })
                                .then(Commands.m_82129_("district", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                DistrictManager.get(c.getSource().m_81372_()).all().stream()
                                                        .map(dd -> dd.id).sorted()
                                                        .toList(), b))
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            String id = StringArgumentType.getString(ctx, "district");
                                            DistrictManager.District dist = getTarget(sp, lvl, id);
                                            if (dist == null) {
                                                sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                                return 0;
                                            }
                                            setDifficulty(dist, StringArgumentType.getString(ctx, "mode"));
                                            DistrictManager.get(lvl).m_77762_();
                                            sp.m_5661_(Component.m_237113_("Difficulty for " + dist.id + " = " + dist.difficulty), false);
                                            return 1;
                                        })
                                )
                        )
                )

                .then(Commands.m_82127_("diffmult")
                        .then(Commands.m_82129_("mult", DoubleArgumentType.doubleArg(0.1, 10.0))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager.District dist = getTarget(sp, lvl, null);
                                    if (dist == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    double m = DoubleArgumentType.getDouble(ctx, "mult");
                                    // Only the multiplier changes and the difficulty mode stays as
                                    // it was, even though the reply calls it a custom multiplier.
                                    dist.difficultyMult = m;
                                    DistrictManager.get(lvl).m_77762_();
                                    sp.m_5661_(Component.m_237113_("Custom difficulty multiplier for " + dist.id + " = " + m), false);
                                    return 1;
                                })
                                .then(Commands.m_82129_("district", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                                DistrictManager.get(c.getSource().m_81372_()).all().stream()
                                                        .map(dd -> dd.id).sorted()
                                                        .toList(), b))
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            String id = StringArgumentType.getString(ctx, "district");
                                            DistrictManager.District dist = getTarget(sp, lvl, id);
                                            if (dist == null) {
                                                sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                                return 0;
                                            }
                                            double m = DoubleArgumentType.getDouble(ctx, "mult");
                                            // Same write and m_77762_ step as the selection-based
                                            // handler, applied to the named district.
                                            dist.difficultyMult = m;
                                            DistrictManager.get(lvl).m_77762_();
                                            sp.m_5661_(Component.m_237113_("Custom difficulty multiplier for " + dist.id + " = " + m), false);
                                            return 1;
                                        })
                                )
                        )
                )
        );
    }

    /**
     * The key argument is a free word, so any token can reach this method. RULE_KEYS only feeds
     * tab completion. Keys outside these five cases change nothing, so the callers check the key
     * against RULE_KEYS first. New rules must be added both here and to RULE_KEYS.
     */
    private static void applyRule(DistrictManager.District d, String key, boolean value) {
        // Matching uses String equality, so it is case-sensitive in the same way as the RULE_KEYS
        // check in the callers. Each case writes exactly one field of d.rules and leaves the other
        // four untouched.
        switch (key) {
            case "doMobSpawning":
                d.rules.doMobSpawning = value;
                break;
            case "mobGriefing":
                d.rules.mobGriefing = value;
                break;
            case "doEntityDrops":
                d.rules.doEntityDrops = value;
                break;
            case "keepInventory":
                d.rules.keepInventory = value;
                break;
            case "doInsomnia":
                d.rules.doInsomnia = value;
                break;
            default:
        }
    }

    /**
     * Never throws for an unknown mode name, so callers cannot tell a valid mode from a fallback;
     * they only see the stored result.
     */
    private static void setDifficulty(DistrictManager.District d, String mode) {
        // Locale.ROOT makes the upper-casing the same on every server. Under a Turkish default
        // locale, for example, a lowercase i would become a dotted capital and the enum lookup
        // would fail.
        String m = mode.toUpperCase(Locale.ROOT);
        try {
            // valueOf needs an exact constant name, so "Hard" becomes "HARD" and succeeds only if
            // such a constant exists; any other name throws IllegalArgumentException, and no error
            // reaches the player.
            d.difficulty = DistrictManager.District.Difficulty.valueOf(m);
        } catch (IllegalArgumentException ex) {
            // Unknown mode names fall back to NORMAL
            d.difficulty = DistrictManager.District.Difficulty.NORMAL;
        }
    }
}
