/*
 * Registers the /district command tree with Brigadier and turns each subcommand into an edit of a
 * district held by the DistrictManager of the source's level. Most editing subcommands act on the
 * district named in a per-player selection map that new and select fill, so a player creates or
 * selects a district first and then adds vertices or sets properties. new and the vertex and
 * property edits call the manager's m_77762_ and then syncTo for the acting player before
 * replying. Three private helpers do the geometry: one picks a teleport point from the polygon's
 * area centroid, one tests a point with an even-odd crossing count, and one fills a biome over the
 * polygon by running fillbiome over square tiles and vertical slices.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.util.DebugParticles;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no instance state: every member is static, and the only mutable piece is the selection
 * map, which the command callbacks built in register read and write.
 */
public class DistrictCommands {

    /**
     * Holds each player's current selection, keyed by the player's UUID. It is one static map for
     * all levels. new and select put entries into it; remove clears every selection naming the
     * removed id.
     */
    private static final Map<UUID, String> SELECTED = new HashMap<>();
    /**
     * Returns the id this player last created or selected, or null when none is recorded or remove
     * cleared it. The id is not checked against any level's manager here, so callers still look it
     * up and handle a null district.
     */
    public static String getSelected(ServerPlayer sp)
    {
        return SELECTED.get(sp.m_20148_());
    }


    /**
     * Builds the whole tree under one root literal and registers it once at the end. Handlers
     * reply with a message and return 1 on success or 0 on a rejected input, and Brigadier uses
     * that value as the command's result.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires predicate with m_6761_(2) sits on the root, so it applies to every branch
        // below it; a source that fails it can neither run nor be offered any subcommand.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("district")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("help").executes(ctx -> {
                    // The text block is sent as one literal message and is not generated from the
                    // tree, so adding or renaming a branch below needs a matching edit here.
                    String s = """
District commands:
/district new <id> "<Display Name>"   - create & select
/district select <id>                  - select a district
/district add                          - add a vertex at your feet
/district undo                         - undo last vertex
/district vertex list                  - list vertices with index
/district vertex remove <index>        - remove a specific vertex
/district vertex set <index>           - move a vertex to your feet
/district done                         - close the polygon
/district priority <num>               - set draw priority (higher = on top)
/district weather <profile>            - clear|fog|storm|blizzard|...
/district overlay <type>               - off|snow|sand|ash|puddles|petals|ice|mud
/district theme <name>                 - rain_village|snow_village|...
/district show [seconds]               - outline selected
/district tp [id]                      - teleport to center of district
/district list                         - list all
/district remove <id>                  - delete
/district entermsg <text>              - set enter subtitle
/district entersound <sound_id>        - set stinger sound on enter
/district ambientloop <sound_id>       - set ambient/music sound
/district displaystyle <style>         - banner|cinematic|hud

// NEW:
/district difficulty <peaceful|easy|normal|hard|custom> [mult]
/district gamemode <inherit|survival|adventure|creative|spectator>
""";
                    // Replies through the command source with a supplier instead of messaging a
                    // player, so this branch reads no player from the source at all.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(s), false);
                    return 1;
                }))

                .then(Commands.m_82127_("new")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .then(Commands.m_82129_("display", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // The id argument is a single word, while display
                                            // takes the rest of the input as typed, so display
                                            // must stay the last argument and may contain spaces.
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            String id = StringArgumentType.getString(ctx, "id");
                                            String disp = StringArgumentType.getString(ctx, "display");
                                            var m = DistrictManager.get(lvl);
                                            // A false result from create is reported as an already
                                            // existing id. The selection is left unchanged in that
                                            // case, so a failed new does not move the player away
                                            // from the district they were editing.
                                            if (!m.create(id, disp)) {
                                                sp.m_5661_(Component.m_237113_("District id already exists."), false);
                                                return 0;

                                            }
                                            // Selecting the new id right away lets the next add or
                                            // property command act on it without a separate
                                            // select.
                                            SELECTED.put(sp.m_20148_(), id);
                                            sp.m_5661_(Component.m_237113_("Created & selected: " + id), false);
                                            // The m_77762_ then syncTo pair follows every vertex
                                            // and property edit in this tree; it runs after the
                                            // change, so syncTo works on the already changed
                                            // manager.
                                            m.m_77762_();
                                            m.syncTo(sp);
                                            return 1;
                                        }))))

                .then(Commands.m_82127_("select")
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions list every district id of the source's level
                                    // only, so ids from other levels are not offered even though
                                    // the selection map is shared across levels.
                                    ServerLevel lvl = c.getSource().m_81372_();
                                    var m = DistrictManager.get(lvl);
                                    return SharedSuggestionProvider.m_82970_(m.all().stream().map(d -> d.id).toList(), b);
                                })
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String id = StringArgumentType.getString(ctx, "id");
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    // The id is checked against this level's manager before it is
                                    // stored, so a selection names a district that existed when it
                                    // was set; later handlers still recheck because remove or a
                                    // change of level can leave it stale.
                                    if (m.getDistrict(id) == null) {
                                        sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                        return 0;
                                    }
                                    SELECTED.put(sp.m_20148_(), id);
                                    sp.m_5661_(Component.m_237113_("Selected: " + id), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("add").executes(ctx -> {
                    // Selection-based handlers share one guard order: selection present, then
                    // district found in the source's level, and only then the change. A selection
                    // made in another level fails the second check, unless this level holds a
                    // district with the same id, which is then the one edited.
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    String sel = SELECTED.get(sp.m_20148_());
                    if (sel == null) {
                        sp.m_5661_(Component.m_237113_("Select a district first (/district select <id>)."), false);
                        return 0;
                    }
                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                    var d = m.getDistrict(sel);
                    if (d == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }
                    // Both values handed to Point get 0.5 added, so a block at 10, 4 yields the
                    // vertex (10.5, 4.5), the middle of that block.
                    BlockPos p = sp.m_20183_();
                    // Vertices are appended at the end. List order is edge order, and the loops in
                    // findTeleportSpot and pointInPolygon join the last vertex back to the first.
                    d.polygon.add(new DistrictManager.Point(p.m_123341_() + 0.5, p.m_123343_() + 0.5));
                    // recomputeBounds follows every change to the polygon list in this tree, so
                    // whatever it derives from the vertices is refreshed before m_77762_ and
                    // syncTo run.
                    d.recomputeBounds();
                    m.m_77762_();
                    m.syncTo(sp);

                    sp.m_5661_(Component.m_237113_("Added vertex. Count: " + d.polygon.size()), false);
                    return 1;
                }))

                .then(Commands.m_82127_("vertex")
                        .then(Commands.m_82127_("list").executes(ctx -> {
                            // vertex list, remove and set use getSelected instead of reading the
                            // map directly; the two lookups give the same result.
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            String sel = getSelected(sp);
                            if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                            ServerLevel lvl = ctx.getSource().m_81372_();
                            DistrictManager m = DistrictManager.get(lvl);
                            DistrictManager.District dist = m.getDistrict(sel);
                            if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                            // Vertices are numbered from 1, the same numbering vertex remove and
                            // vertex set accept, and coordinates are rounded to one decimal; an
                            // empty polygon prints only the heading line.
                            StringBuilder sb = new StringBuilder("Vertices for ").append(dist.id).append(":\n");
                            for (int i = 0; i < dist.polygon.size(); i++) {
                                var pt = dist.polygon.get(i);
                                sb.append(i + 1).append(": ")
                                        .append(String.format("(%.1f, %.1f)", pt.x(), pt.z()))
                                        .append("\n");
                            }
                            sp.m_5661_(Component.m_237113_(sb.toString()), false);
                            return 1;
                        }))

                        .then(Commands.m_82127_("remove")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .suggests((c, b) -> {
                                            CommandSourceStack src = c.getSource();
                                            // Suggestions read the player through m_230896_ and
                                            // return an empty builder on null, as they do on a
                                            // missing selection or district, so these cases give
                                            // no suggestions instead of an error.
                                            ServerPlayer sp = src.m_230896_();
                                            if (sp == null) return b.buildFuture();
                                            String sel = getSelected(sp);
                                            if (sel == null) return b.buildFuture();
                                            DistrictManager m = DistrictManager.get(src.m_81372_());
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist == null) return b.buildFuture();
                                            // Offers 1 through the current vertex count, for
                                            // example 1, 2, 3 and 4 for a four-vertex polygon.
                                            for (int i = 1; i <= dist.polygon.size(); i++) b.suggest(String.valueOf(i));
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            String sel = getSelected(sp);
                                            if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            DistrictManager m = DistrictManager.get(lvl);
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                            // The argument is 1-based and at least 1 after
                                            // parsing; subtracting 1 gives the list index, and the
                                            // upper bound check catches numbers past the current
                                            // count, such as 5 on a four-vertex polygon.
                                            int idx = IntegerArgumentType.getInteger(ctx, "index") - 1;
                                            if (idx < 0 || idx >= dist.polygon.size()) {
                                                sp.m_5661_(Component.m_237113_("Index out of range. Use /district vertex list to see indexes."), false);
                                                return 0;
                                            }
                                            // Removing by index shifts later vertices down by one,
                                            // so the numbers shown by vertex list change after
                                            // each removal: removing #2 of four makes the old #3
                                            // the new #2.
                                            dist.polygon.remove(idx);
                                            dist.recomputeBounds();
                                            m.m_77762_();
                                            m.syncTo(sp);
                                            sp.m_5661_(Component.m_237113_("Removed vertex #" + (idx + 1) + ". Count: " + dist.polygon.size()), false);
                                            return 1;
                                        })))

                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .suggests((c, b) -> {
                                            CommandSourceStack src = c.getSource();
                                            ServerPlayer sp = src.m_230896_();
                                            if (sp == null) return b.buildFuture();
                                            String sel = getSelected(sp);
                                            if (sel == null) return b.buildFuture();
                                            DistrictManager m = DistrictManager.get(src.m_81372_());
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist == null) return b.buildFuture();
                                            for (int i = 1; i <= dist.polygon.size(); i++) b.suggest(String.valueOf(i));
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            String sel = getSelected(sp);
                                            if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            DistrictManager m = DistrictManager.get(lvl);
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                            // Same 1-based conversion and range check as vertex
                                            // remove, against the count at the moment the command
                                            // runs.
                                            int idx = IntegerArgumentType.getInteger(ctx, "index") - 1;
                                            if (idx < 0 || idx >= dist.polygon.size()) {
                                                sp.m_5661_(Component.m_237113_("Index out of range. Use /district vertex list to see indexes."), false);
                                                return 0;
                                            }
                                            BlockPos p = sp.m_20183_();
                                            // Replaces the vertex in place with the same
                                            // centered-block rule as add, so order and count stay
                                            // the same and only the two edges meeting at that
                                            // vertex move.
                                            dist.polygon.set(idx, new DistrictManager.Point(p.m_123341_() + 0.5, p.m_123343_() + 0.5));
                                            dist.recomputeBounds();
                                            m.m_77762_();
                                            m.syncTo(sp);
                                            sp.m_5661_(Component.m_237113_("Moved vertex #" + (idx + 1) + " to your position."), false);
                                            return 1;
                                        }))))

                .then(Commands.m_82127_("undo").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    String sel = SELECTED.get(sp.m_20148_());
                    if (sel == null) {
                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                        return 0;
                    }
                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                    var d = m.getDistrict(sel);
                    if (d == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }
                    // An empty polygon is rejected here so that size() - 1 below is never -1.
                    if (d.polygon.isEmpty()) {
                        sp.m_5661_(Component.m_237113_("No points to undo."), false);
                        return 0;
                    }
                    // undo drops whatever vertex is currently last. It keeps no history of vertex
                    // set or vertex remove, so after those it removes the end of the list, not the
                    // last change.
                    d.polygon.remove(d.polygon.size() - 1);
                    d.recomputeBounds();
                    m.m_77762_();
                    m.syncTo(sp);

                    sp.m_5661_(Component.m_237113_("Removed last point. Count: " + d.polygon.size()), false);
                    return 1;
                }))

                .then(Commands.m_82127_("done").executes(ctx -> {
                    ServerPlayer sp = ctx.getSource().m_81375_();
                    String sel = SELECTED.get(sp.m_20148_());
                    if (sel == null) {
                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                        return 0;
                    }
                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                    var d = m.getDistrict(sel);
                    if (d == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }
                    // done only checks for three or more vertices and refreshes; it sets no closed
                    // flag, since the geometry helpers already wrap from the last vertex to the
                    // first.
                    if (d.polygon.size() < 3) {
                        sp.m_5661_(Component.m_237113_("Need at least 3 points."), false);
                        return 0;
                    }
                    // recomputeBounds runs again even though done changes no vertex, followed by
                    // the usual m_77762_ and syncTo.
                    d.recomputeBounds();
                    m.m_77762_();
                    m.syncTo(sp);

                    sp.m_5661_(Component.m_237113_("Closed polygon for " + d.id), false);
                    return 1;
                }))

                .then(Commands.m_82127_("priority")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0))
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("0","10","20","50","100"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = getSelected(sp);
                                    if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    DistrictManager.District dist = m.getDistrict(sel);
                                    if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                    // The argument type rejects negative numbers during parsing,
                                    // so values set here are zero or more; the suggested numbers
                                    // are only hints, and any integer from 0 up is accepted.
                                    int v = IntegerArgumentType.getInteger(ctx, "value");
                                    dist.priority = v;
                                    m.m_77762_();
                                    m.syncTo(sp);
                                    sp.m_5661_(Component.m_237113_("Priority for " + dist.id + " set to " + v + " (higher = on top)."), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("weather")
                        .then(Commands.m_82129_("profile", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of(
                                        "clear","mist","fog","heavyfog","overcast_dark","overcast_rain","storm",
                                        "neon_rain","blizzard","sandstorm","ashfall","amber_dusk","cursed_veil",
                                        "midnight_rain","super_fog","thunderburst","void_storm","blood_mist",
                                        "aurora_night","toxic_haze","crystal_dawn","ember_fall","monsoon",
                                        "typhoon","eclipse","polar_whiteout","urban_smog","desert_mirage","abyssal_depths"
                                ), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    if (d == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }
                                    // The profile word is stored exactly as typed, without
                                    // lowercasing or checking it against the suggestion list, so
                                    // any single word is accepted.
                                    d.weatherProfile = StringArgumentType.getString(ctx, "profile");
                                    m.m_77762_();
                                    m.syncTo(sp);

                                    sp.m_5661_(Component.m_237113_("Weather set to " + d.weatherProfile), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("night")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("on","off","toggle"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = getSelected(sp);
                                    if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    DistrictManager.District dist = m.getDistrict(sel);
                                    if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                    // Input is lowercased before matching, so ON and On behave
                                    // like on; an unknown word returns 0 before m_77762_ or syncTo
                                    // runs, leaving both flags unchanged.
                                    String mode = StringArgumentType.getString(ctx, "mode").toLowerCase();
                                    switch (mode) {
                                        // on and toggle-to-true clear forceClientDay, so these
                                        // branches never leave both forced modes set; off clears
                                        // only the night flag. Example: day on, then night toggle,
                                        // gives night true and day false.
                                        case "on" -> { dist.forceClientNight = true; dist.forceClientDay = false; }
                                        case "off" -> dist.forceClientNight = false;
                                        case "toggle" -> { boolean next = !dist.forceClientNight; dist.forceClientNight = next; if (next) dist.forceClientDay = false; }
                                        default -> { sp.m_5661_(Component.m_237113_("Use on|off|toggle"), false); return 0; }
                                    }
                                    m.m_77762_();
                                    m.syncTo(sp);
                                    sp.m_5661_(Component.m_237113_("Client-night for " + dist.id + " = " + dist.forceClientNight), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("day")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("on","off","toggle"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = getSelected(sp);
                                    if (sel == null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    DistrictManager.District dist = m.getDistrict(sel);
                                    if (dist == null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                    String mode = StringArgumentType.getString(ctx, "mode").toLowerCase();
                                    switch (mode) {
                                        // Mirror of the night branch with the two flags swapped:
                                        // turning day on clears night, and off touches only the
                                        // day flag.
                                        case "on" -> { dist.forceClientDay = true; dist.forceClientNight = false; }
                                        case "off" -> dist.forceClientDay = false;
                                        case "toggle" -> { boolean next = !dist.forceClientDay; dist.forceClientDay = next; if (next) dist.forceClientNight = false; }
                                        default -> { sp.m_5661_(Component.m_237113_("Use on|off|toggle"), false); return 0; }
                                    }
                                    m.m_77762_();
                                    m.syncTo(sp);
                                    sp.m_5661_(Component.m_237113_("Client-day for " + dist.id + " = " + dist.forceClientDay), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("overlay")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("off","snow","sand","ash","puddles","petals","ice","mud"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    // A missing district ends with 0 and no message here, unlike
                                    // most other handlers.
                                    if (d == null) return 0;

                                    // Unknown words fall through to NONE instead of being
                                    // rejected, so off and any other unlisted word both clear the
                                    // overlay; the reply prints the enum name, such as SNOW or
                                    // NONE.
                                    String t = StringArgumentType.getString(ctx, "type").toLowerCase();
                                    DistrictManager.District.Overlay overlay = switch (t) {
                                        case "snow" -> DistrictManager.District.Overlay.SNOW;
                                        case "sand" -> DistrictManager.District.Overlay.SAND;
                                        case "ash" -> DistrictManager.District.Overlay.ASH;
                                        case "puddles" -> DistrictManager.District.Overlay.PUDDLES;
                                        case "petals" -> DistrictManager.District.Overlay.PETALS;
                                        case "ice" -> DistrictManager.District.Overlay.ICE;
                                        case "mud" -> DistrictManager.District.Overlay.MUD;
                                        default -> DistrictManager.District.Overlay.NONE;
                                    };
                                    d.overlay = overlay;
                                    m.m_77762_();
                                    m.syncTo(sp);

                                    sp.m_5661_(Component.m_237113_("Overlay set to " + d.overlay), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("theme")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                                        Arrays.stream(DistrictManager.District.Theme.values())
                                                .map(Enum::name).map(String::toLowerCase).toList(), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    DistrictManager m = DistrictManager.get(ctx.getSource().m_81372_());
                                    DistrictManager.District d = m.getDistrict(sel);
                                    if (d == null) return 0;

                                    // Suggestions are the Theme constant names in lowercase, and
                                    // the input is uppercased back before valueOf, so a suggested
                                    // lowercase name and its uppercase form pick the same
                                    // constant.
                                    String name = StringArgumentType.getString(ctx, "name").toUpperCase();
                                    try {
                                        // valueOf throws IllegalArgumentException for a name that
                                        // is not a constant, and the catch turns that into a
                                        // message and a 0 result; applyTheme and the sync run only
                                        // after a successful lookup.
                                        var theme = DistrictManager.District.Theme.valueOf(name);
                                        DistrictManager.applyTheme(d, theme);
                                        m.m_77762_();
                                        m.syncTo(sp);

                                        sp.m_5661_(Component.m_237113_("Applied theme: " + theme.name()), false);
                                        return 1;
                                    } catch (IllegalArgumentException ex) {
                                        sp.m_5661_(Component.m_237113_("Unknown theme."), false);
                                        return 0;
                                    }
                                })))

                .then(Commands.m_82127_("biome")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("biome", ResourceLocationArgument.m_106984_())
                                        .suggests((c, b) -> {
                                            var server = c.getSource().m_81377_();

                                            // Suggestions are the keys of the registry reached
                                            // through m_206579_ and m_175515_ for
                                            // Registries.f_256952_, read again on each suggestion
                                            // request.
                                            var keys = server.m_206579_()
                                                    .m_175515_(Registries.f_256952_)
                                                    .m_6566_();
                                            return SharedSuggestionProvider.m_82926_(keys, b);
                                        })
                                        .executes(ctx -> {
                                            CommandSourceStack src = ctx.getSource();
                                            ServerPlayer sp = src.m_81375_();
                                            ServerLevel lvl = src.m_81372_();
                                            String sel = getSelected(sp);
                                            if (sel == null) {
                                                sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                                return 0;
                                            }
                                            DistrictManager m = DistrictManager.get(lvl);
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist == null) {
                                                sp.m_5661_(Component.m_237113_("No such district."), false);
                                                return 0;
                                            }

                                            // The bare biome form uses a tile step of 16; the
                                            // optional step argument below accepts 4 to 32 and
                                            // otherwise does the same work.
                                            ResourceLocation rl = ResourceLocationArgument.m_107011_(ctx, "biome");
                                            // The returned number counts tiles whose center fell
                                            // inside the district, not blocks changed, and the
                                            // reply prefixes it with a tilde.
                                            int tiles = fillBiomePolygon(lvl, src, dist, rl.toString(), 16);
                                            sp.m_5661_(Component.m_237113_("Biome set to " + rl + " in ~" + tiles + " tiles."), false);
                                            return 1;
                                        })
                                        .then(Commands.m_82129_("step", IntegerArgumentType.integer(4, 32))
                                                .executes(ctx -> {
                                                    CommandSourceStack src = ctx.getSource();
                                                    ServerPlayer sp = src.m_81375_();
                                                    ServerLevel lvl = src.m_81372_();
                                                    String sel = getSelected(sp);
                                                    if (sel == null) {
                                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                                        return 0;
                                                    }
                                                    DistrictManager m = DistrictManager.get(lvl);
                                                    DistrictManager.District dist = m.getDistrict(sel);
                                                    if (dist == null) {
                                                        sp.m_5661_(Component.m_237113_("No such district."), false);
                                                        return 0;
                                                    }
                                                    ResourceLocation rl = ResourceLocationArgument.m_107011_(ctx, "biome");
                                                    String biomeId = rl.toString();
                                                    int step = IntegerArgumentType.getInteger(ctx, "step");
                                                    // Identical to the bare form except that the parsed
                                                    // step sets both the tile width and, through
                                                    // fillBiomePolygon, the vertical slice height.
                                                    int tiles = fillBiomePolygon(lvl, src, dist, biomeId, step);
                                                    sp.m_5661_(Component.m_237113_("Biome set to " + biomeId + " in ~" + tiles + " tiles (step " + step + ")."), false);
                                                    return 1;
                                                }))))

                        .then(Commands.m_82127_("snapshot").executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Biome snapshot: not implemented in v1."), false);
                            return 1;
                        }))
                        .then(Commands.m_82127_("restore").executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Biome restore: not implemented in v1."), false);
                            return 1;
                        }))
                )

                .then(Commands.m_82127_("entermsg")
                        .then(Commands.m_82129_("text", StringArgumentType.greedyString()).executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            String sel = SELECTED.get(sp.m_20148_());
                            if (sel == null) {
                                sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                return 0;
                            }

                            var m = DistrictManager.get(ctx.getSource().m_81372_());
                            var d = m.getDistrict(sel);
                            if (d == null) {
                                sp.m_5661_(Component.m_237113_("No such district."), false);
                                return 0;
                            }

                            // greedyString keeps spaces and the rest of the line, so the subtitle
                            // can be a whole sentence; nothing here limits its length.
                            d.enterSubtitle = StringArgumentType.getString(ctx, "text");
                            m.m_77762_();
                            m.syncTo(sp);
                            sp.m_5661_(Component.m_237113_("Enter subtitle set for " + d.id), false);
                            return 1;
                        })))

                .then(Commands.m_82127_("entersound")
                        .then(Commands.m_82129_("sound", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> {
                                    // Suggestions come from the Forge sound event registry, but
                                    // the argument accepts any resource location, so an id that is
                                    // not in the registry is stored as well.
                                    List<String> all = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                                            .map(ResourceLocation::toString).toList();
                                    return SharedSuggestionProvider.m_82970_(all, b);
                                })
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    if (d == null) {
                                        sp.m_5661_(Component.m_237113_("No such district."), false);
                                        return 0;
                                    }
                                    // The id is stored in its string form, namespace and path
                                    // joined by a colon.
                                    String soundId = ResourceLocationArgument.m_107011_(ctx, "sound").toString();
                                    d.enterStinger = soundId;
                                    m.m_77762_();
                                    m.syncTo(sp);

                                    sp.m_5661_(Component.m_237113_("Enter stinger set to " + soundId), false);
                                    return 1;
                                })))


                .then(Commands.m_82127_("ambientloop")
                        .then(Commands.m_82129_("sound", ResourceLocationArgument.m_106984_())
                                .suggests((c, b) -> {
                                    List<String> all = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                                            .map(ResourceLocation::toString).toList();
                                    return SharedSuggestionProvider.m_82970_(all, b);
                                })
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    if (d == null) {
                                        sp.m_5661_(Component.m_237113_("No such district."), false);
                                        return 0;
                                    }
                                    // Same handling as entersound, writing to ambientLoop instead
                                    // of enterStinger.
                                    String soundId = ResourceLocationArgument.m_107011_(ctx, "sound").toString();
                                    d.ambientLoop = soundId;
                                    m.m_77762_();
                                    m.syncTo(sp);

                                    sp.m_5661_(Component.m_237113_("Ambient loop set to " + soundId), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("displaystyle")
                        .then(Commands.m_82129_("style", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("banner","cinematic","hud"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    if (d == null) {
                                        sp.m_5661_(Component.m_237113_("No such district."), false);
                                        return 0;
                                    }
                                    // Lowercased first, then checked against the three accepted
                                    // names, so HUD is stored as hud, and anything else returns 0
                                    // before any change.
                                    String style = StringArgumentType.getString(ctx, "style").toLowerCase();
                                    if (!(style.equals("banner") || style.equals("cinematic") || style.equals("hud"))) {
                                        sp.m_5661_(Component.m_237113_("Unknown style. Use banner|cinematic|hud"), false);
                                        return 0;
                                    }
                                    d.displayStyle = style;
                                    m.m_77762_();
                                    m.syncTo(sp);

                                    sp.m_5661_(Component.m_237113_("Display style set to " + style), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("show")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            String sel = SELECTED.get(sp.m_20148_());
                            if (sel == null) {
                                sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                return 0;
                            }
                            var m = DistrictManager.get(ctx.getSource().m_81372_());
                            var d = m.getDistrict(sel);
                            if (d == null) {
                                sp.m_5661_(Component.m_237113_("No such district."), false);
                                return 0;
                            }
                            // The seconds form below passes seconds times 20, so the 200 here
                            // matches the ten seconds named in the reply.
                            DebugParticles.outlinePolygon(ctx.getSource().m_81372_(), d.polygon, 200);
                            sp.m_5661_(Component.m_237113_("Showing outline for ~10s."), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 120))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    int sec = IntegerArgumentType.getInteger(ctx, "seconds");
                                    String sel = SELECTED.get(sp.m_20148_());
                                    if (sel == null) {
                                        sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                        return 0;
                                    }
                                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                                    var d = m.getDistrict(sel);
                                    if (d == null) {
                                        sp.m_5661_(Component.m_237113_("No such district."), false);
                                        return 0;
                                    }
                                    // The seconds argument is limited to 1 through 120 during
                                    // parsing, so the value passed ranges from 20 to 2400.
                                    DebugParticles.outlinePolygon(ctx.getSource().m_81372_(), d.polygon, sec * 20);
                                    sp.m_5661_(Component.m_237113_("Showing outline for " + sec + "s."), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("tp")
                        .executes(ctx -> {
                            ServerPlayer sp = ctx.getSource().m_81375_();
                            // The form without an id depends on the selection; the form with an id
                            // below does not.
                            String sel = getSelected(sp);
                            if (sel == null) {
                                sp.m_5661_(Component.m_237113_("Select a district first."), false);
                                return 0;
                            }
                            ServerLevel lvl = ctx.getSource().m_81372_();
                            DistrictManager m = DistrictManager.get(lvl);
                            DistrictManager.District dist = m.getDistrict(sel);
                            if (dist == null) {
                                sp.m_5661_(Component.m_237113_("No such district."), false);
                                return 0;
                            }
                            BlockPos to = findTeleportSpot(lvl, dist);
                            // 0.5 is added to the first and third coordinates of the spot to land
                            // in the middle of the block, and the player's own m_146908_ and
                            // m_146909_ values are passed back unchanged.
                            sp.m_8999_(lvl, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, sp.m_146908_(), sp.m_146909_());
                            sp.m_5661_(Component.m_237113_("Teleported to district: " + dist.id), false);
                            return 1;
                        })
                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    ServerLevel lvl = c.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    List<String> ids = m.all().stream().map(d -> d.id).toList();
                                    return SharedSuggestionProvider.m_82970_(ids, b);
                                })
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String id = StringArgumentType.getString(ctx, "id");
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    // With an explicit id the district is looked up directly in
                                    // this level, and the selection is neither read nor changed.
                                    DistrictManager.District dist = m.getDistrict(id);
                                    if (dist == null) {
                                        sp.m_5661_(Component.m_237113_("No such district: " + id), false);
                                        return 0;
                                    }
                                    BlockPos to = findTeleportSpot(lvl, dist);
                                    sp.m_8999_(lvl, to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5, sp.m_146908_(), sp.m_146909_());
                                    sp.m_5661_(Component.m_237113_("Teleported to district: " + dist.id), false);
                                    return 1;
                                })))

                .then(Commands.m_82127_("list").executes(ctx -> {
                    var m = DistrictManager.get(ctx.getSource().m_81372_());
                    StringBuilder sb = new StringBuilder("Districts: ");
                    // Each entry ends with a comma and a space, the last one included; an empty
                    // manager prints just the heading. gameMode and difficulty appear as
                    // lowercased enum names, the same words the gamemode and difficulty commands
                    // accept.
                    for (var d : m.all()) {
                        sb.append(d.id).append(" (").append(d.display).append(") pr=").append(d.priority)
                                .append(" gm=").append(d.gameMode.name().toLowerCase())
                                .append(" diff=").append(d.difficulty.name().toLowerCase())
                                .append(", ");
                    }
                    // All entries go out as one message through the source, so this branch reads
                    // no player, and the message grows with the number of districts.
                    ctx.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
                    return 1;
                }))

                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(ctx -> {
                            var m = DistrictManager.get(ctx.getSource().m_81372_());
                            // remove() reports whether the id existed; a selection naming it is cleared.
                            String id = StringArgumentType.getString(ctx, "id");
                            boolean ok = m.remove(id);
                            // removeIf on the values view deletes the matching entries from the
                            // map itself, so every player whose selection named this id loses it,
                            // including selections made while in another level with a district of
                            // the same id.
                            if (ok) SELECTED.values().removeIf(id::equals);
                            ctx.getSource().m_288197_(() -> Component.m_237113_(ok ? "Removed." : "Not found."), false);
                            return ok ? 1 : 0;
                        })))

                // --- difficulty/gamemode commands ---

                .then(Commands.m_82127_("difficulty")
                        .then(Commands.m_82129_("value", StringArgumentType.word())
                                .suggests((c,b) -> SharedSuggestionProvider.m_82970_(List.of("peaceful","easy","normal","hard","custom"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = getSelected(sp);
                                    if (sel==null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    DistrictManager.District dist = m.getDistrict(sel);
                                    if (dist==null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                    // Matching is on the lowercased word, and an unknown word
                                    // returns 0 with the old difficulty kept. Choosing custom
                                    // without a number keeps whatever difficultyMult is already
                                    // stored, and the reply prints it.
                                    String v = StringArgumentType.getString(ctx, "value").toLowerCase();
                                    switch (v) {
                                        case "peaceful" -> dist.difficulty = DistrictManager.District.Difficulty.PEACEFUL;
                                        case "easy"     -> dist.difficulty = DistrictManager.District.Difficulty.EASY;
                                        case "normal"   -> dist.difficulty = DistrictManager.District.Difficulty.NORMAL;
                                        case "hard"     -> dist.difficulty = DistrictManager.District.Difficulty.HARD;
                                        case "custom"   -> dist.difficulty = DistrictManager.District.Difficulty.CUSTOM;
                                        default -> { sp.m_5661_(Component.m_237113_("Use peaceful|easy|normal|hard|custom"), false); return 0; }
                                    }
                                    m.m_77762_(); m.syncTo(sp);
                                    sp.m_5661_(Component.m_237113_("Difficulty set to "+dist.difficulty.name().toLowerCase() + (dist.difficulty== DistrictManager.District.Difficulty.CUSTOM ? " (mult="+dist.difficultyMult+")" : "")), false);
                                    return 1;
                                })
                                .then(Commands.m_82129_("mult", IntegerArgumentType.integer(0))
                                        .executes(ctx -> {
                                            ServerPlayer sp = ctx.getSource().m_81375_();
                                            String sel = getSelected(sp);
                                            if (sel==null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                            ServerLevel lvl = ctx.getSource().m_81372_();
                                            DistrictManager m = DistrictManager.get(lvl);
                                            DistrictManager.District dist = m.getDistrict(sel);
                                            if (dist==null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                            int raw = IntegerArgumentType.getInteger(ctx, "mult"); // 170 = 1.70
                                            // This executor never reads the value word, so any
                                            // word followed by a number, for example easy 150,
                                            // sets CUSTOM with a multiplier of 1.5.
                                            dist.difficulty = DistrictManager.District.Difficulty.CUSTOM;
                                            // Dividing by 100.0 rather than 100 keeps the
                                            // fraction, so 5 becomes 0.05 instead of 0.
                                            dist.difficultyMult = Math.max(0.0, raw / 100.0);
                                            m.m_77762_(); m.syncTo(sp);
                                            sp.m_5661_(Component.m_237113_("Difficulty set to custom, mult="+dist.difficultyMult), false);
                                            return 1;
                                        }))))

                .then(Commands.m_82127_("gamemode")
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((c,b) -> SharedSuggestionProvider.m_82970_(List.of("inherit","survival","adventure","creative","spectator"), b))
                                .executes(ctx -> {
                                    ServerPlayer sp = ctx.getSource().m_81375_();
                                    String sel = getSelected(sp);
                                    if (sel==null) { sp.m_5661_(Component.m_237113_("Select a district first."), false); return 0; }
                                    ServerLevel lvl = ctx.getSource().m_81372_();
                                    DistrictManager m = DistrictManager.get(lvl);
                                    DistrictManager.District dist = m.getDistrict(sel);
                                    if (dist==null) { sp.m_5661_(Component.m_237113_("No such district."), false); return 0; }

                                    // Same pattern as difficulty: a lowercased match, and an
                                    // unknown word returns 0 before the stored mode is touched.
                                    String gm = StringArgumentType.getString(ctx, "mode").toLowerCase();
                                    switch (gm) {
                                        case "inherit" -> dist.gameMode = DistrictManager.District.GameMode.INHERIT;
                                        case "survival" -> dist.gameMode = DistrictManager.District.GameMode.SURVIVAL;
                                        case "adventure" -> dist.gameMode = DistrictManager.District.GameMode.ADVENTURE;
                                        case "creative" -> dist.gameMode = DistrictManager.District.GameMode.CREATIVE;
                                        case "spectator" -> dist.gameMode = DistrictManager.District.GameMode.SPECTATOR;
                                        default -> { sp.m_5661_(Component.m_237113_("Use inherit|survival|adventure|creative|spectator"), false); return 0; }
                                    }
                                    m.m_77762_(); m.syncTo(sp);
                                    sp.m_5661_(Component.m_237113_("Game mode set to "+dist.gameMode.name().toLowerCase()), false);
                                    return 1;
                                })));

        // The tree is built and registered once here from the finished root, so every branch must
        // be chained onto root before this call.
        dispatcher.register(root);
    }

    /**
     * Returns a block position above ground inside or near the polygon: the area centroid, moved
     * to a nearby inside grid point when the centroid falls outside, then raised to the top of
     * that column's heightmap.
     */
    private static BlockPos findTeleportSpot(ServerLevel lvl, DistrictManager.District d) {
        List<DistrictManager.Point> pts = d.polygon;
        // With no vertices there is nothing to average, so the position from m_220360_ is returned
        // as is.
        if (pts.isEmpty()) return lvl.m_220360_();
        double cx=0, cz=0, area=0;
        // The loop is the shoelace sum: area collects twice the signed area, and cx and cz the
        // first moments. For the square (0,0), (10,0), (10,10), (0,10) it ends with area 200 and
        // cx = cz = 3000.
        for (int i=0;i<pts.size();i++){
            var a = pts.get(i);
            var b = pts.get((i+1)%pts.size());
            double cross = a.x()*b.z() - b.x()*a.z();
            area += cross;
            cx += (a.x()+b.x())*cross;
            cz += (a.z()+b.z())*cross;
        }
        // Each moment divided by three times the doubled area gives the centroid; for the square
        // that is 3000 / 600 = 5, so (5, 5). A clockwise order flips the sign of all three sums,
        // so the quotient does not change. Below the 1e-6 threshold it averages the vertices
        // instead, and for one or two vertices the loop sums are zero, so (0,0) and (4,2) give
        // (2,1).
        if (Math.abs(area) > 1e-6) { cx /= 3*area; cz /= 3*area; }
        else { for (var p: pts) { cx += p.x(); cz += p.z(); } cx/=pts.size(); cz/=pts.size(); }

        // A concave shape such as an L can have its centroid outside, so the centroid is only kept
        // as is when pointInPolygon accepts it.
        if (!pointInPolygon(d, cx, cz)) {
            outer:
            for (int r=2; r<=32; r+=2) {
                // Rings grow from half-width 2 to 32 in steps of 2, probing every even offset in
                // the square, inner offsets from smaller rings included; the first inside point
                // ends both loops through the label. If no probe lands inside, cx and cz keep the
                // centroid.
                for (int dx=-r; dx<=r; dx+=2) {
                    for (int dz=-r; dz<=r; dz+=2) {
                        double x = cx + dx, z = cz + dz;
                        if (pointInPolygon(d, x, z)) { cx=x; cz=z; break outer; }
                    }
                }
            }
        }

        // Flooring instead of a plain cast keeps negative coordinates in the right block: -0.5
        // floors to -1, whereas an int cast would give 0.
        int bx = (int)Math.floor(cx);
        int bz = (int)Math.floor(cz);
        // MOTION_BLOCKING_NO_LEAVES leaves leaves out of the column height.
        int by = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A height below m_141937_ is replaced by the Y of the m_220360_ position, and the
        // returned position sits one block above the chosen height.
        if (by < lvl.m_141937_()) by = lvl.m_220360_().m_123342_();
        return new BlockPos(bx, by + 1, bz);
    }

    /**
     * Even-odd test on the district's vertex list: a ray from the point toward increasing x flips
     * inside at each edge it crosses, so an odd count means inside. For the 10 by 10 square and
     * (5,5), only the edge at x = 10 lies to the right of the point, giving one crossing and true.
     */
    private static boolean pointInPolygon(DistrictManager.District d, double x, double z) {
        boolean inside = false;
        var pts = d.polygon;
        // j trails i by one and starts at the last vertex, so the first pair tested is the closing
        // edge from last to first; with no vertices the loop never runs and the result is false.
        for (int i=0, j=pts.size()-1; i<pts.size(); j=i++) {
            var pi = pts.get(i);
            var pj = pts.get(j);
            // The first clause keeps only edges whose ends lie on opposite sides of z, counting a
            // vertex exactly at z as below so a ray through a vertex is counted once. Because &&
            // short-circuits, the division runs only for those edges, whose z ends differ, and the
            // 1e-9 added to the divisor barely moves the intercept.
            boolean cond = ((pi.z() > z) != (pj.z() > z)) &&
                    (x < (pj.x() - pi.x()) * (z - pi.z()) / (pj.z() - pi.z() + 1e-9) + pi.x());
            if (cond) inside = !inside;
        }
        return inside;
    }

    /**
     * Builds integer bounds from the vertices, walks them in tiles step blocks wide, keeps a tile
     * when its center passes d.contains, and runs fillbiome over that tile in vertical slices; it
     * returns the number of kept tiles.
     */
    private static int fillBiomePolygon(ServerLevel lvl, CommandSourceStack src, DistrictManager.District d, String biomeId, int step) {
        // The extremes start at opposite ends of the double range. With no vertices they stay
        // there, the start casts to Integer.MAX_VALUE and the end to Integer.MIN_VALUE, so the
        // loops below never run and 0 is returned.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (var p : d.polygon) {
            if (p.x()<minX) minX=p.x();
            if (p.z()<minZ) minZ=p.z();
            if (p.x()>maxX) maxX=p.x();
            if (p.z()>maxZ) maxZ=p.z();
        }
        // Floor for the start and ceil for the end widen the box to whole blocks covering every
        // vertex: vertices at 0.5 and 40.5 give sx = 0 and ex = 41.
        int sx=(int)Math.floor(minX), sz=(int)Math.floor(minZ);
        int ex=(int)Math.ceil(maxX),  ez=(int)Math.ceil(maxZ);

        // For step 16 this is 32768 / 256 = 128; step 32 gives 32, and step 4 would give 2048 but
        // is clamped to 128, so a call then covers 4 × 4 × 128 = 2048 blocks.
        int slice = Math.max(8, Math.min(128, 32768 / Math.max(1, step*step))); // vertical slice so each fillbiome call stays around 32768 blocks
        // Slices run from m_141937_ up to one below m_151558_; for a range of -64 to 319, a slice
        // of 128 gives three calls per tile: -64..63, 64..191 and 192..319.
        int yMin = lvl.m_141937_();
        int yMax = lvl.m_151558_() - 1;

        int tiles = 0;
        // Tiles start at sx and sz and advance by step, so their grid is anchored to the polygon's
        // box.
        for (int x=sx; x<=ex; x+=step) {
            for (int z=sz; z<=ez; z+=step) {
                // A tile is kept only when its center is inside, so a tile partly covered by the
                // polygon is filled whole or skipped depending on where its center lands; with
                // step 16 and x = 32 the center is at 40.
                double cx = x + step*0.5, cz = z + step*0.5;
                if (!d.contains(cx, cz)) continue;
                // The far edge is clipped to the box end, so the last tile can be narrower: with
                // sx = 0, ex = 41 and step 16 the tiles span 0..15, 16..31 and 32..41.
                int x2 = Math.min(x+step-1, ex);
                int z2 = Math.min(z+step-1, ez);
                for (int y1=yMin; y1<=yMax; y1+=slice) {
                    int y2 = Math.min(y1+slice-1, yMax);
                    // The biome id goes into the command text unchanged and is not checked here.
                    String cmd = "fillbiome %d %d %d %d %d %d %s".formatted(x,y1,z, x2,y2,z2, biomeId);
                    // Each slice is sent as command text through m_230957_ on the server's
                    // m_129892_, using the caller's own source rather than a new one; the
                    // coordinates are absolute integers.
                    src.m_81377_().m_129892_().m_230957_(src, cmd);
                }
                // The counter rises once per kept tile after all its slices, whatever the
                // individual command calls returned, since their results are not read.
                tiles++;
            }
        }
        return tiles;
    }
}
