/*
 * Drives the shared hosted game as the op player Dev: districts are built and configured with chat
 * commands, and the replies and resulting world, client and event state are checked. Commands go
 * through run; in-game probes are the nested Runnable and Supplier classes, which the host runs by
 * class name through in, and which read their argument from the "t5.arg" system property via
 * arg(). The world persists across tests, so each test uses its own coordinate range and removes
 * its districts, and backHome restores permission 4 and the home position before and after every
 * test. Most squares start at the same value on both axes, which lets probes such as Particles use
 * one bound pair for x and z.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** J1-J7 (districts) typed as the op player Dev would, plus the rules they rest on. Each test keeps to its own area. */
class DistrictJobsTest {
    /**
     * One handle shared by every test instance, so world state carries over between tests.
     */
    private final ClientLauncher.Handle host;

    DistrictJobsTest() throws Exception { host = ClientLauncher.shared(); }

    /**
     * Concatenates the reply of each command in order, so one assertion can search the output of
     * several commands.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) out.append(host.runCommand(l));
        return out.toString();
    }

    /**
     * The argument travels through a global system property set just before the host runs the
     * probe by class name. Each call overwrites the previous argument.
     */
    private Object in(Class<?> task, String arg) throws Exception {
        System.setProperty("t5.arg", arg);
        return host.call(task.getName());
    }

    /** Dev walks to (x, 64, z) and the game ticks once. */
    private void walk(double x, double z) throws Exception {
        // The doubles format as "12000.0,12010.0", which Move parses back. The single tick gives
        // the game a chance to react to the new position, such as district entry.
        in(Move.class, x + "," + z);
        host.tick(1);
    }

    /** A new district with the given corners, walked as an admin would: new, add at each corner, done. */
    private String district(String id, double... xz) throws Exception {
        // The display name is the upper-cased id plus " Ward", e.g. "j1a" gives "J1A Ward". The
        // coordinates come in x,z pairs, so an odd count would overrun the array at xz[i + 1].
        StringBuilder out = new StringBuilder(run("/district new " + id + " " + id.toUpperCase() + " Ward"));
        for (int i = 0; i < xz.length; i += 2) {
            walk(xz[i], xz[i + 1]);
            out.append(run("/district add"));
        }
        return out.append(run("/district done")).toString();
    }

    private String square(String id, double x0, double size) throws Exception {
        // Corners in order (x0,x0), (x0+size,x0), (x0+size,x0+size), (x0,x0+size). The square
        // therefore sits on the diagonal: square("j2a", 13000, 20) spans 13000..13020 on both
        // axes.
        return district(id, x0, x0, x0 + size, x0, x0 + size, x0 + size, x0, x0 + size);
    }

    @BeforeEach
    @AfterEach
    void backHome() throws Exception {
        // Some tests drop Dev to permission 0, so op level 4 is restored on both sides of every
        // test.
        in(Perm.class, "4");
        walk(0.5, 0.5);
    }

    @Test
    void j1EditingAPolygon() throws Exception {
        // The list output shows vertices at block centres: walking to 12000 records 12000.5.
        String out = district("j1a", 12000, 12000, 12010, 12000, 12010, 12010);
        assertTrue(out.contains("Created & selected: j1a") && out.contains("Added vertex. Count: 3")
                && out.contains("Closed polygon for j1a"), out);
        walk(12000, 12010);
        out = run("/district add", "/district vertex list");
        assertTrue(out.contains("Vertices for j1a:\n1: (12000.5, 12000.5)\n2: (12010.5, 12000.5)\n3: (12010.5, 12010.5)\n4: (12000.5, 12010.5)"), out);
        walk(12020, 12020);
        // After set 3 the points are (12000.5,12000.5), (12010.5,12000.5), (12020.5,12020.5),
        // (12000.5,12010.5). Remove 2 drops the second point, and undo drops the last, leaving
        // two.
        out = run("/district vertex set 3", "/district vertex remove 2", "/district undo", "/district vertex list");
        assertTrue(out.contains("Moved vertex #3") && out.contains("Removed vertex #2. Count: 3")
                && out.contains("Removed last point. Count: 2") && out.contains("1: (12000.5, 12000.5)\n2: (12020.5, 12020.5)\n"), out);
        walk(12000, 12020);
        out = run("/district add", "/district priority 7", "/district list", "/district help");
        assertTrue(out.contains("Priority for j1a set to 7") && out.contains("j1a (J1A Ward) pr=7 gm=inherit diff=normal")
                && out.contains("/district tp [id]"), out);
        walk(0.5, 0.5);
        out = run("/district tp j1a");
        assertTrue(out.contains("Teleported to district: j1a"), out);
        // the area centroid of (12000.5,12000.5),(12020.5,12020.5),(12000.5,12020.5), one block over the ground
        assertEquals("12007.5,65.0,12013.5", in(Where.class, ""));
        out = run("/district select j1a", "/district remove j1a", "/district list");
        assertTrue(out.contains("Selected: j1a") && out.contains("Removed.") && !out.contains("j1a (J1A"), out);
    }

    @Test
    void j2WalkingInBringsBannerWeatherRainAndNight() throws Exception {
        square("j2a", 13000, 20);
        String out = run("/district weather overcast_rain", "/district night on", "/district displaystyle banner",
                "/district entermsg Rain Gate", "/district entersound minecraft:bell", "/district ambientloop fenleno:hum");
        assertTrue(out.contains("Weather set to overcast_rain") && out.contains("Client-night for j2a = true")
                && out.contains("Display style set to banner") && out.contains("Enter subtitle set for j2a")
                && out.contains("Enter stinger set to minecraft:bell") && out.contains("Ambient loop set to fenleno:hum"), out);
        // Standing west of the square first, the Client call drains the packets sent so far, so
        // the later read holds only what entering sent.
        walk(12990, 13010);
        in(Client.class, "");
        walk(13010, 13010);
        host.tick(3);
        // The -1 limit keeps trailing empty fields, so c[4] exists even when no packets were sent.
        String[] c = ((String) in(Client.class, "")).split("\\|", -1);
        assertEquals("overcast_rain", c[0]);
        assertEquals("1", c[1]);
        long time = Long.parseLong(c[2]);
        // The client's sky time lies in the night half of the 24000-tick day, between 18000 and
        // 24000.
        assertTrue(time >= 18000 && time < 24000, c[2]);
        // the banner style now draws the top banner: title and subtitle, without the crest strip's "DISTRICT" label
        assertTrue(c[3].contains("J2A Ward;Rain Gate  •  Owner: NEUTRAL — Integrity: 2/2") && !c[3].contains("DISTRICT"), c[3]);
        assertTrue(c[4].contains("GameEvent[start_raining 0.0]") && c[4].contains("GameEvent[rain_level_change 0.55]"), c[4]);

        run("/district displaystyle cinematic", "/district day on");
        walk(12990, 13010);
        c = ((String) in(Client.class, "")).split("\\|", -1);
        // One tick after leaving, the client is back to the clear profile with night mode 0, and
        // the rain stop packets were sent.
        assertEquals("clear|0", c[0] + "|" + c[1]);
        assertTrue(c[4].contains("GameEvent[stop_raining 0.0]") && c[4].contains("GameEvent[rain_level_change 0.0]"), c[4]);
        walk(13010, 13010);
        host.tick(3);
        c = ((String) in(Client.class, "")).split("\\|", -1);
        time = Long.parseLong(c[2]);
        // With day on, the mode reads 2 and the sky time lies between 1000 and 7000.
        assertTrue(c[1].equals("2") && time >= 1000 && time < 7000, c[1] + " " + c[2]);
        assertTrue(c[3].contains("DISTRICT;J2A Ward;Rain Gate"), c[3]);
        run("/district remove j2a");
    }

    @Test
    void j3OverlayPaintsTheBareGroundInsideOnly() throws Exception {
        square("j3a", 14000, 30);
        assertTrue(run("/district overlay snow").contains("Overlay set to SNOW"));
        walk(14001, 14015);
        host.tick(60);
        // The box x 13980..13999 lies west of the district's 14000..14030, so its count must be 0.
        // The second box covers the inside.
        String[] n = ((String) in(Snow.class, "13980,13990,13999,14040")).split(",");
        assertEquals("0", n[0], "snow west of the district");
        n = ((String) in(Snow.class, "14001,13990,14030,14040")).split(",");
        assertTrue(Integer.parseInt(n[0]) > 0, "no snow inside the district");
        run("/district overlay off", "/district remove j3a");
        // a full-block overlay covers the ground once and does not stack on its own blocks
        square("j3b", 14100, 30);
        run("/district overlay sand");
        walk(14115, 14115);
        host.tick(400);
        // Sand on the ground layer at y 64 with none at y 65 shows that the overlay filled once
        // without stacking onto its own blocks.
        assertTrue(Integer.parseInt((String) in(Sand.class, "64,14100,14100,14130,14130")) > 0, "no sand on the ground");
        assertEquals("0", in(Sand.class, "65,14100,14100,14130,14130"), "sand stacked on sand");
        run("/district overlay off", "/district remove j3b");
    }

    @Test
    void j4BiomeFillAndOutline() throws Exception {
        square("j4a", 15000, 40);
        String out = run("/district biome set minecraft:cherry_grove");
        // A 40-block square gives about 9 tiles. The last reply covers x and z 15032..15041 and y
        // 192..319.
        assertTrue(out.contains("Biome set to minecraft:cherry_grove in ~9 tiles.") && !out.contains("Too many blocks")
                && out.contains("288 biome entries set between 15032, 192, 15032 and 15041, 319, 15041"), out);
        // 9 tiles of 3 vertical slices each, every one within fillbiome's 32768-block limit
        assertEquals(27, out.split("biome entries set between", -1).length - 1, out);
        assertEquals("minecraft:cherry_grove|minecraft:cherry_grove|null|null",
                in(Biome.class, "15010,-64,15010;15040,300,15040;14990,64,15010;15045,64,15010"));
        out = run("/district biome set minecraft:desert 32", "/district biome snapshot", "/district biome restore");
        assertTrue(out.contains("in ~1 tiles (step 32).") && out.contains("Biome snapshot: not implemented in v1.")
                && out.contains("Biome restore: not implemented in v1."), out);
        // Empties the server's particle record so only the outline drawn by show is checked.
        in(Particles.class, "clear");
        assertTrue(run("/district show 5").contains("Showing outline for 5s."));
        // every particle lies on an edge of the square
        assertEquals("on edges", in(Particles.class, "15000.5,15040.5"));
        run("/district remove j4a");
    }

    @Test
    void j5RulesForceGameModeAndScaleDamage() throws Exception {
        square("j5a", 17000, 20);
        // Sets hard difficulty, adventure mode, no entity drops and a damage multiplier of 2.5,
        // and shows the rules before and after the multiplier.
        String out = run("/district difficulty hard", "/district gamemode adventure", "/drule set doEntityDrops false",
                "/drule show", "/drule diffmult 2.5 j5a", "/drule show j5a");
        assertTrue(out.contains("Difficulty set to hard") && out.contains("Game mode set to adventure")
                && out.contains("Updated rule for j5a") && out.contains("  doEntityDrops = false")
                && out.contains("Difficulty: HARD (mult=1.0)") && out.contains("Difficulty: HARD (mult=2.5)"), out);
        in(Perm.class, "0");
        walk(17010, 17010);
        // Walking in with permission 0 puts Dev into the district's adventure mode.
        assertEquals("ADVENTURE", in(Mode.class, ""));
        // a monster's 8 hits the player for 10; the player's 10 hits the monster for 8; its held item is not dropped
        assertEquals("10.0|8.0|0", in(Fight.class, "17010,17010"));
        walk(16990, 17010);
        assertEquals("SURVIVAL", in(Mode.class, ""));
        // Outside, the default survival mode returns, damage is unscaled (8 and 10) and the held
        // item drops again.
        assertEquals("8.0|10.0|1", in(Fight.class, "16990,17010"));
        in(Perm.class, "4");
        run("/district remove j5a");
    }

    @Test
    void j6DropsPolicySetGetListAndSaved() throws Exception {
        run("/district new j6a Drop Yard");
        String out = run("/districtdrops set j6a loot only", "/districtdrops get j6a", "/districtdrops list");
        assertTrue(out.contains("Set drops policy of Drop Yard to LOOT_ONLY") && out.contains("j6a | Drop Yard | lootPolicy=LOOT_ONLY"), out);
        out = run("/districtdrops set j6a head", "/districtdrops get j6a");
        assertTrue(out.contains("lootPolicy=HEAD_ONLY"), out);
        // The policy survives a save and load round trip, not just the in-memory object.
        assertEquals("HEAD_ONLY", in(Saved.class, "j6a"));
        run("/district remove j6a");
    }

    @Test
    void j7ControlPulsesReachEnemyFactionPlayersOnly() throws Exception {
        square("j7a", 16000, 20);
        // Setting the owner resets integrity to 2 before it is set to 1. The potion is given at
        // level 1 and reported as "lvl 2".
        String out = run("/districtcontrol owner set j7a sorcerers", "/districtcontrol integrity set j7a 1",
                "/districtcontrol integrity get j7a", "/districtcontrol owner get j7a", "/districtcontrol owner list",
                "/districtcontrol pulse glow j7a 30 5", "/districtcontrol effects potion j7a minecraft:slowness 30 5 1");
        assertTrue(out.contains("Owner of j7a set to SORCERERS (integrity reset to 2).") && out.contains("j7a integrity: 1/2")
                && out.contains("j7a owner: SORCERERS") && out.contains("[j7a][SORCERERS] glow: every 30s for 5s, targets=DEFAULT(enemies)")
                && out.contains("[j7a][SORCERERS] potion: minecraft:slowness lvl 2, every 30s for 5s, targets=DEFAULT(enemies)"), out);
        try {
            // Dev's own faction tag means the pulses must skip Dev.
            in(Tags.class, "+faction_sorcerer");
            walk(16010, 16010);
            host.tick(25);
            assertEquals("", in(Effects.class, ""), "own faction");
            in(Tags.class, "-faction_sorcerer,+faction_curse,+title_undetected");
            // Each 25-tick wait lets one pulse run. The undetected title shields even an
            // enemy-faction Dev.
            host.tick(25);
            assertEquals("", in(Effects.class, ""), "undetected");
            in(Tags.class, "-title_undetected");
            host.tick(25);
            assertEquals("glowing x 1;slowness x 2", in(Effects.class, ""), "enemy");
            out = run("/districtcontrol effects off j7a all");
            assertTrue(out.contains("[j7a][SORCERERS] effects all disabled."), out);
            // Effects from earlier pulses are cleared first, so an empty result proves that no new
            // pulse fired after "off".
            in(Effects.class, "clear");
            host.tick(25);
            assertEquals("", in(Effects.class, ""), "after off");
        } finally {
            // Removes every tag the test may have added, so a failed assertion does not leave Dev
            // in a faction.
            in(Tags.class, "-faction_curse,-faction_sorcerer,-title_undetected");
            in(Effects.class, "clear");
            run("/district remove j7a");
        }
    }

    @Test
    void walkingFromClearIntoAStormEndsWithItsFogDistances() throws Exception {
        square("fg1", 22000, 20);
        run("/district weather storm");
        // Starting outside and ticking 60 twice lets the fog settle before the storm's distances
        // are read.
        walk(21990, 22010);
        host.tick(60);
        walk(22010, 22010);
        host.tick(60);
        assertEquals("storm 18.0,120.0", in(Fog.class, ""));
        run("/district remove fg1");
    }

    @Test
    void showRedrawsTheOutlineUntilItsSecondsPass() throws Exception {
        square("sh1", 23000, 10);
        assertTrue(run("/district show 3").contains("Showing outline for 3s."));
        // One show round's particle count inside the square.
        int once = Integer.parseInt((String) in(Particles.class, "23000.5,23010.5 count"));
        host.tick(20);
        // After 20 more ticks a second round is drawn.
        assertEquals(2 * once + "", in(Particles.class, "23000.5,23010.5 count"));
        host.tick(200);
        // 200 more ticks add only one more round, so the redraws stop once the 3 seconds pass.
        assertEquals(3 * once + "", in(Particles.class, "23000.5,23010.5 count"));
        run("/district remove sh1");
    }

    @Test
    void removeClearsTheSelection() throws Exception {
        square("rmsel", 21000, 10);
        // Remove clears the selection, so six of the seven later commands reply "Select a district
        // first", and none fails with an internal error.
        String out = run("/district remove rmsel", "/district add", "/district undo", "/district done",
                "/district weather storm", "/district overlay snow", "/district theme clear");
        assertFalse(out.contains("unexpected error"), out);
        assertEquals(6, out.split("Select a district first", -1).length - 1, out);
    }

    @Test
    void aSelectionMadeInAnotherDimensionNamesNoDistrictHere() throws Exception {
        square("xd1", 24000, 10);
        // The selection still names xd1, but from the nether each of the four commands replies "No
        // such district.".
        in(Dim.class, "the_nether");
        try {
            String out = run("/district add", "/district undo", "/district done", "/district weather storm");
            assertEquals(4, out.split("No such district\\.", -1).length - 1, out);
        } finally {
            // Dev is moved back to the overworld before the removal, so the command runs where xd1
            // exists.
            in(Dim.class, "overworld");
        }
        run("/district remove xd1");
    }

    @Test
    void polygonContainmentAndPriorities() throws Exception {
        // a C shape: the notch (x 19004..19016, z 19004..19016) is outside; a point right of every edge is outside
        district("pc1", 19000, 19000, 19020, 19000, 19020, 19004, 19004, 19004, 19004, 19016, 19020, 19016, 19020, 19020, 19000, 19020);
        // Left bar, notch, east of every edge, bottom bar and beyond the top: only the two bar
        // points fall inside.
        assertEquals("pc1|-|-|pc1|-", in(Find.class, "19002,19010;19010,19010;19030,19010;19010,19002;19010,19025"));
        // its centroid lies in the notch, so tp searches for an inside spot
        run("/district tp pc1");
        String where = (String) in(Where.class, "");
        // Where returns "x,y,z", so parts 0 and 2 form the "x,z" that Find expects.
        assertEquals("pc1", in(Find.class, where.split(",")[0] + "," + where.split(",")[2]), where);
        // overlapping later district outranks; a raised priority wins back; equal priority keeps the first
        square("pc2", 19000, 10);
        // pc2 overlaps pc1's corner at equal priority, and the later district wins.
        assertEquals("pc2", in(Find.class, "19002,19002"));
        run("/district select pc1", "/district priority 50");
        assertEquals("pc1", in(Find.class, "19002,19002"));
        run("/district select pc2", "/district priority 50");
        // Both districts are at 50 now, and the tie goes back to pc1, the one created first.
        assertEquals("pc1", in(Find.class, "19002,19002"));
        // two vertices enclose nothing
        district("pc3", 19100, 19100, 19110, 19110);
        // With only two vertices there is no area, so even a point between them finds no district.
        assertEquals("-", in(Find.class, "19105,19104"));
        run("/district remove pc1", "/district remove pc2", "/district remove pc3");
    }

    @Test
    void ruleBranches() throws Exception {
        square("rb1", 18000, 20);
        run("/district difficulty peaceful", "/drule set doMobSpawning true", "/drule set doInsomnia false",
                "/drule set mobGriefing false", "/drule set keepInventory true");
        // spawn check: peaceful denies monsters (event spawns too), not animals; griefing denied inside only
        assertEquals("DENY|DEFAULT|DENY|DENY|DENY|DEFAULT", in(Events.class, "18010,18010"));
        run("/district difficulty normal", "/drule set doMobSpawning false", "/drule set mobGriefing true rb1");
        // doMobSpawning off denies all but event spawns; griefing is allowed again
        assertEquals("DENY|DENY|DENY|DEFAULT|ALLOW|DEFAULT", in(Events.class, "18010,18010"));
        run("/district difficulty peaceful");
        walk(18010, 18010);
        // peaceful: the monster's hit is cancelled, the player's hit on it is not scaled
        assertEquals("0.0|10.0|1", in(Fight.class, "18010,18010"));
        // keepInventory: the dying player drops nothing and the respawned one gets the inventory back
        assertEquals("0|true", in(KeepInventory.class, "die"));
        host.tick(1); // the host respawns Dev at the world spawn
        assertEquals("1", in(KeepInventory.class, ""));
        walk(18010, 18010);
        // custom 200 (hundredths): monster hits doubled, player hits halved
        run("/district difficulty custom 200");
        // Custom 200 is read as a percentage: 8 × 2 = 16 to Dev and 10 / 2 = 5 to the monster.
        assertEquals("16.0|5.0|1", in(Fight.class, "18010,18010"));
        run("/district remove rb1");
    }

    @Test
    void badArgumentsAreRefused() throws Exception {
        run("/district new ba1 Bad Args");
        // Five of these fail Brigadier's integer bounds: show 0, show 121, biome step 3, vertex
        // remove 0 and priority -1.
        String out = run("/district new ba1 Again", "/district select nope", "/district vertex remove 9", "/district vertex set 1",
                "/district displaystyle classic", "/district theme nowhere", "/district night maybe", "/district day maybe",
                "/district difficulty brutal", "/district gamemode god", "/district show 0", "/district show 121",
                "/district biome set minecraft:plains 3", "/district vertex remove 0", "/district priority -1");
        for (String s : new String[] {"District id already exists.", "No such district: nope", "Index out of range.",
                "Unknown style. Use banner|cinematic|hud", "Unknown theme.", "Use on|off|toggle",
                "Use peaceful|easy|normal|hard|custom", "Use inherit|survival|adventure|creative|spectator"}) {
            assertTrue(out.contains(s), s + " in " + out);
        }
        // Counts the bound messages. Splitting with -1 yields one more part than there are
        // matches.
        assertEquals(5, out.split("Integer must not be|must not be less|must not be more", -1).length - 1, out);
        // Some of these refusals are checked only by the absence of an internal error.
        out = run("/districtdrops set ba1 everything", "/districtdrops get nope", "/districtcontrol owner set ba1 aliens",
                "/districtcontrol integrity set ba1 3", "/districtcontrol effects off ba1 sparkles",
                "/districtcontrol pulse glow ba1 0 5", "/drule show nope", "/drule diffmult 0.05", "/drule set mobGriefing maybe",
                "/drule set mobGrief true");
        for (String s : new String[] {"Policy must be FULL | LOOT_ONLY | HEAD_ONLY | VANILLA", "No district with id: nope",
                "Owner must be sorcerers|curses|curse_users|neutral", "Kind must be glow|potion|all", "No such district: nope",
                "Unknown rule: mobGrief"}) {
            assertTrue(out.contains(s), s + " in " + out);
        }
        assertFalse(out.contains("unexpected error"), out);
        in(Perm.class, "0");
        // At permission 0, each of the four commands is unknown to Dev.
        out = run("/district list", "/drule show ba1", "/districtdrops list", "/districtcontrol owner list");
        assertEquals(4, out.split("Unknown or incomplete command", -1).length - 1, out);
        in(Perm.class, "4");
        run("/district remove ba1");
    }

    // ---------------- inside the game ----------------

    static String arg() { return System.getProperty("t5.arg"); }

    public static class Move implements Runnable {
        @Override public void run() {
            String[] p = arg().split(",");
            // Reads "x,z" and passes x, 64, z to the player's m_6034_.
            hostgame.GameMain.player().m_6034_(Double.parseDouble(p[0]), 64, Double.parseDouble(p[1]));
        }
    }

    public static class Where implements Supplier<String> {
        @Override public String get() {
            var p = hostgame.GameMain.player();
            // The three coordinates joined by commas, e.g. "12007.5,65.0,12013.5" after the tp in
            // j1.
            return p.m_20185_() + "," + p.m_20186_() + "," + p.m_20189_();
        }
    }

    public static class Perm implements Runnable {
        @Override public void run() { hostgame.GameMain.player().setPermissionLevel(Integer.parseInt(arg())); }
    }

    public static class Mode implements Supplier<String> {
        /**
         * Returns the enum name, such as ADVENTURE or SURVIVAL, for comparison in j5.
         */
        @Override public String get() { return hostgame.GameMain.player().f_8941_.m_9290_().name(); }
    }

    /** The client's side: active weather profile | night lock mode | sky time | HUD strings | vanilla packets since last call. */
    public static class Client implements Supplier<String> {
        @Override public String get() {
            // A fresh GuiGraphics is posted as the HUD render event, so the text HUD handlers draw
            // is collected in g.drawn.
            var g = new net.minecraft.client.gui.GuiGraphics();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderGuiEvent.Post(g));
            List<String> sent = new ArrayList<>();
            var conn = hostgame.GameMain.player().f_8906_.sent;
            conn.forEach(p -> sent.add(p.toString()));
            // Clearing the recorded packets makes each call return only those sent since the
            // previous one.
            conn.clear();
            return com.renteren.fenleno.client.ClientInit.getActiveProfile().id() + "|"
                    + com.renteren.fenleno.client.ClientNightEnforcer.getMode() + "|"
                    + net.minecraft.client.Minecraft.m_91087_().f_91073_.m_46468_() + "|"
                    + String.join(";", g.drawn) + "|" + String.join(";", sent);
        }
    }

    public static class Snow implements Supplier<String> {
        /**
         * The ground layer y 64 is prefixed to the caller's "x0,z0,x1,z1". A trailing comma is
         * added, and callers split on it.
         */
        @Override public String get() { return count(net.minecraft.world.level.block.Blocks.f_50125_, "64," + arg()) + ","; }
    }

    /** How many blocks of the kind stand at y in the box "y,x0,z0,x1,z1" of the overworld. */
    static int count(net.minecraft.world.level.block.Block block, String box) {
        int[] b = java.util.Arrays.stream(box.split(",")).mapToInt(Integer::parseInt).toArray();
        var lvl = hostgame.GameMain.server().m_129783_();
        int n = 0;
        // Both bounds are inclusive: "64,14100,14100,14130,14130" checks 31 × 31 = 961 positions.
        for (int x = b[1]; x <= b[3]; x++)
            for (int z = b[2]; z <= b[4]; z++)
                if (lvl.m_8055_(new net.minecraft.core.BlockPos(x, b[0], z)).m_60734_() == block) n++;
        return n;
    }

    /** Sand blocks at y in the box "y,x0,z0,x1,z1". */
    public static class Sand implements Supplier<String> {
        @Override public String get() { return String.valueOf(count(net.minecraft.world.level.block.Blocks.f_49992_, arg())); }
    }

    /** Dev moves to (0.5, 64, 0.5) in the named level of the minecraft namespace. */
    public static class Dim implements Runnable {
        @Override public void run() {
            // The level id is built in the minecraft namespace from the argument, e.g.
            // "the_nether".
            var level = hostgame.GameMain.server().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("minecraft", arg())));
            hostgame.GameMain.player().m_8999_(level, 0.5, 64, 0.5, 0, 0);
        }
    }

    public static class Biome implements Supplier<String> {
        @Override public String get() {
            var lvl = hostgame.GameMain.server().m_129783_();
            List<String> out = new ArrayList<>();
            for (String p : arg().split(";")) {
                String[] c = p.split(",");
                // String.valueOf turns a null lookup outside any filled area into "null", which j4
                // expects.
                out.add(String.valueOf(lvl.biomeAt(new net.minecraft.core.BlockPos(
                        Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])))));
            }
            return String.join("|", out);
        }
    }

    public static class Particles implements Supplier<String> {
        @Override public String get() {
            var sent = hostgame.GameMain.server().m_129783_().particlesSent;
            if (arg().equals("clear")) { sent.clear(); return ""; }
            // The same lo..hi pair bounds both x and z, which fits the diagonal squares the
            // callers draw.
            double lo = Double.parseDouble(arg().split("[, ]")[0]), hi = Double.parseDouble(arg().split("[, ]")[1]);
            // Count mode counts recorded particles inside the box, whatever their position within
            // it.
            if (arg().endsWith(" count")) return sent.stream().filter(p -> p[0] >= lo && p[0] <= hi && p[2] >= lo && p[2] <= hi).count() + "";
            // Fewer than 84 recorded particles fails with the count, so an almost empty outline
            // can't pass as "on edges".
            if (sent.size() < 4 * 7 * 3) return "only " + sent.size();
            for (double[] p : sent) {
                boolean onX = Math.abs(p[0] - lo) < 1e-6 || Math.abs(p[0] - hi) < 1e-6;
                boolean onZ = Math.abs(p[2] - lo) < 1e-6 || Math.abs(p[2] - hi) < 1e-6;
                // A particle passes only if it lies on one of the four boundary lines, within
                // 1e-6, and not beyond the box.
                if (!(onX || onZ) || p[0] < lo || p[0] > hi || p[2] < lo || p[2] > hi) return "off " + p[0] + "," + p[2];
            }
            return "on edges";
        }
    }

    /** The client's active profile and the fog distances it sets on a fog of 1 to 256 blocks. */
    public static class Fog implements Supplier<String> {
        @Override public String get() {
            // Posts a fog event with near 1 and far 256, then reads the distances the handlers
            // wrote back.
            var e = new net.minecraftforge.client.event.ViewportEvent.RenderFog(1, 256);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e);
            return com.renteren.fenleno.client.ClientInit.getActiveProfile().id() + " " + e.getNearPlaneDistance() + "," + e.getFarPlaneDistance();
        }
    }

    /** District ids found at each "x,z" ("-" for none). */
    public static class Find implements Supplier<String> {
        @Override public String get() {
            var m = com.renteren.fenleno.core.DistrictManager.get(hostgame.GameMain.server().m_129783_());
            List<String> out = new ArrayList<>();
            for (String p : arg().split(";")) {
                // findByPoint returns null where no district covers the point, and that is shown
                // as "-".
                var d = m.findByPoint(Double.parseDouble(p.split(",")[0]), Double.parseDouble(p.split(",")[1]));
                out.add(d == null ? "-" : d.id);
            }
            return String.join("|", out);
        }
    }

    /** The overworld's district data saved and loaded again: the named district's drops policy. */
    public static class Saved implements Supplier<String> {
        @Override public String get() {
            var m = com.renteren.fenleno.core.DistrictManager.get(hostgame.GameMain.server().m_129783_());
            // Writes the district data into a new tag and loads a fresh manager from it, so the
            // result comes from the saved form.
            var tag = m.m_7176_(new net.minecraft.nbt.CompoundTag());
            return com.renteren.fenleno.core.DistrictManager.load(tag).getDistrict(arg()).lootPolicy;
        }
    }

    public static class Tags implements Runnable {
        @Override public void run() {
            var p = hostgame.GameMain.player();
            for (String t : arg().split(",")) {
                // A leading "+" adds the tag. Any other first character is stripped and the rest
                // removed, so "-x" removes x.
                if (t.startsWith("+")) p.m_20049_(t.substring(1)); else p.m_20137_(t.substring(1));
            }
        }
    }

    public static class Effects implements Supplier<String> {
        @Override public String get() {
            var p = hostgame.GameMain.player();
            List<String> out = new ArrayList<>();
            for (var e : p.m_21220_()) {
                // With "clear" every active effect is removed and nothing listed. Otherwise each
                // is listed without its duration.
                if (arg().equals("clear")) p.m_21195_(e.m_19544_());
                else out.add(e.toString().replaceAll(", Duration: \\d+", "").replace("effect.minecraft.", ""));
            }
            // Sorting makes the joined result independent of effect order, e.g. "glowing x
            // 1;slowness x 2".
            out.sort(null);
            return String.join(";", out);
        }
    }

    /** At "x,z": a monster hits Dev for 8, Dev hits it for 10 (damage taken by each), and the items it drops on death. */
    public static class Fight implements Supplier<String> {
        @Override public String get() {
            String[] c = arg().split(",");
            var dev = hostgame.GameMain.player();
            var lvl = dev.m_284548_();
            var mob = net.minecraft.world.entity.EntityType.f_20509_.m_20615_(lvl);
            mob.m_6034_(Double.parseDouble(c[0]), 64, Double.parseDouble(c[1]));
            mob.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42616_));
            lvl.m_7967_(mob);
            // Both start at full health, so each difference below is exactly the damage that hit
            // dealt.
            dev.m_21153_(dev.m_21233_());
            mob.m_21153_(mob.m_21233_());
            float dh = dev.m_21223_(), mh = mob.m_21223_();
            dev.m_6469_(new net.minecraft.world.damagesource.DamageSource("mob", mob, mob), 8f);
            mob.m_6469_(lvl.m_269111_().m_269075_(dev), 10f);
            // The hits' damage is recorded before healing Dev and killing the monster for the drop
            // count.
            String r = (dh - dev.m_21223_()) + "|" + (mh - mob.m_21223_()) + "|";
            dev.m_21153_(dev.m_21233_());
            mob.m_6667_(lvl.m_269111_().m_269425_());
            var box = new net.minecraft.world.phys.AABB(mob.m_20185_() - 2, 60, mob.m_20189_() - 2, mob.m_20185_() + 2, 70, mob.m_20189_() + 2);
            var drops = lvl.m_6443_(net.minecraft.world.entity.item.ItemEntity.class, box, e -> true);
            // The counted drops are removed, so they can't be counted again by later Fight calls
            // nearby.
            drops.forEach(e -> e.m_146870_());
            return r + drops.size();
        }
    }

    /** Spawn checks at "x,z" (phantom natural, pig natural, zombie natural, zombie event), then griefing inside and outside. */
    public static class Events implements Supplier<String> {
        @Override public String get() {
            String[] c = arg().split(",");
            var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
            var lvl = hostgame.GameMain.server().m_129783_();
            var at = new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), 64, Integer.parseInt(c[1]));
            var types = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE;
            List<String> out = new ArrayList<>();
            Object[][] checks = {{net.minecraft.world.entity.EntityType.f_20509_, "NATURAL"},
                    {types.m_7745_(new net.minecraft.resources.ResourceLocation("minecraft", "pig")), "NATURAL"},
                    {types.m_7745_(new net.minecraft.resources.ResourceLocation("minecraft", "zombie")), "NATURAL"},
                    {types.m_7745_(new net.minecraft.resources.ResourceLocation("minecraft", "zombie")), "EVENT"}};
            for (Object[] k : checks) {
                var e = new net.minecraftforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck(
                        (net.minecraft.world.entity.EntityType<?>) k[0], lvl,
                        net.minecraft.world.entity.MobSpawnType.valueOf((String) k[1]), at, true);
                bus.post(e);
                out.add(e.getResult().name());
            }
            var mob = net.minecraft.world.entity.EntityType.f_20509_.m_20615_(lvl);
            // The same mob is moved from the given point to 100 blocks west, so one griefing
            // result comes from inside and one from outside.
            for (double x : new double[] {at.m_123341_(), at.m_123341_() - 100}) {
                mob.m_6034_(x, 64, at.m_123343_());
                var g = new net.minecraftforge.event.entity.EntityMobGriefingEvent(mob);
                bus.post(g);
                out.add(g.getResult().name());
            }
            return String.join("|", out);
        }
    }

    /** "die": Dev holds an emerald and dies (emeralds dropped | keep flag); else: emeralds the respawned Dev holds. */
    public static class KeepInventory implements Supplier<String> {
        @Override public String get() {
            var dev = hostgame.GameMain.player();
            var emerald = net.minecraft.world.item.Items.f_42616_;
            if (arg().equals("die")) {
                // Dev is given one emerald, so an emerald on the ground after the lethal hit would
                // show the inventory was dropped.
                dev.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(emerald));
                dev.m_6469_(dev.m_269291_().m_269425_(), 10000f);
                var box = new net.minecraft.world.phys.AABB(dev.m_20185_() - 2, 60, dev.m_20189_() - 2, dev.m_20185_() + 2, 70, dev.m_20189_() + 2);
                // Counts item entities around Dev's death position and reads the persistent
                // cd_keepinv flag, giving "0|true" when the inventory was kept.
                return dev.m_9236_().m_6443_(net.minecraft.world.entity.item.ItemEntity.class, box, e -> true).size()
                        + "|" + dev.getPersistentData().m_128471_("cd_keepinv");
            }
            int n = 0;
            for (int i = 0; i < dev.m_150109_().m_6643_(); i++) {
                if (dev.m_150109_().m_8020_(i).m_41720_() != emerald) continue;
                n += dev.m_150109_().m_8020_(i).m_41613_();
                // Each emerald stack is emptied after counting, so later tests don't inherit the
                // returned emeralds.
                dev.m_150109_().m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
            }
            return String.valueOf(n);
        }
    }
}
