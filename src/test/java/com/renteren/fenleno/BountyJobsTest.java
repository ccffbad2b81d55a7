package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** J8-J10: player bounties, NPC contracts, the board item and the board screen, as players and admins use them. */
class BountyJobsTest {
    static ClientLauncher.Handle host;

    @BeforeAll
    static void start() throws Exception { host = ClientLauncher.shared(); }

    /** Runs a nested step with the properties t6.<key> set; gives what was printed, then "|" and the step's result. */
    static String step(Class<?> c, String... kv) throws Exception {
        for (int i = 0; i + 1 < kv.length; i += 2) System.setProperty("t6." + kv[i], kv[i + 1]);
        int n = host.output().length();
        Object r = host.call(c.getName());
        return host.output().substring(n) + "|" + r;
    }

    static String as(String who, String cmd) throws Exception { return step(As.class, "who", who, "cmd", cmd); }

    static String join(String who, int perm, int x, int z) throws Exception {
        return step(Join.class, "who", who, "perm", "" + perm, "x", "" + x, "z", "" + z);
    }

    static String kill(String killer, String victim) throws Exception { return step(Kill.class, "killer", killer, "victim", victim); }

    static String inv(String who) throws Exception { return step(Inv.class, "who", who); }

    static String hold(String who, String item, int n) throws Exception { return step(Hold.class, "who", who, "item", item, "n", "" + n); }

    static String id(String out, String before) {
        Matcher m = Pattern.compile(Pattern.quote(before) + "([0-9a-f-]{36})").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    // ---------------------------------------------------------------- steps inside the game

    public static class G {
        static net.minecraft.server.MinecraftServer srv() { return hostgame.GameMain.server(); }
        static String prop(String k) { return System.getProperty("t6." + k); }
        static net.minecraft.server.level.ServerPlayer p(String name) {
            return name.equals("Dev") ? hostgame.GameMain.player() : srv().m_6846_().m_11255_(name);
        }
        static int run(net.minecraft.server.level.ServerPlayer p, String cmd) {
            return srv().m_129892_().m_230957_(new net.minecraft.commands.CommandSourceStack(srv(), p.m_284548_(), p, p.getPermissionLevel()), cmd);
        }
        static String inv(net.minecraft.world.entity.player.Player p) {
            StringBuilder b = new StringBuilder();
            var inv = p.m_150109_();
            for (int s = 0; s < inv.m_6643_(); s++) if (!inv.m_8020_(s).m_41619_()) b.append(inv.m_8020_(s)).append(inv.m_8020_(s).m_41783_()).append(';');
            return b.toString();
        }
        /** A square district [x0,x0+24]x[z0,z0+24] with its vertices, as /district add would give. */
        static void district(String id, double x0, double z0) {
            var dm = com.renteren.fenleno.core.DistrictManager.get(srv().m_129783_());
            if (!dm.create(id, id)) return;
            var d = dm.getDistrict(id);
            for (double[] v : new double[][] {{x0, z0}, {x0 + 24, z0}, {x0 + 24, z0 + 24}, {x0, z0 + 24}}) d.polygon.add(new com.renteren.fenleno.core.DistrictManager.Point(v[0], v[1]));
            d.recomputeBounds();
        }
        static com.renteren.fenleno.client.BountyBoardScreen board() {
            return net.minecraft.client.Minecraft.m_91087_().f_91080_ instanceof com.renteren.fenleno.client.BountyBoardScreen s ? s : null;
        }
    }

    /** A second player logs in at (t6.x, 64, t6.z) with permission level t6.perm. */
    public static class Join implements Supplier<String> {
        @Override public String get() {
            String name = G.prop("who");
            if (G.p(name) != null) return "present";
            var ow = G.srv().m_129783_();
            var p = new net.minecraft.server.level.ServerPlayer(G.srv(), ow, new com.mojang.authlib.GameProfile(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
            p.setPermissionLevel(Integer.parseInt(G.prop("perm")));
            p.m_6034_(Double.parseDouble(G.prop("x")), 64, Double.parseDouble(G.prop("z")));
            G.srv().addPlayer(p);
            return p.m_20148_().toString();
        }
    }

    public static class As implements Supplier<Integer> {
        @Override public Integer get() { return G.run(G.p(G.prop("who")), G.prop("cmd")); }
    }

    /** t6.killer hits t6.victim with a player attack for far more than its health. */
    public static class Kill implements Supplier<Boolean> {
        @Override public Boolean get() {
            var k = G.p(G.prop("killer"));
            return G.p(G.prop("victim")).m_6469_(k.m_269291_().m_269075_(k), 1000f);
        }
    }

    public static class Inv implements Supplier<String> {
        @Override public String get() { return G.inv(G.p(G.prop("who"))); }
    }

    public static class Hold implements Supplier<String> {
        @Override public String get() {
            var item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(G.prop("item")));
            var stack = new net.minecraft.world.item.ItemStack(item, Integer.parseInt(G.prop("n")));
            G.p(G.prop("who")).m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            return stack.toString();
        }
    }

    /** Test set-up only: drops every open bounty and NPC contract other tests left, so the board lists just ours. */
    public static class ClearBoard implements Runnable {
        @Override public void run() {
            var ow = G.srv().m_129783_();
            var mgr = com.renteren.fenleno.core.BountyManager.get(ow);
            for (var b : mgr.openBounties(G.srv().m_129921_())) mgr.forceRemove(ow, b.id);
            for (var c : mgr.listNpcContracts()) mgr.removeNpcContract(ow, c.id);
            G.district("t6board", 1100, 1100);
        }
    }

    /** The client's open screen: its class, the strings it draws, and its visible buttons ([x] when inactive). */
    public static class Screen implements Supplier<String> {
        @Override public String get() {
            var s = net.minecraft.client.Minecraft.m_91087_().f_91080_;
            if (s == null) return "none";
            var g = new net.minecraft.client.gui.GuiGraphics();
            s.m_88315_(g, 0, 0, 0f);
            List<String> buttons = new ArrayList<>();
            for (var w : s.m_6702_()) if (w.f_93624_) buttons.add(w.m_6035_().getString() + (w.f_93623_ ? "" : "[x]"));
            return s.getClass().getSimpleName() + " drawn=" + g.drawn + " buttons=" + buttons;
        }
    }

    /** Clicks, on the client, the left edge of the visible button labelled t6.btn (the row menu button overlaps the row button). */
    public static class Press implements Supplier<Boolean> {
        @Override public Boolean get() {
            var s = net.minecraft.client.Minecraft.m_91087_().f_91080_;
            for (var w : List.copyOf(s.m_6702_())) {
                if (w.f_93624_ && w.m_6035_().getString().equals(G.prop("btn"))) {
                    return s.m_6375_(w.m_252754_() + 1, w.m_252907_() + w.m_93694_() / 2.0, 0);
                }
            }
            return false;
        }
    }

    static String press(String button) throws Exception {
        String out = step(Press.class, "btn", button);
        assertTrue(out.endsWith("|true"), button + " not on " + step(Screen.class) + " " + out);
        return out;
    }

    /** Dev uses the held item on the top of block (t6.x, 63, t6.z), as the game does: the click event, then the item. */
    public static class UseOn implements Supplier<String> {
        @Override public String get() {
            var p = G.p(G.prop("who"));
            var pos = new net.minecraft.core.BlockPos(Integer.parseInt(G.prop("x")), Integer.parseInt(G.prop("y")), Integer.parseInt(G.prop("z")));
            var hand = net.minecraft.world.InteractionHand.MAIN_HAND;
            var e = new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickBlock(p, hand, pos, null);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(e)) return "canceled:" + e.getCancellationResult();
            var stack = p.m_21205_();
            return "" + stack.m_41720_().m_6225_(new net.minecraft.world.item.context.UseOnContext(p.m_9236_(), p, hand, stack, pos, net.minecraft.core.Direction.UP)) + " left=" + stack.m_41613_();
        }
    }

    /** Block ids at the given "x,y,z;x,y,z" positions. */
    public static class Blocks implements Supplier<String> {
        @Override public String get() {
            StringBuilder b = new StringBuilder();
            for (String p : G.prop("at").split(";")) {
                String[] c = p.split(",");
                var st = G.srv().m_129783_().m_8055_(new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])));
                b.append(st.m_60795_() ? "air" : st.m_60734_().getClass().getSimpleName()).append(' ');
            }
            return b.toString().trim();
        }
    }

    /** Player t6.who: health, effects, tags; t6.tag is added when given; t6.sneak sets sneaking. */
    public static class State implements Supplier<String> {
        @Override public String get() {
            var p = G.p(G.prop("who"));
            if (!G.prop("tag").isEmpty()) p.m_20049_(G.prop("tag"));
            p.m_20260_(Boolean.parseBoolean(G.prop("sneak")));
            p.m_146922_(0f);
            if (Boolean.parseBoolean(G.prop("close"))) net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            return "health=" + p.m_21223_() + " effects=" + p.m_21220_().size();
        }
    }

    /** Kills the first t6.n live targets of t6.who's active assignment on contract t6.cid, credited to t6.killer. */
    public static class KillTargets implements Supplier<Integer> {
        @Override public Integer get() {
            var ow = G.srv().m_129783_();
            var a = com.renteren.fenleno.core.BountyManager.get(ow).findActiveAssignment(G.p(G.prop("who")).m_20148_(), UUID.fromString(G.prop("cid")));
            if (a.isEmpty()) return -1;
            var k = G.p(G.prop("killer"));
            int n = 0;
            for (UUID id : List.copyOf(a.get().entityIds)) {
                if (n == Integer.parseInt(G.prop("n"))) break;
                var e = ow.m_8791_(id);
                if (e != null && e.m_6469_(k.m_269291_().m_269075_(k), 1000f)) n++;
            }
            return n;
        }
    }

    // ---------------------------------------------------------------- J8

    /** J8: an admin posts a bounty with the held reward, a hunter accepts, kills the target, gets the reward and its head. */
    @Test
    void playerBountyKillPaysRewardAndHead() throws Exception {
        join("T6Hunter8", 2, -700, -700);
        join("T6Prey8", 0, -705, -700);
        hold("Dev", "minecraft:emerald", 3);
        host.runCommand("/bounty mode set AUTO");
        assertTrue(host.runCommand("/bounty heads set true").contains("Award player heads on bounty kill: true"));
        String posted = host.runCommand("/bounty post T6Prey8 2");
        String b = id(posted, "Posted bounty ");
        assertTrue(posted.contains("[Accept]"), posted);
        assertTrue(host.runCommand("/bounty list").contains("- " + b + " [Accept]"));
        assertTrue(as("T6Hunter8", "/bounty accept " + b.substring(0, 8)).contains("[to T6Hunter8] Accepted."));
        host.tick(BountyManagerArming);
        String killed = kill("T6Hunter8", "T6Prey8");
        assertTrue(killed.contains("[to T6Hunter8] \u00a7a[Bounties] Hook received for T6Prey8 \u2192 tagged head."), killed);
        assertTrue(killed.contains("[to T6Hunter8] [Bounties] Paid! Bounty closed."), killed);
        String inv = inv("T6Hunter8");
        assertTrue(inv.contains("3 emerald"), inv);
        assertTrue(inv.contains("1 player_head") && inv.contains("Name:\"T6Prey8\"") && inv.contains("targetName:\"T6Prey8\""), inv);
        assertFalse(host.runCommand("/bounty list").contains(b));
    }

    static final int BountyManagerArming = 101;

    /** Accept rules: no self-hunting, one acceptance at a time, abandon frees it, ids by unique prefix, non-ops have no /bounty. */
    @Test
    void acceptAndAbandonRules() throws Exception {
        join("T6HunterA", 2, -720, -700);
        join("T6PreyA1", 2, -725, -700);
        join("T6PreyA2", 0, -730, -700);
        join("T6Pleb", 0, -735, -700);
        hold("Dev", "minecraft:coal", 1);
        String b1 = id(host.runCommand("/bounty post T6PreyA1 2"), "Posted bounty ");
        String b2 = id(host.runCommand("/bounty post T6PreyA2 2"), "Posted bounty ");
        assertTrue(as("T6PreyA1", "/bounty accept " + b1).contains("Accept failed."), "target hunts self");
        assertTrue(as("T6HunterA", "/bounty accept " + b1).contains("Accepted."));
        assertTrue(as("T6HunterA", "/bounty accept " + b2).contains("Accept failed."), "second acceptance");
        assertTrue(as("T6HunterA", "/bounty abandon " + b1).contains("Abandoned."));
        assertTrue(as("T6HunterA", "/bounty accept " + b2).contains("Accepted."));
        assertTrue(as("T6HunterA", "/bounty accept zzzz").contains("No id matching 'zzzz'."));
        assertTrue(as("T6HunterA", "/bounty abandon " + UUID.randomUUID()).contains("Abandon failed."));
        assertFalse(as("T6Pleb", "/bounty list").contains("bounties"), "non-op lists bounties");
        assertFalse(as("T6Pleb", "/bounty accept " + b1).contains("Accepted."));
        hold("Dev", "minecraft:air", 0);
        assertTrue(host.runCommand("/bounty post T6PreyA2 1").contains("Hold the reward item in your hand."));
        assertTrue(host.runCommand("/bounty mode set sideways").contains("Bad mode."));
        as("T6HunterA", "/bounty abandon " + b2);
    }

    /** Claim rules: arming delay, MANUAL claims with approve/deny, heads off, LOCKED ignores kills, the symmetric pair cooldown. */
    @Test
    void claimModesApprovalAndCooldown() throws Exception {
        join("T6HunterC", 2, -740, -700);
        for (String p : new String[] {"T6PreyC1", "T6PreyC2", "T6PreyC3"}) join(p, 2, -745, -700);
        hold("Dev", "minecraft:compass", 1);
        host.runCommand("/bounty mode set manual");
        host.runCommand("/bounty heads set false");
        String b3 = id(host.runCommand("/bounty post T6PreyC3 2"), "Posted bounty ");
        as("T6HunterC", "/bounty accept " + b3);
        assertFalse(kill("T6HunterC", "T6PreyC3").contains("[Bounties]"), "kill before arming counts");
        as("T6HunterC", "/bounty abandon " + b3);

        String b1 = id(host.runCommand("/bounty post T6PreyC1 2"), "Posted bounty ");
        as("T6HunterC", "/bounty accept " + b1);
        host.tick(BountyManagerArming);
        String k = kill("T6HunterC", "T6PreyC1");
        assertTrue(k.contains("[to T6HunterC] [Bounties] Claim created and sent for review."), k);
        assertFalse(k.contains("Hook received"), "head with heads off");
        assertFalse(inv("T6HunterC").contains("compass"));
        String claims = host.runCommand("/bounty claims");
        String claim = id(claims, "[id=");
        assertTrue(claims.contains("[id=" + claim + " bounty=" + b1), claims);
        assertTrue(host.runCommand("/bounty deny " + UUID.randomUUID()).contains("Deny failed."));
        assertTrue(host.runCommand("/bounty approve " + claim).contains("Approved & paid."));
        assertTrue(inv("T6HunterC").contains("1 compass"));
        assertTrue(host.runCommand("/bounty approve " + claim).contains("Approve failed."));
        assertTrue(host.runCommand("/bounty deny " + claim).contains("Deny failed."));
        assertFalse(host.runCommand("/bounty list").contains(b1), "approved bounty still open");

        host.runCommand("/bounty mode set LOCKED");
        String b2 = id(host.runCommand("/bounty post T6PreyC2 2"), "Posted bounty ");
        assertTrue(as("T6HunterC", "/bounty accept " + b2).contains("Accepted."));
        host.tick(BountyManagerArming);
        assertFalse(kill("T6HunterC", "T6PreyC2").contains("[Bounties]"), "LOCKED pays");
        assertFalse(host.runCommand("/bounty claims").contains("bounty=" + b2));
        as("T6HunterC", "/bounty abandon " + b2);

        // The victim of the approved claim now hunts its killer: the pair is on cooldown for a day.
        host.runCommand("/bounty mode set AUTO");
        String b4 = id(host.runCommand("/bounty post T6HunterC 2"), "Posted bounty ");
        assertTrue(as("T6PreyC1", "/bounty accept " + b4).contains("Accepted."));
        host.tick(BountyManagerArming);
        assertFalse(kill("T6PreyC1", "T6HunterC").contains("Paid"), "pair cooldown ignored");
        assertTrue(host.runCommand("/bounty list").contains(b4));
        host.runCommand("/bounty heads set true");
    }

    // ---------------------------------------------------------------- J9

    /** J9: an admin posts an NPC contract; a player accepts it, its targets spawn in the district, killing them pays once. */
    @Test
    void npcContractKillsComplete() throws Exception {
        step(Join.class, "who", "T6Hunter9", "perm", "0", "x", "1012", "z", "1012");
        step(District.class, "id", "t6npc", "x", "1000", "z", "1000");
        hold("Dev", "minecraft:emerald", 2);
        String c = id(host.runCommand("/bounty postnpc minecraft.villager t6npc 2 30 grade_grade5 true"), "NPC contract posted: ");
        assertTrue(host.runCommand("/bounty listnpc").contains("- " + c + " ent=minecraft:villager district=t6npc count=2 timerMin=30 once=true grade=grade_grade5"));
        assertTrue(as("T6Hunter9", "/bounty acceptnpc " + c.substring(0, 8)).contains("[to T6Hunter9] Contract accepted. Timer started."));
        assertTrue(as("T6Hunter9", "/bounty acceptnpc " + c).contains("You already have this contract active."));
        assertTrue(step(KillTargets.class, "who", "T6Hunter9", "cid", c, "killer", "T6Hunter9", "n", "1").endsWith("|1"));
        String done = step(KillTargets.class, "n", "1");
        assertTrue(done.contains("[to T6Hunter9] [Bounties] Contract complete!"), done);
        assertTrue(inv("T6Hunter9").contains("2 emerald"));
        assertTrue(as("T6Hunter9", "/bounty acceptnpc " + c).contains("You have already completed this contract."));
    }

    public static class District implements Runnable {
        @Override public void run() { G.district(G.prop("id"), Double.parseDouble(G.prop("x")), Double.parseDouble(G.prop("z"))); }
    }

    /** NPC contract rules: the ticker expires it, cancel, another player's kill fails it, admin removal, no district. */
    @Test
    void npcContractExpiryCancelFailAndRemoval() throws Exception {
        step(Join.class, "who", "T6HunterN", "perm", "0", "x", "1012", "z", "1012");
        step(Join.class, "who", "T6RivalN", "perm", "0", "x", "1012", "z", "1012");
        step(District.class, "id", "t6npc", "x", "1000", "z", "1000");
        hold("Dev", "minecraft:coal", 1);
        String c = id(host.runCommand("/bounty postnpc minecraft.villager t6npc 1 1 grade_grade4 false"), "NPC contract posted: ");
        assertTrue(as("T6HunterN", "/bounty acceptnpc " + c).contains("Contract accepted."));
        String expired = host.tick(1201);
        assertTrue(expired.contains("[to T6HunterN] [Bounties] Contract expired."), expired);
        assertTrue(as("T6HunterN", "/bounty cancelnpc " + c).contains("No active assignment."));
        assertTrue(as("T6HunterN", "/bounty acceptnpc " + c).contains("Contract accepted."));
        assertTrue(as("T6HunterN", "/bounty cancelnpc " + c).contains("Assignment canceled."));
        assertTrue(as("T6HunterN", "/bounty acceptnpc " + c).contains("Contract accepted."));
        String failed = step(KillTargets.class, "who", "T6HunterN", "cid", c, "killer", "T6RivalN", "n", "1");
        assertTrue(failed.contains("[to T6HunterN] [Bounties] Contract failed: another player killed your target."), failed);
        assertFalse(inv("T6HunterN").contains("coal"));
        as("T6HunterN", "/bounty acceptnpc " + c);
        assertTrue(as("T6HunterN", "/bounty postnpc minecraft.villager t6npc 1 1 g false").contains("|0"), "non-op posts");
        String removed = host.runCommand("/bounty removenpc " + c);
        assertTrue(removed.contains("Removed NPC contract: " + c) && removed.contains("[to T6HunterN] [Bounties] An NPC contract you had was removed by an admin."), removed);
        assertTrue(as("T6HunterN", "/bounty acceptnpc " + c).contains("No such contract."));
        String c2 = id(host.runCommand("/bounty postnpc minecraft.villager t6nowhere 1 5 g false"), "NPC contract posted: ");
        assertTrue(as("T6HunterN", "/bounty acceptnpc " + c2).contains("Could not find valid spawn positions inside district."));
        assertTrue(host.runCommand("/bounty postnpc minecraft.nothing t6npc 1 5 g false").contains("Unknown entity: minecraft.nothing"));
        host.runCommand("/bounty removenpc " + c2);
    }

    // ---------------------------------------------------------------- J10

    /** J10: the bounty_board item builds a board, its banner opens the board for ops and tagged players only, sneak-use removes it. */
    @Test
    void boardItemPlacesOpensAndRemoves() throws Exception {
        join("T6Stranger", 0, 600, 603);
        hold("Dev", "fenleno:bounty_board", 2);
        step(State.class, "who", "Dev", "tag", "", "sneak", "false", "close", "true");
        assertEquals("|CONSUME left=1", step(UseOn.class, "who", "Dev", "x", "600", "y", "63", "z", "600"));
        // Dev faces south: the 3x3 panel rises from (599..601, 64, 600), the banner hangs at (600, 65, 601).
        String at = "600,64,600;599,65,600;599,66,600;600,67,600;600,65,601;599,68,600";
        assertEquals("|Block LanternBlock ChainBlock Block WallBannerBlock Block", step(Blocks.class, "at", at));
        hold("Dev", "minecraft:air", 0);
        assertTrue(step(UseOn.class, "x", "600", "y", "65", "z", "601").startsWith("|canceled:SUCCESS"));
        assertTrue(step(Screen.class).contains("BountyBoardScreen"));

        step(State.class, "who", "T6Stranger", "close", "true");
        assertTrue(step(UseOn.class, "who", "T6Stranger").startsWith("|canceled:SUCCESS"));
        assertEquals("|health=19.0 effects=1", step(State.class, "who", "T6Stranger", "close", "false"));
        assertEquals("|none", step(Screen.class));
        step(State.class, "who", "T6Stranger", "tag", "faction_curseuser");
        step(UseOn.class, "who", "T6Stranger");
        assertTrue(step(Screen.class).contains("BountyBoardScreen"), "tagged player");

        hold("Dev", "fenleno:bounty_board", 1);
        step(State.class, "who", "Dev", "tag", "", "sneak", "true", "close", "true");
        assertTrue(step(UseOn.class, "who", "Dev", "x", "600", "y", "64", "z", "600").startsWith("|CONSUME"));
        assertEquals("|air air air air air air", step(Blocks.class, "at", at));
        step(State.class, "who", "Dev", "sneak", "false");
        hold("Dev", "minecraft:air", 0);
    }

    /** J10: /bounty board|my|admin open BountyBoardScreen; every tab and button goes to the server and its answer shows. */
    @Test
    void boardScreenRoundTrips() throws Exception {
        host.call(ClearBoard.class.getName());
        for (String p : new String[] {"T6HunterB1", "T6HunterB2"}) join(p, 2, 1112, 1112);
        for (String p : new String[] {"T6PreyB1", "T6PreyB2", "T6PreyB3"}) join(p, 0, 1112, 1112);
        hold("Dev", "minecraft:emerald", 1);
        host.runCommand("/bounty mode set MANUAL");
        String b1 = id(host.runCommand("/bounty post T6PreyB1 2"), "Posted bounty ");
        String b2 = id(host.runCommand("/bounty post T6PreyB2 2"), "Posted bounty ");
        host.tick(11);
        host.runCommand("/bounty board");
        String s = step(Screen.class);
        assertTrue(s.contains("BountyBoardScreen") && s.contains("T6PreyB1") && s.contains("T6PreyB2") && s.contains("Admin"), s);
        press("Accept"); // first row: Dev takes the bounty on T6PreyB1
        assertTrue(step(Screen.class).contains("buttons=[Open, My, Admin, Contracts, Close, Abandon, \u22ef, Accept, \u22ef]"), step(Screen.class));
        host.tick(11);
        press("My");
        s = step(Screen.class);
        assertTrue(s.contains("T6PreyB1") && !s.contains("T6PreyB2") && s.contains("Abandon"), s);
        press("Abandon");
        s = step(Screen.class);
        assertFalse(s.contains("T6PreyB1") || s.contains("Abandon"), s);

        // Two kills give two pending claims for the Admin tab.
        as("T6HunterB1", "/bounty accept " + b1);
        as("T6HunterB2", "/bounty accept " + b2);
        host.tick(BountyManagerArming);
        kill("T6HunterB1", "T6PreyB1");
        kill("T6HunterB2", "T6PreyB2");
        host.runCommand("/bounty admin");
        s = step(Screen.class);
        assertTrue(s.contains("T6HunterB1 \u2192 T6PreyB1") && s.contains("T6HunterB2 \u2192 T6PreyB2"), s);
        press("Deny");
        assertTrue(step(Screen.class).contains("ConfirmScreen"));
        press("No");
        assertTrue(step(Screen.class).contains("T6HunterB1 \u2192 T6PreyB1"), "No kept the claim");
        press("Deny");
        press("Yes");
        s = step(Screen.class);
        assertTrue(!s.contains("T6HunterB1 \u2192") && s.contains("T6HunterB2 \u2192 T6PreyB2"), s);
        press("Approve");
        press("Yes");
        assertFalse(step(Screen.class).contains("Approve"));
        assertTrue(inv("T6HunterB2").contains("1 emerald"));
        assertFalse(inv("T6HunterB1").contains("emerald"));

        // The denied bounty is still open: an admin force-removes it from its row menu; its hunter hears of it.
        host.tick(11);
        press("Open");
        press("\u22ef");
        press("Force Remove");
        String removed = press("Yes");
        assertTrue(removed.contains("[to Dev] Removed bounty on T6PreyB1.") && removed.contains("[to T6HunterB1] Your bounty on T6PreyB1 was removed by an admin."), removed);
        assertFalse(host.runCommand("/bounty list").contains(b1));

        // Contracts tab: accept, cancel and grade filter through the NPC messages.
        String c = id(host.runCommand("/bounty postnpc minecraft.phantom t6board 1 20 grade_grade5 false"), "NPC contract posted: ");
        press("Contracts");
        s = step(Screen.class);
        assertTrue(s.contains("minecraft:phantom") && s.contains("t6board") && s.contains("20m") && s.contains("Accept"), s);
        press("Accept");
        assertTrue(step(Screen.class).contains("Cancel"));
        press("Cancel");
        assertTrue(step(Screen.class).contains("Accept"));
        press("G1");
        assertFalse(step(Screen.class).contains("minecraft:phantom"));
        press("G5");
        assertTrue(step(Screen.class).contains("minecraft:phantom"));
        host.runCommand("/bounty removenpc " + c);
        host.runCommand("/bounty my");
        assertTrue(step(Screen.class).contains("BountyBoardScreen"));
        press("Close");
        assertEquals("|none", step(Screen.class));
        host.runCommand("/bounty mode set AUTO");
    }
}
