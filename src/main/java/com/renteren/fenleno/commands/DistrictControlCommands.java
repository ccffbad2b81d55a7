/*
 * Builds an operator-only /districtcontrol command tree that reads and edits per-district state
 * kept by DistrictControlManager for the command source's level. The tree has three parts: owner
 * set/get/list, integrity set/get/reset limited to 0–2, and an effects subtree built twice, under
 * "effects" and "pulse", that turns glow and potion pulses on or off for one owner profile of a
 * district. Each executor fetches the manager with DistrictControlManager.get(level), reads typed
 * arguments by name, changes or reads state, then replies through ok or fail. It returns 1 on
 * success and 0 on rejected input. The argument names used while building the tree must match the
 * names the handler methods read back.
 */
package com.renteren.fenleno.commands;

import com.renteren.fenleno.core.DistrictControlManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "fenleno")
public final class DistrictControlCommands {

    /**
     * Computed on every suggestion request from the current ids() of the source's level, so
     * districts recorded after startup still show up.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_DISTRICTS =
            (ctx, b) -> {
                ServerLevel lvl = ctx.getSource().m_81372_();
                Set<String> ids = DistrictControlManager.get(lvl).ids();
                return SharedSuggestionProvider.m_82970_(ids, b);
            };

    /**
     * These are the long spellings parseOwner accepts, which also takes short aliases. Because the
     * argument is a plain word, suggestions do not limit what can be typed.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_OWNERS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(
                    List.of("sorcerers", "curses", "curse_users", "neutral"), b);

    /**
     * Leaves out neutral because addFactionArg has no neutral case, so a neutral word typed in a
     * target slot adds nothing.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_FACTIONS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(
                    List.of("sorcerers", "curses", "curse_users"), b);

    /**
     * These three words are exactly the cases pulseOff's switch handles. Any other word reaches
     * its default branch.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_EFFECT_KIND =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(List.of("glow", "potion", "all"), b);

    /**
     * Reads every key of the Forge mob-effect registry as a string and sorts it on each request.
     * This only drives tab completion and does not check the typed effect.
     */
    private static final SuggestionProvider<CommandSourceStack> SUGGEST_EFFECT_IDS =
            (ctx, b) -> SharedSuggestionProvider.m_82970_(
                    ForgeRegistries.MOB_EFFECTS.getKeys().stream().map(ResourceLocation::toString).sorted().toList(), b);

    /**
     * Passes the event's dispatcher on, so register can also be called directly with any
     * dispatcher.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) { register(e.getDispatcher()); }

    /**
     * Builds each branch separately and attaches them all to one root node, which is then
     * registered once.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A requirement on the root gates every child as well, since Brigadier does not descend
        // into a node whose requirement fails.
        var root = Commands.m_82127_("districtcontrol")
                .requires(s -> s.m_6761_(2)); // OP required

        // /districtcontrol owner ...
        var ownerBranch = Commands.m_82127_("owner")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .then(Commands.m_82129_("owner", StringArgumentType.word()).suggests(SUGGEST_OWNERS)
                                        .executes(ctx -> {
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            String id = StringArgumentType.getString(ctx, "district");
                                            DistrictControlManager.Owner o = parseOwner(StringArgumentType.getString(ctx, "owner"));
                                            // parseOwner returns null for unrecognised words.
                                            // Returning 0 here ends the command before any state
                                            // is touched.
                                            if (o == null) { fail(ctx, "Owner must be sorcerers|curses|curse_users|neutral"); return 0; }
                                            DistrictControlManager.get(lvl).setOwner(lvl, id, o, true); // reset integrity on change
                                            ok(ctx, "Owner of " + id + " set to " + o.name() + " (integrity reset to 2).");
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    String id = StringArgumentType.getString(ctx, "district");
                                    // The owner of a never-recorded id is printed without a null
                                    // check, so this depends on getOwner always returning an
                                    // Owner.
                                    DistrictControlManager.Owner o = DistrictControlManager.get(lvl).getOwner(id);
                                    ok(ctx, id + " owner: " + o.name()); return 1;
                                })));

        // /districtcontrol owner list
        var listBranch = Commands.m_82127_("list")
                .executes(ctx -> {
                    ServerLevel lvl = ctx.getSource().m_81372_();
                    DistrictControlManager m = DistrictControlManager.get(lvl);
                    // Lists districts in the iteration order of ids() and joins them into one
                    // message. For example, district a owned by CURSES at integrity 1 and b owned
                    // by NEUTRAL at 2 gives "a → CURSES (1/2), b → NEUTRAL (2/2)".
                    List<String> rows = new ArrayList<>();
                    for (String id : m.ids()) {
                        DistrictControlManager.Owner o = m.getOwner(id);
                        int integrity = m.getIntegrity(id);
                        rows.add(id + " → " + o.name() + " (" + integrity + "/2)");
                    }
                    // An empty ids() set gives a single fixed message instead of an empty string.
                    ok(ctx, rows.isEmpty() ? "No districts recorded." : String.join(", ", rows));
                    return 1;
                });

        // The value argument is bounded by integer(0, 2), so the parser rejects values like 3 or
        // -1 before the executor runs. setIntegrity therefore only ever receives 0, 1 or 2 from
        // this command.
        var integrityBranch = Commands.m_82127_("integrity")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 2))
                                        .executes(ctx -> {
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            String id = StringArgumentType.getString(ctx, "district");
                                            int v = IntegerArgumentType.getInteger(ctx, "value");
                                            // Receives the level as well as the id, unlike the
                                            // read-only getIntegrity below.
                                            DistrictControlManager.get(lvl).setIntegrity(lvl, id, v);
                                            ok(ctx, "Integrity of " + id + " set to " + v + "/2");
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    String id = StringArgumentType.getString(ctx, "district");
                                    int v = DistrictControlManager.get(lvl).getIntegrity(id);
                                    ok(ctx, id + " integrity: " + v + "/2");
                                    return 1;
                                })))
                .then(Commands.m_82127_("reset")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .executes(ctx -> {
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    String id = StringArgumentType.getString(ctx, "district");
                                    // Reset is the same call as "integrity set <district> 2", kept
                                    // as a shortcut.
                                    DistrictControlManager.get(lvl).setIntegrity(lvl, id, 2);
                                    ok(ctx, id + " integrity reset to 2/2");
                                    return 1;
                                })));

        // /districtcontrol effects ... and /districtcontrol pulse ... (aliases)
        LiteralArgumentBuilder<CommandSourceStack> effectsBranchA = buildEffectsBranch("effects");
        // Calling the builder twice gives each name its own node tree with the same grammar and
        // handlers.
        LiteralArgumentBuilder<CommandSourceStack> effectsBranchB = buildEffectsBranch("pulse"); // alias

        // Chaining listBranch onto ownerBranch, not onto root, is what places list under owner.
        root.then(ownerBranch.then(listBranch)).then(integrityBranch)
                .then(effectsBranchA).then(effectsBranchB);

        dispatcher.register(root);
    }

    /* =========================
     * Effects subtree (aliased)
     * ========================= */

    private static LiteralArgumentBuilder<CommandSourceStack> buildEffectsBranch(String rootName) {
        // /...<root> off <district> <kind>
        var effectsOff = Commands.m_82127_(rootName).then(
                Commands.m_82127_("off")
                        .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                                .then(Commands.m_82129_("kind", StringArgumentType.word()).suggests(SUGGEST_EFFECT_KIND)
                                        // /... off <district> <kind>
                                        .executes(ctx -> pulseOff(ctx, "district", false))
                                        // /... off <district> <kind> for <profile>
                                        .then(Commands.m_82127_("for")
                                                .then(Commands.m_82129_("profile", StringArgumentType.word()).suggests(SUGGEST_OWNERS)
                                                        .executes(ctx -> pulseOff(ctx, "district", true))))))
        );

        // /...<root> glow <district> <interval> <duration> [targets...] | for <profile> [targets...]
        var glow = Commands.m_82127_("glow")
                .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                        .then(Commands.m_82129_("interval", IntegerArgumentType.integer(1, 3600))
                                .then(Commands.m_82129_("duration", IntegerArgumentType.integer(1, 600))
                                        // no explicit targets → DEFAULT (enemies)
                                        .executes(ctx -> pulseReveal(ctx, /*hasProfile*/false, /*n*/0))
                                        .then(Commands.m_82129_("f1", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                .executes(ctx -> pulseReveal(ctx, false, 1))
                                                .then(Commands.m_82129_("f2", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                        .executes(ctx -> pulseReveal(ctx, false, 2))
                                                        .then(Commands.m_82129_("f3", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                .executes(ctx -> pulseReveal(ctx, false, 3)))))
                                        // with profile
                                        .then(Commands.m_82127_("for")
                                                .then(Commands.m_82129_("profile", StringArgumentType.word()).suggests(SUGGEST_OWNERS)
                                                        // no explicit targets → DEFAULT (enemies)
                                                        .executes(ctx -> pulseReveal(ctx, true, 0))
                                                        .then(Commands.m_82129_("f1", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                .executes(ctx -> pulseReveal(ctx, true, 1))
                                                                .then(Commands.m_82129_("f2", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                        .executes(ctx -> pulseReveal(ctx, true, 2))
                                                                        .then(Commands.m_82129_("f3", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                                .executes(ctx -> pulseReveal(ctx, true, 3))))))))));

        // /...<root> potion <district> <effectId> <interval> <duration> [amplifier] [targets...] | for <profile> ...
        var potion = Commands.m_82127_("potion")
                .then(Commands.m_82129_("district", StringArgumentType.word()).suggests(SUGGEST_DISTRICTS)
                        .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_()).suggests(SUGGEST_EFFECT_IDS)
                                .then(Commands.m_82129_("interval", IntegerArgumentType.integer(1, 3600))
                                        .then(Commands.m_82129_("duration", IntegerArgumentType.integer(1, 600))
                                                // no amplifier → default 0
                                                .executes(ctx -> pulseStatus(ctx, false, false, /*n*/0))
                                                .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                        // amplifier, no explicit targets → DEFAULT
                                                        .executes(ctx -> pulseStatus(ctx, true, /*profile*/false, 0))
                                                        .then(Commands.m_82129_("f1", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                .executes(ctx -> pulseStatus(ctx, true, false, 1))
                                                                .then(Commands.m_82129_("f2", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                        .executes(ctx -> pulseStatus(ctx, true, false, 2))
                                                                        .then(Commands.m_82129_("f3", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                                .executes(ctx -> pulseStatus(ctx, true, false, 3))))))
                                                // with profile
                                                .then(Commands.m_82127_("for")
                                                        .then(Commands.m_82129_("profile", StringArgumentType.word()).suggests(SUGGEST_OWNERS)
                                                                // no amplifier → default 0, no explicit targets → DEFAULT
                                                                .executes(ctx -> pulseStatus(ctx, false, true, 0))
                                                                .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                                        .executes(ctx -> pulseStatus(ctx, true, true, 0))
                                                                        .then(Commands.m_82129_("f1", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                                .executes(ctx -> pulseStatus(ctx, true, true, 1))
                                                                                .then(Commands.m_82129_("f2", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                                        .executes(ctx -> pulseStatus(ctx, true, true, 2))
                                                                                        .then(Commands.m_82129_("f3", StringArgumentType.word()).suggests(SUGGEST_FACTIONS)
                                                                                                .executes(ctx -> pulseStatus(ctx, true, true, 3))))))))))));

        // Glow and potion become siblings of off under the same rootName literal, giving "<root>
        // off|glow|potion".
        return effectsOff
                .then(glow)
                .then(potion);
    }

    /**
     * Switches off one or both pulse kinds on a district profile. Every caller passes "district"
     * as districtArg. The kind is lowercased, so "GLOW" and "glow" behave the same.
     */
    private static int pulseOff(CommandContext<CommandSourceStack> ctx, String districtArg, boolean hasProfile) {
        ServerLevel lvl = ctx.getSource().m_81372_();
        DistrictControlManager mgr = DistrictControlManager.get(lvl);
        String id = StringArgumentType.getString(ctx, districtArg);
        String kind = StringArgumentType.getString(ctx, "kind").toLowerCase(Locale.ROOT);

        // Without a "for" clause, the profile is the owner field of the record getOrCreate returns
        // for this id. A null result is then only possible on the explicit profile path.
        DistrictControlManager.Owner profile = hasProfile
                ? parseOwner(StringArgumentType.getString(ctx, "profile"))
                : mgr.getOrCreate(id).owner;
        if (profile == null) { fail(ctx, "Profile must be sorcerers|curses|curse_users|neutral"); return 0; }

        // profileFor returns the effect profile for this district and owner. Its revealPulse and
        // statusPulse fields are changed in place.
        var ep = mgr.profileFor(id, profile);
        // An unknown kind returns 0 before m_77762_ is reached, after profileFor has already run.
        switch (kind) {
            case "glow" -> ep.revealPulse.enabled = false;
            case "potion" -> ep.statusPulse.enabled = false;
            case "all" -> { ep.revealPulse.enabled = false; ep.statusPulse.enabled = false; }
            default -> { fail(ctx, "Kind must be glow|potion|all"); return 0; }
        }
        // m_77762_ is called after every successful change in this method and in both pulse
        // methods.
        mgr.m_77762_();
        ok(ctx, "[" + id + "][" + profile.name() + "] effects " + kind + " disabled.");
        return 1;
    }

    /**
     * targetCount must equal the number of f1..f3 arguments on the branch that called this.
     * Brigadier throws when getString asks for an argument the parsed command does not have.
     */
    private static int pulseReveal(CommandContext<CommandSourceStack> ctx, boolean hasProfile, int targetCount) {
        ServerLevel lvl = ctx.getSource().m_81372_();
        DistrictControlManager mgr = DistrictControlManager.get(lvl);
        String id = StringArgumentType.getString(ctx, "district");
        int interval = IntegerArgumentType.getInteger(ctx, "interval");
        int duration = IntegerArgumentType.getInteger(ctx, "duration");

        DistrictControlManager.Owner profile = hasProfile
                ? parseOwner(StringArgumentType.getString(ctx, "profile"))
                : mgr.getOrCreate(id).owner;
        if (profile == null) { fail(ctx, "Profile must be sorcerers|curses|curse_users|neutral"); return 0; }

        // Collect explicit targets; if none → leave EMPTY so runtime applies DEFAULT (enemies) semantics
        EnumSet<DistrictControlManager.Faction> targets = EnumSet.noneOf(DistrictControlManager.Faction.class);
        // Targets collect into an EnumSet, so duplicates merge: "curses c" yields just CURSES.
        // Words addFactionArg does not recognise are skipped, so "neutral" alone leaves the set
        // empty.
        if (targetCount >= 1) addFactionArg(ctx, targets, "f1");
        if (targetCount >= 2) addFactionArg(ctx, targets, "f2");
        if (targetCount >= 3) addFactionArg(ctx, targets, "f3");

        var ep = mgr.profileFor(id, profile);
        // Sets every field of revealPulse, so the previous glow settings are fully replaced.
        // interval is already bounded to 1–3600 and duration to 1–600 by the parser.
        ep.revealPulse.enabled = true;
        ep.revealPulse.intervalSeconds = interval;
        ep.revealPulse.durationSeconds = duration;
        // The tick rate is not exposed as an argument and is always written as 1 by this command.
        ep.revealPulse.tickRateSeconds = 1;
        ep.revealPulse.targets = targets; // empty → DEFAULT (enemies) at runtime
        mgr.m_77762_();

        // EnumSet's toString lists members in enum declaration order, not in the order they were
        // typed.
        String who = targets.isEmpty() ? "DEFAULT(enemies)" : targets.toString();
        ok(ctx, "[" + id + "][" + profile.name() + "] glow: every " + interval + "s for " + duration + "s, targets=" + who);
        return 1;
    }

    /**
     * Same flow as pulseReveal plus an effect id and amplifier. In this grammar target factions
     * can only follow an amplifier, so the target-only cases all pass hasAmp true.
     */
    private static int pulseStatus(CommandContext<CommandSourceStack> ctx, boolean hasAmp, boolean hasProfile, int targetCount) {
        ServerLevel lvl = ctx.getSource().m_81372_();
        DistrictControlManager mgr = DistrictControlManager.get(lvl);
        String id = StringArgumentType.getString(ctx, "district");
        // The effect argument only has to be a valid resource location. Suggestions come from the
        // registry, but nothing here checks that the id is registered, and it is stored as a
        // string.
        String effectId = ResourceLocationArgument.m_107011_(ctx, "effect").toString();
        int interval = IntegerArgumentType.getInteger(ctx, "interval");
        int duration = IntegerArgumentType.getInteger(ctx, "duration");
        // With no amplifier argument, 0 is used.
        int amp = hasAmp ? IntegerArgumentType.getInteger(ctx, "amplifier") : 0;

        DistrictControlManager.Owner profile = hasProfile
                ? parseOwner(StringArgumentType.getString(ctx, "profile"))
                : mgr.getOrCreate(id).owner;
        if (profile == null) { fail(ctx, "Profile must be sorcerers|curses|curse_users|neutral"); return 0; }

        EnumSet<DistrictControlManager.Faction> targets = EnumSet.noneOf(DistrictControlManager.Faction.class);
        if (targetCount >= 1) addFactionArg(ctx, targets, "f1");
        if (targetCount >= 2) addFactionArg(ctx, targets, "f2");
        if (targetCount >= 3) addFactionArg(ctx, targets, "f3");

        var ep = mgr.profileFor(id, profile);
        ep.statusPulse.enabled = true;
        ep.statusPulse.effectId = effectId;
        // The parser already limits the amplifier to 0–255, so the value stored here stays between
        // 0 and 255.
        ep.statusPulse.amplifier = Math.max(0, amp);
        ep.statusPulse.intervalSeconds = interval;
        ep.statusPulse.durationSeconds = duration;
        ep.statusPulse.tickRateSeconds = 1;
        ep.statusPulse.targets = targets; // empty → DEFAULT (enemies) at runtime
        mgr.m_77762_();

        String who = targets.isEmpty() ? "DEFAULT(enemies)" : targets.toString();
        // The shown level is amplifier plus one, so amplifier 0 prints "lvl 1" and amplifier 2
        // prints "lvl 3".
        ok(ctx, "[" + id + "][" + profile.name() + "] potion: " + effectId + " lvl " + (amp + 1)
                + ", every " + interval + "s for " + duration + "s, targets=" + who);
        return 1;
    }

    /**
     * Maps a lowercased faction word and its aliases to a Faction and adds it to the set. Any
     * other word, including neutral, leaves the set unchanged.
     */
    private static void addFactionArg(CommandContext<CommandSourceStack> ctx, EnumSet<DistrictControlManager.Faction> set, String arg) {
        String s = StringArgumentType.getString(ctx, arg).toLowerCase(Locale.ROOT);
        switch (s) {
            case "sorcerers", "sorcerer", "sorc", "s" -> set.add(DistrictControlManager.Faction.SORCERERS);
            case "curses", "curse", "c" -> set.add(DistrictControlManager.Faction.CURSES);
            case "curse_users", "curse_user", "curseusers", "curseuser", "cu" -> set.add(DistrictControlManager.Faction.CURSE_USERS);
            default -> { /* ignore */ }
        }
    }

    /**
     * Resolves an owner word case-insensitively, with aliases such as "s", "c", "cu" and "n". It
     * returns null for null or unrecognised input, and callers treat null as a failure.
     */
    private static DistrictControlManager.Owner parseOwner(String s) {
        if (s == null) return null;
        s = s.toLowerCase(Locale.ROOT);
        return switch (s) {
            case "sorcerers", "sorcerer", "sorc", "s" -> DistrictControlManager.Owner.SORCERERS;
            case "curses", "curse", "c" -> DistrictControlManager.Owner.CURSES;
            case "curse_users", "curse_user", "curseusers", "curseuser", "cu" -> DistrictControlManager.Owner.CURSE_USERS;
            case "neutral", "n" -> DistrictControlManager.Owner.NEUTRAL;
            default -> null;
        };
    }

    /**
     * Every success reply goes through here as a literal component. Callers return 1 after calling
     * it.
     */
    private static void ok(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
    }
    /**
     * Every error reply goes through here as a literal component. Callers return 0 after calling
     * it so the command counts as failed.
     */
    private static void fail(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().m_81352_(Component.m_237113_(msg));
    }
}
