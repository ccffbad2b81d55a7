/*
 * Builds a Brigadier command tree under districtspawn, with dspawn redirected to it, for creating,
 * editing, removing, listing, previewing and force-testing the spawn rules that
 * DistrictMobSpawnManager keeps for a ServerLevel. Each executes node reads its arguments from the
 * CommandContext and calls one manager method. It then turns the boolean or count that comes back
 * into a chat message and a command result of 1 or 0. Rules are addressed either by district plus
 * mob ID or by district plus rule name. Name suggestions and the show preview read no rule
 * objects: they parse the text lines from debugRulesFor with regular expressions, so they depend
 * on that line format. The optional tails of addrule go through addFullRule and addNamedRule,
 * which learn from boolean flags which arguments were typed.
 */
package com.renteren.fenleno.spawn;

import com.renteren.fenleno.core.DistrictManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static members and cannot be instantiated from outside. register is the single entry
 * point and must be given the dispatcher before any of these commands exist.
 */
public final class DistrictSpawnCommands {
    private DistrictSpawnCommands() {}

    // Suggests current district IDs
    private static final SuggestionProvider<CommandSourceStack> DISTRICT_SUGGEST =
            (ctx, builder) -> {
                // District IDs come from DistrictManager for the source's ServerLevel, so each
                // request sees the districts as they are at that moment. Sorting gives a stable
                // alphabetical order.
                ServerLevel lvl = ctx.getSource().m_81372_();
                List<String> names = DistrictManager.get(lvl).all()
                        .stream().map(d -> d.id).sorted().toList();
                // The full sorted list is rebuilt on every request and handed to m_82970_ together
                // with the builder; nothing is cached in a field.
                return SharedSuggestionProvider.m_82970_(names, builder);
            };

    // All entity types
    private static final SuggestionProvider<CommandSourceStack> MOB_SUGGEST =
            (ctx, builder) -> {
                // Every registered entity type key is turned into its string form and sorted on
                // each request, with nothing cached. The list takes all keys, not only types a
                // district rule would use.
                List<String> ids = ForgeRegistries.ENTITY_TYPES.getKeys()
                        .stream().map(ResourceLocation::toString).sorted().collect(Collectors.toList());
                return SharedSuggestionProvider.m_82970_(ids, builder);
            };

    // Sound events
    private static final SuggestionProvider<CommandSourceStack> SOUND_SUGGEST =
            (ctx, builder) -> {
                // Same shape as the mob list but drawn from the sound event registry; it feeds the
                // soundId argument of setsound and setsoundname.
                List<String> ids = ForgeRegistries.SOUND_EVENTS.getKeys()
                        .stream().map(ResourceLocation::toString).sorted().toList();
                return SharedSuggestionProvider.m_82970_(ids, builder);
            };

    // Suggests named rule names for a district (parsed from debug string)
    private static final SuggestionProvider<CommandSourceStack> RULE_NAME_SUGGEST =
            (ctx, builder) -> {
                // While the player is still typing, the district argument may not be parsed yet,
                // and getString then throws. Any exception in this block falls back to an empty
                // suggestion list, so tab completion keeps working.
                try {
                    String district = StringArgumentType.getString(ctx, "district");
                    ServerLevel lvl = ctx.getSource().m_81372_();
                    List<String> lines = DistrictMobSpawnManager.get(lvl).debugRulesFor(district);
                    // Names come from the debug text, one per matching line, in the order the
                    // manager lists them. Duplicates are kept as they appear.
                    List<String> names = parseRuleNamesFromDebug(lines);
                    return SharedSuggestionProvider.m_82970_(names, builder);
                } catch (Exception ignored) {
                    return SharedSuggestionProvider.m_82970_(new ArrayList<>(), builder);
                }
            };

    /**
     * Builds the whole tree in one register call and then adds the alias. In each argument chain
     * every optional trailing argument has its own executes, so a command may stop after any of
     * them. The flags passed to the helpers mark which arguments exist, because reading one that
     * was not typed throws. The parser enforces these ranges before any handler runs: count 1–100,
     * cooldown 20 to 20*1000 = 20000, chance and weight 1–1000, triggerRadius 1–64, and force
     * count 1–20. The alias lookup getChild("districtspawn") must come after the first register
     * call, since the root has no such child before it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Base root
        d.register(Commands.m_82127_("districtspawn")
            .requires(s -> s.m_6761_(2))

            .then(Commands.m_82127_("addrule")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 100))
                            .then(Commands.m_82129_("cooldown", IntegerArgumentType.integer(20, 20 * 1000))
                                .executes(ctx -> addFullRule(ctx, false, false, false, false)) // cooldown-only
                                .then(Commands.m_82129_("chance", IntegerArgumentType.integer(1, 1000))
                                    .executes(ctx -> addFullRule(ctx, true, false, false, false))
                                    .then(Commands.m_82129_("patrol", BoolArgumentType.bool())
                                        .executes(ctx -> addFullRule(ctx, true, true, false, false))
                                        .then(Commands.m_82129_("useSpot", BoolArgumentType.bool())
                                            .executes(ctx -> addFullRule(ctx, true, true, true, false))
                                            .then(Commands.m_82129_("triggerRadius", IntegerArgumentType.integer(1, 64))
                                                .executes(ctx -> addFullRule(ctx, true, true, true, true)))
                                        )
                                    )
                                )
                            )
                        )

                        // SIMPLE (chance-only): /districtspawn addrule <district> <mob> simple <chance>
                        .then(Commands.m_82127_("simple")
                            .then(Commands.m_82129_("weight", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> {
                                    // The simple literal sits beside the count argument under
                                    // mobId, so typing simple next picks this path. It fixes count
                                    // at 1 and cooldown at 1200 and uses weight as the chance.
                                    // Patrol is off, there is no anchor, triggerRadius is 0,
                                    // avoidPlayer is true, and null goes in the slot after patrol.
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    String district = StringArgumentType.getString(ctx, "district");
                                    ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                                    int weight = IntegerArgumentType.getInteger(ctx, "weight");
                                    // Defaults: count=1, cooldown=1200, patrol=false, unanchored
                                    boolean ok = DistrictMobSpawnManager.get(lvl)
                                            .addOrUpdateRule(
                                                    district, id,
                                                    1,            // count
                                                    1200,         // cooldown ticks
                                                    weight,       // chance
                                                    false,        // patrol
                                                    null,
                                                    false, 0, 0, 0, // anchored
                                                    0,            // triggerRadius
                                                    true          // avoidPlayer
                                            );
                                    // Brigadier takes the returned 1 or 0 as the command's result,
                                    // so a false from addOrUpdateRule yields 0 along with the
                                    // generic failure text.
                                    if (ok) {
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                "Added rule: " + district + " -> " + id + " count=1 cooldown=1200 chance=" + weight),
                                                true);
                                        return 1;
                                    } else {
                                        ctx.getSource().m_81352_(Component.m_237113_("Failed to add rule"));
                                        return 0;
                                    }
                                })
                            )
                        )

                        // NAMED: /districtspawn addrule <district> <mob> named <name> <count> <cooldown> [chance [patrol [useSpot [triggerRadius]]]]
                        .then(Commands.m_82127_("named")
                            .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1,100))
                                    .then(Commands.m_82129_("cooldown", IntegerArgumentType.integer(20, 20*1000))
                                        .executes(ctx -> addNamedRule(ctx, false, false, false, false))
                                        .then(Commands.m_82129_("chance", IntegerArgumentType.integer(1,1000))
                                            .executes(ctx -> addNamedRule(ctx, true, false, false, false))
                                            .then(Commands.m_82129_("patrol", BoolArgumentType.bool())
                                                .executes(ctx -> addNamedRule(ctx, true, true, false, false))
                                                .then(Commands.m_82129_("useSpot", BoolArgumentType.bool())
                                                    .executes(ctx -> addNamedRule(ctx, true, true, true, false))
                                                    .then(Commands.m_82129_("triggerRadius", IntegerArgumentType.integer(1,64))
                                                        .executes(ctx -> addNamedRule(ctx, true, true, true, true)))
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )

            // set cooldown (id or name)
            .then(Commands.m_82127_("setcooldown")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .then(Commands.m_82129_("cooldown", IntegerArgumentType.integer(20, 20*1000))
                            .executes(ctx -> {
                                // Edits the cooldown of the rule that matches district and mob ID.
                                // The argument already bounds the new value to 20–20000. A false
                                // from setCooldown is reported as no such rule with result 0.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                                int cd = IntegerArgumentType.getInteger(ctx, "cooldown");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setCooldown(district, id, cd);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set cooldown for " + district + " -> " + id + " to " + cd), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )
            .then(Commands.m_82127_("setcooldownname")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .then(Commands.m_82129_("cooldown", IntegerArgumentType.integer(20, 20*1000))
                            .executes(ctx -> {
                                // Name-keyed twin of setcooldown. The rule is looked up by its
                                // name within the district, the names are suggested from the debug
                                // text, and a false result reports no such named rule.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                String name = StringArgumentType.getString(ctx, "name");
                                int cd = IntegerArgumentType.getInteger(ctx, "cooldown");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setCooldownByName(district, name, cd);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set cooldown for [" + name + "] in " + district + " to " + cd), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such named rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )

            // set count (id or name)
            .then(Commands.m_82127_("setcount")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1,100))
                            .executes(ctx -> {
                                // Count counterpart of setcooldown. The argument bounds the value
                                // to 1–100, the same range addrule accepts, so an edited count
                                // stays within what addrule could have set.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                                int count = IntegerArgumentType.getInteger(ctx, "count");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setCount(district, id, count);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set count for " + district + " -> " + id + " to " + count), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )
            .then(Commands.m_82127_("setcountname")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1,100))
                            .executes(ctx -> {
                                // Looks up by rule name instead of mob ID; otherwise the flow and
                                // the 1/0 results match setcount.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                String name = StringArgumentType.getString(ctx, "name");
                                int count = IntegerArgumentType.getInteger(ctx, "count");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setCountByName(district, name, count);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set count for [" + name + "] in " + district + " to " + count), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such named rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )

            // set patrol (id or name)
            .then(Commands.m_82127_("setpatrol")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .then(Commands.m_82129_("patrol", BoolArgumentType.bool())
                            .executes(ctx -> {
                                // Patrol is a required bool here, unlike addrule where it is
                                // optional and defaults to false. The manager's boolean decides
                                // between the confirmation and the no such rule text.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                                boolean patrol = BoolArgumentType.getBool(ctx, "patrol");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setPatrol(district, id, patrol);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set patrol for " + district + " -> " + id + " to " + patrol), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )
            .then(Commands.m_82127_("setpatrolname")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .then(Commands.m_82129_("patrol", BoolArgumentType.bool())
                            .executes(ctx -> {
                                // Name-keyed form of setpatrol, with the same confirmation and
                                // failure pattern.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                String name = StringArgumentType.getString(ctx, "name");
                                boolean patrol = BoolArgumentType.getBool(ctx, "patrol");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setPatrolByName(district, name, patrol);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set patrol for [" + name + "] in " + district + " to " + patrol), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such named rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )

            // Set sound (id or name)
            .then(Commands.m_82127_("setsound")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .then(Commands.m_82129_("soundId", ResourceLocationArgument.m_106984_())
                            .suggests(SOUND_SUGGEST)
                            .executes(ctx -> {
                                // The sound ID is parsed only as a resource location, so any
                                // well-formed ID reaches setSound whether or not it appeared among
                                // the registry suggestions.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                                ResourceLocation sound = ResourceLocationArgument.m_107011_(ctx, "soundId");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setSound(district, id, sound);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set sound for " + district + " -> " + id + " to " + sound), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )
            .then(Commands.m_82127_("setsoundname")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .then(Commands.m_82129_("soundId", ResourceLocationArgument.m_106984_())
                            .suggests(SOUND_SUGGEST)
                            .executes(ctx -> {
                                // Name-keyed form of setsound: setSoundByName receives district,
                                // name and sound. A false result reports no such named rule and
                                // gives 0.
                                ServerLevel lvl = ctx.getSource().m_81372_();
                                String district = StringArgumentType.getString(ctx, "district");
                                String name = StringArgumentType.getString(ctx, "name");
                                ResourceLocation sound = ResourceLocationArgument.m_107011_(ctx, "soundId");
                                boolean ok = DistrictMobSpawnManager.get(lvl).setSoundByName(district, name, sound);
                                if (ok) {
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("Set sound for [" + name + "] in " + district + " to " + sound), true);
                                    return 1;
                                } else {
                                    ctx.getSource().m_81352_(Component.m_237113_("No such named rule"));
                                    return 0;
                                }
                            })
                        )
                    )
                )
            )

            // remove by id or name, clear
            .then(Commands.m_82127_("removerule")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .executes(ctx -> {
                            // removeRule is keyed on district and mob ID. The success text says
                            // rule(s) and carries no count, so this command does not report how
                            // many rules were removed.
                            ServerLevel lvl = ctx.getSource().m_81372_();
                            String district = StringArgumentType.getString(ctx, "district");
                            ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
                            boolean ok = DistrictMobSpawnManager.get(lvl).removeRule(district, id);
                            if (ok) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Removed rule(s) for " + district + " -> " + id), true);
                                return 1;
                            } else {
                                ctx.getSource().m_81352_(Component.m_237113_("No such rule"));
                                return 0;
                            }
                        })
                    )
                )
            )
            .then(Commands.m_82127_("removerulename")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .executes(ctx -> {
                            // Removes by rule name within the district. A false from
                            // removeRuleByName reports no such named rule and gives result 0.
                            ServerLevel lvl = ctx.getSource().m_81372_();
                            String district = StringArgumentType.getString(ctx, "district");
                            String name = StringArgumentType.getString(ctx, "name");
                            boolean ok = DistrictMobSpawnManager.get(lvl).removeRuleByName(district, name);
                            if (ok) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("Removed rule [" + name + "] in " + district), true);
                                return 1;
                            } else {
                                ctx.getSource().m_81352_(Component.m_237113_("No such named rule"));
                                return 0;
                            }
                        })
                    )
                )
            )
            .then(Commands.m_82127_("clearrules")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .executes(ctx -> {
                        // clearRules returns how many rules it removed, and the command returns 1
                        // whatever that number is. Clearing an empty district therefore still
                        // succeeds, with the text Cleared 0 rules.
                        ServerLevel lvl = ctx.getSource().m_81372_();
                        String district = StringArgumentType.getString(ctx, "district");
                        int n = DistrictMobSpawnManager.get(lvl).clearRules(district);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared " + n + " rules for " + district), true);
                        return 1;
                    })
                )
            )

            // show (named rule preview)
            .then(Commands.m_82127_("show")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests(RULE_NAME_SUGGEST)
                        .executes(DistrictSpawnCommands::showRulePreview)
                    )
                )
            )

            // debug all
            .then(Commands.m_82127_("debugall")
                .executes(ctx -> {
                    // Each line from debugAllRules goes out as its own message, with false as the
                    // second argument. The rule-changing commands pass true there instead. The
                    // result is 1 even when the list is empty.
                    ServerLevel lvl = ctx.getSource().m_81372_();
                    List<String> lines = DistrictMobSpawnManager.get(lvl).debugAllRules();
                    for (String s : lines) ctx.getSource().m_288197_(() -> Component.m_237113_(s), false);
                    return 1;
                })
            )

            // debug per district
            .then(Commands.m_82127_("debug")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .executes(ctx -> {
                        // Same per-line output as debugall but limited to one district.
                        // debugRulesFor is also what RULE_NAME_SUGGEST and showRulePreview call
                        // and parse.
                        ServerLevel lvl = ctx.getSource().m_81372_();
                        String district = StringArgumentType.getString(ctx, "district");
                        List<String> lines = DistrictMobSpawnManager.get(lvl).debugRulesFor(district);
                        for (String s : lines) ctx.getSource().m_288197_(() -> Component.m_237113_(s), false);
                        return 1;
                    })
                )
            )

            // force spawn (instant test)
            .then(Commands.m_82127_("force")
                .then(Commands.m_82129_("district", StringArgumentType.word())
                    .suggests(DISTRICT_SUGGEST)
                    .then(Commands.m_82129_("mobId", ResourceLocationArgument.m_106984_())
                        .suggests(MOB_SUGGEST)
                        .executes(ctx -> forceSpawn(ctx, 1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1,20))
                            .executes(ctx -> { int c = IntegerArgumentType.getInteger(ctx, "count"); return forceSpawn(ctx, c); })
                        )
                    )
                )
            )
        );

        // alias
        d.register(Commands.m_82127_("dspawn").requires(s -> s.m_6761_(2)).redirect(d.getRoot().getChild("districtspawn")));
    }

    // addrule path (supports cooldown-only, chance, patrol, useSpot, triggerRadius)
    private static int addFullRule(CommandContext<CommandSourceStack> ctx,
                                   boolean hasChance, boolean hasPatrol, boolean hasUseSpot, boolean hasTrigger) {
        // Shared path for the unnamed addrule forms. Each flag is true only when the matching
        // executes node sits at or past that argument, so hasTrigger implies the other three.
        // Example: addrule market minecraft:zombie 3 600 250 true stops at the patrol node and
        // passes (true, true, false, false), so useSpot and triggerRadius keep their defaults.
        ServerLevel lvl = ctx.getSource().m_81372_();
        String district = StringArgumentType.getString(ctx, "district");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        int cooldown = IntegerArgumentType.getInteger(ctx, "cooldown");
        // An omitted chance becomes 1000, the top of the 1–1000 range that the chance argument
        // accepts.
        int chance = hasChance ? IntegerArgumentType.getInteger(ctx, "chance") : 1000;
        // The && short-circuit matters. Without the patrol argument getBool would throw, so when
        // hasPatrol is false the argument is never read and patrol stays false.
        boolean patrol = hasPatrol && BoolArgumentType.getBool(ctx, "patrol");

        // Defaults for a rule tied to no spot: not anchored, coordinates 0, triggerRadius 0.
        // avoidPlayer is true on every path of this method.
        boolean anchored = false;
        double ax = 0, ay = 0, az = 0;
        int triggerRadius = 0;
        boolean avoidPlayer = true;

        // The player is fetched before useSpot is read, so any command that reaches the useSpot
        // argument needs a player source, whatever value was given. Otherwise the command sends
        // the error and returns 0 without touching the manager.
        if (hasUseSpot) {
            ServerPlayer sp;
            try { sp = ctx.getSource().m_81375_(); }
            catch (CommandSyntaxException ex) {
                ctx.getSource().m_81352_(Component.m_237113_("Must be a player to use useSpot=true."));
                return 0;
            }
            anchored = BoolArgumentType.getBool(ctx, "useSpot");
            // Only a true useSpot copies the player's current m_20185_, m_20186_ and m_20189_
            // values into ax, ay and az. A false useSpot keeps the zero defaults and anchored
            // false.
            if (anchored) { ax = sp.m_20185_(); ay = sp.m_20186_(); az = sp.m_20189_(); }
        }
        // Without a triggerRadius argument the radius stays 0. useSpot true on its own therefore
        // stores an anchor with r=0, and showRulePreview reports such a rule as having nothing to
        // draw when its debug line shows r=0.
        if (hasTrigger) {
            triggerRadius = IntegerArgumentType.getInteger(ctx, "triggerRadius");
        }

        // Calls the overload without a name. Every add path in this class passes null in the slot
        // after patrol.
        boolean ok = DistrictMobSpawnManager.get(lvl).addOrUpdateRule(
                district, id, count, cooldown, chance, patrol, null,
                anchored, ax, ay, az, triggerRadius, avoidPlayer
        );
        if (ok) {
            // The anchor part is appended only for anchored rules. The doubles print in Java's
            // default form, for example anchored=(12.5,64.0,-30.7) r=8. msg is captured by the
            // lambda passed to m_288197_.
            String msg = "Added rule: " + district + " -> " + id + " count=" + count + " cooldown=" + cooldown + " chance=" + chance + " patrol=" + patrol
                    + (anchored ? " anchored=(" + ax + "," + ay + "," + az + ") r=" + triggerRadius : "");
            ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to add rule"));
            return 0;
        }
    }

    // Named add path
    private static int addNamedRule(CommandContext<CommandSourceStack> ctx,
                                    boolean hasChance, boolean hasPatrol, boolean hasUseSpot, boolean hasTrigger) {
        // Mirrors addFullRule step for step and also reads the rule name from the name argument.
        // The flags mean the same things, and the same chance, patrol and useSpot defaults apply.
        ServerLevel lvl = ctx.getSource().m_81372_();
        String district = StringArgumentType.getString(ctx, "district");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");
        String name = StringArgumentType.getString(ctx, "name");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        int cooldown = IntegerArgumentType.getInteger(ctx, "cooldown");
        int chance = hasChance ? IntegerArgumentType.getInteger(ctx, "chance") : 1000;
        boolean patrol = hasPatrol && BoolArgumentType.getBool(ctx, "patrol");

        boolean anchored = false;
        double ax = 0, ay = 0, az = 0;
        int triggerRadius = 0;
        boolean avoidPlayer = true;

        // As in addFullRule, reaching the useSpot argument requires a player source, and this is
        // checked before the bool is read.
        if (hasUseSpot) {
            ServerPlayer sp;
            try { sp = ctx.getSource().m_81375_(); }
            catch (CommandSyntaxException ex) {
                ctx.getSource().m_81352_(Component.m_237113_("Must be a player to use useSpot=true."));
                return 0;
            }
            anchored = BoolArgumentType.getBool(ctx, "useSpot");
            if (anchored) { ax = sp.m_20185_(); ay = sp.m_20186_(); az = sp.m_20189_(); }
        }
        if (hasTrigger) {
            triggerRadius = IntegerArgumentType.getInteger(ctx, "triggerRadius");
        }

        // Uses the overload that takes the name right after district. The name-keyed commands,
        // including show, look rules up by this same name.
        boolean ok = DistrictMobSpawnManager.get(lvl).addOrUpdateRule(
                district, name, id, count, cooldown, chance, patrol, null,
                anchored, ax, ay, az, triggerRadius, avoidPlayer
        );
        if (ok) {
            // The text matches addFullRule's message plus the bracketed name. The lambda below
            // calls sb.toString() when it runs, and nothing appends after the anchor step, so it
            // sees the finished text.
            StringBuilder sb = new StringBuilder();
            sb.append("Added rule [").append(name).append("]: ").append(district).append(" -> ").append(id)
              .append(" count=").append(count).append(" cooldown=").append(cooldown)
              .append(" chance=").append(chance).append(" patrol=").append(patrol);
            if (anchored) sb.append(" anchored=(").append(ax).append(",").append(ay).append(",").append(az).append(") r=").append(triggerRadius);
            ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to add rule"));
            return 0;
        }
    }

    // Show circle preview of a named rule's anchor and trigger radius
    private static int showRulePreview(CommandContext<CommandSourceStack> ctx) {
        // Finds the named rule by scanning the district's debug lines. If the rule's text carries
        // an anchor and a radius above 0, it draws a ring of particles of that radius around the
        // anchor, plus a short column at the centre, in the source's level.
        ServerLevel lvl = ctx.getSource().m_81372_();
        String district = StringArgumentType.getString(ctx, "district");
        String name = StringArgumentType.getString(ctx, "name");

        List<String> lines = DistrictMobSpawnManager.get(lvl).debugRulesFor(district);
        RuleSnapshot snap = findRuleSnapshot(lines, name);
        // null means no debug line contained -> [name] followed by a space. That also covers a
        // district for which the manager lists no lines at all.
        if (snap == null) {
            ctx.getSource().m_81352_(Component.m_237113_("No such named rule in " + district + ": " + name));
            return 0;
        }
        // A rule parsed as anchored but with r=0 falls to the else branch. So does any rule whose
        // debug line lacks the anchored=(...) r=N text.
        if (snap.anchored && snap.radius > 0) {
            int r = snap.radius;
            // The ring gets 12 points per block of radius, clamped to 32–256. For example, r=1
            // gives 12, raised to 32; r=10 gives 120; r=64 gives 768, cut to 256.
            int points = Math.max(32, Math.min(256, r * 12));
            // The ring is drawn 0.1 above the anchor's parsed y value.
            double y = snap.ay + 0.1;
            for (int i = 0; i < points; i++) {
                // Spreads the points evenly over a full turn. With 120 points, i=30 gives an angle
                // of 2π·30/120 = π/2; cos is 0 and sin is 1 there, so the point lands at (ax, az +
                // r).
                double ang = (Math.PI * 2) * (i / (double) points);
                double x = snap.ax + Math.cos(ang) * r;
                double z = snap.az + Math.sin(ang) * r;
                lvl.m_8767_(ParticleTypes.f_123810_, x + 0.0, y, z + 0.0, 1, 0, 0, 0, 0);
            }
            // Four calls stacked above the anchor, at ay+0.2, +0.6, +1.0 and +1.4, mark the centre
            // itself.
            for (int i = 0; i < 4; i++) {
                lvl.m_8767_(ParticleTypes.f_123797_, snap.ax, snap.ay + 0.2 + i * 0.4, snap.az, 6, 0.05, 0.05, 0.05, 0);
            }
            // Coordinates are rounded to one decimal for the message only; the particles above
            // used the unrounded parsed values.
            ctx.getSource().m_288197_(() -> Component.m_237113_("Showing radius for [" + name + "] at (" + round(snap.ax) + ", " + round(snap.ay) + ", " + round(snap.az) + ") r=" + r), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("Rule [" + name + "] has no anchor/trigger radius to show."));
            return 0;
        }
    }

    /**
     * Rounds to one decimal place by scaling by 10. For example, 12.345 becomes 123.45, Math.round
     * gives 123, and the result is 12.3. Math.round rounds halves upward, so -1.25 becomes -12.5,
     * then -12, then -1.2.
     */
    private static double round(double v) { return Math.round(v * 10.0) / 10.0; }

    // Helpers to parse debug strings for names/anchors
    private static class RuleSnapshot { boolean anchored; double ax, ay, az; int radius; }

    /**
     * Collects rule names for suggestions. The pattern needs "-> [", then one or more characters
     * other than ], then "] ", so a line containing -> [gate_guard] followed by a space yields
     * gate_guard. Only the first match on each line counts and lines without one are skipped, so
     * the list is empty when no line carries a bracketed name.
     */
    private static List<String> parseRuleNamesFromDebug(List<String> lines) {
        List<String> out = new ArrayList<>();
        Pattern p = Pattern.compile("-> \\[([^\\]]+)] ");
        for (String s : lines) {
            Matcher m = p.matcher(s);
            if (m.find()) out.add(m.group(1));
        }
        return out;
    }

    private static RuleSnapshot findRuleSnapshot(List<String> lines, String name) {
        // Quoting the name makes any regex characters in it literal, so a.b matches only a.b. The
        // closing ] right after the name keeps gate from matching a line naming gate_guard.
        Pattern namePat = Pattern.compile("-> \\[" + Pattern.quote(name) + "] ");
        // The coordinate groups accept only digits, dots and minus signs, and the radius only
        // digits. For example, anchored=(10.5,64.0,-3.25) r=8 gives ax 10.5, ay 64.0, az -3.25 and
        // radius 8. A value printed in exponent form such as 1.0E7 fails the match, and the rule
        // then reads as unanchored.
        Pattern anchorPat = Pattern.compile("anchored=\\(([-0-9.]+),([-0-9.]+),([-0-9.]+)\\) r=([0-9]+)");
        // The first line carrying the name decides the result, and later lines with the same name
        // are ignored. null is returned when no line carries it.
        for (String s : lines) {
            if (!namePat.matcher(s).find()) continue;
            // The anchor pattern is searched on that same line only, so the anchor text counts
            // only when it shares a line with the name.
            Matcher m = anchorPat.matcher(s);
            RuleSnapshot snap = new RuleSnapshot();
            if (m.find()) {
                snap.anchored = true;
                snap.ax = Double.parseDouble(m.group(1));
                snap.ay = Double.parseDouble(m.group(2));
                snap.az = Double.parseDouble(m.group(3));
                snap.radius = Integer.parseInt(m.group(4));
            } else {
                snap.anchored = false; snap.radius = 0;
            }
            return snap;
        }
        return null;
    }

    /**
     * Test spawn around the caller: up to count attempts, each seeking a surface position near the
     * player and handing it to spawnOne for the given district and mob. Any exception while
     * fetching the player, not only CommandSyntaxException, ends with the players-only message and
     * result 0.
     */
    private static int forceSpawn(CommandContext<CommandSourceStack> ctx, int count) {
        ServerPlayer sp;
        try { sp = ctx.getSource().m_81375_(); }
        catch (Exception e) { ctx.getSource().m_81352_(Component.m_237113_("Players only.")); return 0; }

        // The level comes from the player through m_9236_, cast to ServerLevel, rather than from
        // the command source the other commands use.
        ServerLevel lvl = (ServerLevel) sp.m_9236_();
        String district = StringArgumentType.getString(ctx, "district");
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "mobId");

        int success = 0;
        for (int i = 0; i < count; i++) {
            // A fresh search runs on each attempt, from the player's m_20183_ value with the
            // arguments 2, 8 and 20. A null result skips that attempt, and it still counts against
            // the total.
            BlockPos pos = SafeSpawnUtil.findSurfaceSpawn(lvl, sp.m_20183_(), 2, 8, 20);
            if (pos == null) continue;
            // Only a true from spawnOne counts. Example: count 5, with one null position and one
            // false spawnOne, gives Forced 3/5 and result 1. The result is 0 only when every
            // attempt failed.
            if (DistrictMobSpawnManager.get(lvl).spawnOne(lvl, id, pos, district)) success++;
        }
        // A lambda may capture only effectively final locals, and success changes inside the loop,
        // so its final value is copied before the message lambda is built.
        int successFinal = success;
        String idStr = id.toString();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Forced " + successFinal + "/" + count + " spawns of " + idStr), true);
        return success > 0 ? 1 : 0;
    }
}
