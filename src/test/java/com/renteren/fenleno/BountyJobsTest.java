/*
 * Drives the bounty and NPC contract features end to end on a shared running game host. Each test
 * logs in extra players, runs commands as Dev or as those players, advances ticks, and checks the
 * chat text and game state the host reports. Arguments reach the in-game steps of the nested Do
 * supplier through t6.* system properties, and host.call runs that supplier inside the game. The
 * properties are never cleared, so a step called with fewer keys reuses the values from earlier
 * calls. Players whose names begin with T6 are logged out after each test.
 */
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.core.BountyManager;
import com.renteren.fenleno.core.DistrictManager;
import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** J8-J10: player bounties, NPC contracts, the board item and the board screen, as players and admins use them. */
class BountyJobsTest {
    static ClientLauncher.Handle host;
    static final int ARMED = 101; // ticks after accepting before a kill counts

    @BeforeAll
    static void start() throws Exception { host = ClientLauncher.shared(); }

    /**
     * Runs after every test, failed ones included, so one test's T6 players never linger into the
     * next; the leave step skips any name not starting with T6, so Dev stays.
     */
    @AfterEach
    void leave() throws Exception { step("leave"); }

    /** Runs step op of Do with properties t6.<key>; gives what was printed, "|", its result. */
    static String step(String op, String... kv) throws Exception { return step(Do.class, op, kv); }

    /**
     * The properties are set before host.call and are never cleared, so keys from earlier calls
     * stay in force. With an odd number of kv entries, the loop bound i + 1 < kv.length drops the
     * trailing key. The output length is read first so that only text printed during this call is
     * returned, e.g. a step that prints nothing and returns null gives "|null".
     */
    static String step(Class<?> steps, String op, String... kv) throws Exception {
        System.setProperty("t6.op", op);
        for (int i = 0; i + 1 < kv.length; i += 2) System.setProperty("t6." + kv[i], kv[i + 1]);
        int n = host.output().length();
        Object r = host.call(steps.getName());
        return host.output().substring(n) + "|" + r;
    }

    /**
     * The command runs with the named player's own permission level, so a level-0 player is
     * refused commands that an op may run.
     */
    static String as(String who, String cmd) throws Exception { return step("as", "who", who, "cmd", cmd); }

    static void join(String who, int perm, int x, int z) throws Exception { step("join", "who", who, "perm", "" + perm, "x", "" + x, "z", "" + z); }

    static String kill(String killer, String victim) throws Exception { return step("kill", "killer", killer, "victim", victim); }

    static String inv(String who) throws Exception { return step("inv", "who", who); }

    static void hold(String who, String item, int n) throws Exception { step("hold", "who", who, "item", item, "n", "" + n); }

    static String dev(String cmd) { return host.runCommand(cmd); }

    /**
     * Finds the first run of 36 hex digits and dashes (the textual form of a UUID) right after the
     * literal prefix, and fails the test with the whole output when there is none.
     */
    static String id(String out, String before) {
        Matcher m = Pattern.compile(Pattern.quote(before) + "([0-9a-f-]{36})").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    static void has(String out, String... want) { for (String w : want) assertTrue(out.contains(w), w + " not in " + out); }

    static void hasNot(String out, String... unwanted) { for (String w : unwanted) assertFalse(out.contains(w), w + " in " + out); }

    /**
     * Dev's held stack is the reward, since posting with an empty hand fails; returns the new
     * bounty's id.
     */
    static String post(String target) { return id(dev("/bounty post " + target + " 2"), "Posted bounty "); }

    static String postNpc(String args) { return id(dev("/bounty postnpc " + args), "NPC contract posted: "); }

    /**
     * A press counts only when the click handler returns true; on failure the message also carries
     * the current view, so it shows which buttons were there.
     */
    static String press(String button) throws Exception {
        String out = step("press", "btn", button);
        assertTrue(out.endsWith("|true"), button + " not on " + step("view") + out);
        return out;
    }

    /** The steps, run inside the game; t6.* properties are their arguments. */
    public static class Do implements Supplier<Object> {
        static MinecraftServer srv() { return GameMain.server(); }
        static String prop(String k) { return System.getProperty("t6." + k); }
        static int num(String k) { return Integer.parseInt(prop(k)); }
        /**
         * Dev is GameMain's player; any other name is looked up on the server and is null when no
         * such player is online, which join uses to spot a repeat and targets uses for "summon".
         */
        static ServerPlayer p(String name) { return name.equals("Dev") ? GameMain.player() : srv().m_6846_().m_11255_(name); }
        static ServerPlayer who() { return p(prop("who")); }

        /** A square district [x0,x0+24]x[z0,z0+24], its vertices as /district add sets them. */
        static void district(String id, double x0, double z0) {
            // create returning false means the district already exists; returning here keeps a
            // second call from appending four more vertices to the same polygon, so several tests
            // can each ask for t6npc.
            var dm = DistrictManager.get(srv().m_129783_());
            if (!dm.create(id, id)) return;
            var d = dm.getDistrict(id);
            for (double[] v : new double[][] {{x0, z0}, {x0 + 24, z0}, {x0 + 24, z0 + 24}, {x0, z0 + 24}}) d.polygon.add(new DistrictManager.Point(v[0], v[1]));
            // Bounds are recomputed only after all four vertices are in, so they cover the whole
            // square.
            d.recomputeBounds();
        }

        @Override public Object get() {
            var ow = srv().m_129783_();
            var mc = Minecraft.m_91087_();
            switch (prop("op")) {
                case "join": { // a second player logs in at (x, 64, z)
                    // A name already online is not added twice; the step returns "present" instead
                    // of a UUID.
                    if (who() != null) return "present";
                    String name = prop("who");
                    // The UUID comes from nameUUIDFromBytes of "OfflinePlayer:" plus the name, so
                    // the same name yields the same UUID in every run and every test.
                    var p = new ServerPlayer(srv(), ow, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
                    p.setPermissionLevel(num("perm"));
                    p.m_6034_(num("x"), 64, num("z"));
                    srv().addPlayer(p);
                    // The login event is posted by hand after addPlayer, so listeners on the Forge
                    // event bus see this player log in.
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
                    return p.m_20148_().toString();
                }
                case "leave": // the players the tests logged in log out, so other tests see the server as before
                    // The list is copied first because removePlayer may change the server's player
                    // list while the loop walks it.
                    for (var p : List.copyOf(srv().m_6846_().m_11314_())) {
                        if (!p.m_36316_().getName().startsWith("T6")) continue;
                        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                        srv().removePlayer(p);
                    }
                    return null;
                case "as": return srv().m_129892_().m_230957_(new CommandSourceStack(srv(), ow, who(), who().getPermissionLevel()), prop("cmd"));
                case "kill": {
                    var k = p(prop("killer"));
                    // 1000 damage from an attack credited to the killer outweighs a player's full
                    // 20 health; the boolean says whether the hurt was applied.
                    return p(prop("victim")).m_6469_(k.m_269291_().m_269075_(k), 1000f);
                }
                case "inv": {
                    String b = "";
                    // Reads slots 0 to 40, the 41 slots of a player inventory. Each slot
                    // contributes the stack's text and then its tag, so a head shows both its
                    // count and its Name and targetName tags.
                    for (int s = 0; s < 41; s++) b += who().m_150109_().m_8020_(s) + "" + who().m_150109_().m_8020_(s).m_41783_() + ";";
                    return b;
                }
                case "hold": {
                    // Count 0 of minecraft:air is how the tests empty the hand.
                    var stack = new ItemStack(ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(prop("item"))), num("n"));
                    who().m_21008_(InteractionHand.MAIN_HAND, stack);
                    return stack;
                }
                case "district": district(prop("id"), num("x"), num("z")); return null;
                case "clearboard": { // set-up only: drop the open bounties and NPC contracts other tests left
                    var mgr = BountyManager.get(ow);
                    // Removing every open bounty and NPC contract leaves the board screen with
                    // only the rows this test posts; t6board spans [1100,1124] on both axes, so
                    // players joining at (1112,1112) stand inside it.
                    for (var b : mgr.openBounties(srv().m_129921_())) mgr.forceRemove(ow, b.id);
                    for (var c : mgr.listNpcContracts()) mgr.removeNpcContract(ow, c.id);
                    district("t6board", 1100, 1100);
                    return null;
                }
                case "view": { // the client's screen: class, strings drawn, visible buttons ([x] inactive)
                    var s = mc.f_91080_;
                    if (s == null) return "none";
                    var g = new GuiGraphics();
                    // Rendering at mouse (0,0) with partial tick 0 records every string drawn in
                    // g.drawn, so assertions can find row text such as a player name.
                    s.m_88315_(g, 0, 0, 0f);
                    List<String> buttons = new ArrayList<>();
                    // Only visible widgets are listed, in the screen's own order; an inactive one
                    // keeps its label with [x] appended.
                    for (var w : s.m_6702_()) if (w.f_93624_) buttons.add(w.m_6035_().getString() + (w.f_93623_ ? "" : "[x]"));
                    return s.getClass().getSimpleName() + " drawn=" + g.drawn + " buttons=" + buttons;
                }
                case "press": { // a click, on the client, at the left edge of the button labelled btn (the row menu button overlaps the row button)
                    var s = mc.f_91080_;
                    // The list is copied because a click may rebuild the screen's widgets; the
                    // first visible widget with exactly that label wins, so with several rows the
                    // earliest one in widget order is pressed.
                    for (var w : List.copyOf(s.m_6702_()))
                        if (w.f_93624_ && w.m_6035_().getString().equals(prop("btn"))) return s.m_6375_(w.m_252754_() + 1, w.m_252907_() + w.m_93694_() / 2.0, 0);
                    // No visible widget bears the label; press() then fails the test.
                    return false;
                }
                case "useon": { // who right-clicks the top of (x, y, z) with the held item: the click event first, then the item
                    var pos = new BlockPos(num("x"), num("y"), num("z"));
                    // The event gets a null face, while the item use below is given UP.
                    var e = new PlayerInteractEvent.RightClickBlock(who(), InteractionHand.MAIN_HAND, pos, null);
                    // When a listener cancels the click, the item is not used and the cancellation
                    // result is reported; a banner that opens a board shows up as
                    // canceled:SUCCESS.
                    if (MinecraftForge.EVENT_BUS.post(e)) return "canceled:" + e.getCancellationResult();
                    var stack = who().m_21205_();
                    // Otherwise reports the held item's useOn result and the count left, e.g.
                    // CONSUME left=1 after placing one of two boards.
                    return stack.m_41720_().m_6225_(new UseOnContext(ow, who(), InteractionHand.MAIN_HAND, stack, pos, Direction.UP)) + " left=" + stack.m_41613_();
                }
                case "blocks": { // block classes at "x,y,z;x,y,z"
                    StringBuilder b = new StringBuilder();
                    for (String at : prop("at").split(";")) {
                        String[] c = at.split(",");
                        var st = ow.m_8055_(new BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])));
                        // Each position gives "air" or its block's simple class name,
                        // space-separated in the order given.
                        b.append(st.m_60795_() ? "air" : st.m_60734_().getClass().getSimpleName()).append(' ');
                    }
                    return b.toString().trim();
                }
                case "state": { // who gets tag, sneaks or not, faces south; the client screen is closed when close
                    var p = who();
                    // An empty tag adds nothing, so tag "" keeps the player untagged.
                    if (!prop("tag").isEmpty()) p.m_20049_(prop("tag"));
                    p.m_20260_(Boolean.parseBoolean(prop("sneak")));
                    // Yaw 0 turns the player to face south, which fixes where the board item
                    // builds its panel and banner.
                    p.m_146922_(0f);
                    // Closes the one client's screen, which is Dev's, whoever "who" names.
                    if (Boolean.parseBoolean(prop("close"))) mc.m_91152_(null);
                    // Health and effect count show whether a board click hurt or affected the
                    // player.
                    return "health=" + p.m_21223_() + " effects=" + p.m_21220_().size();
                }
                case "targets": { // killer (a player, or "summon": a villager no player owns) kills n live targets of who's active assignment on contract cid
                    // orElseThrow fails the step when who has no active assignment on contract
                    // cid.
                    var a = BountyManager.get(ow).findActiveAssignment(who().m_20148_(), UUID.fromString(prop("cid")));
                    var k = p(prop("killer"));
                    var summon = EntityType.f_20492_.m_20615_(ow);
                    // The villager is created but never added to the world. When no player has the
                    // killer's name, as with "summon", the villager is the attacker of a "mob"
                    // damage source, so no player is credited.
                    var src = k == null ? new DamageSource("mob", summon, summon) : k.m_269291_().m_269075_(k);
                    int n = 0;
                    // The id list is copied because a kill may change the assignment. Ids whose
                    // entity is not found give null and are skipped. Only hurts that landed count,
                    // so the result is the number of targets killed, at most n.
                    for (UUID id : List.copyOf(a.orElseThrow().entityIds)) {
                        var e = ow.m_8791_(id);
                        if (n < num("n") && e != null && e.m_6469_(src, 1000f)) n++;
                    }
                    return n;
                }
                default: throw new IllegalArgumentException(prop("op"));
            }
        }
    }


    /** J8: post with the held reward, accept, kill: reward and head. */
    @Test
    void playerBountyKillPaysRewardAndHead() throws Exception {
        // The hunter is op level 2 so it can use /bounty; the prey is level 0.
        join("T6Hunter8", 2, -700, -700);
        join("T6Prey8", 0, -705, -700);
        hold("Dev", "minecraft:emerald", 3);
        dev("/bounty mode set AUTO");
        has(dev("/bounty heads set true"), "Award player heads on bounty kill: true");
        String posted = dev("/bounty post T6Prey8 2"), b = id(posted, "Posted bounty ");
        has(posted + dev("/bounty list"), "[Accept]", "- " + b + " [Accept]");
        // Accepting by the first eight characters of the id shows a unique prefix is enough.
        has(as("T6Hunter8", "/bounty accept " + b.substring(0, 8)), "[to T6Hunter8] Accepted.");
        host.tick(ARMED);
        has(kill("T6Hunter8", "T6Prey8"), "[to T6Hunter8] \u00a7a[Bounties] Hook received for T6Prey8 \u2192 tagged head.", "[to T6Hunter8] [Bounties] Paid! Bounty closed.");
        // The hunter receives the 3 emeralds Dev held and a head carrying the victim's name in its
        // tags.
        has(inv("T6Hunter8"), "3 emerald", "1 player_head", "Name:\"T6Prey8\"", "targetName:\"T6Prey8\"");
        hasNot(dev("/bounty list"), b);
    }

    /** Accept/abandon rules, id prefixes, op only. */
    @Test
    void acceptAndAbandonRules() throws Exception {
        join("T6HunterA", 2, -720, -700);
        // This prey is op, so it can itself try /bounty accept and be refused as the target.
        join("T6PreyA1", 2, -725, -700);
        join("T6PreyA2", 0, -730, -700);
        join("T6Pleb", 0, -735, -700);
        hold("Dev", "minecraft:coal", 1);
        String b1 = post("T6PreyA1"), b2 = post("T6PreyA2");
        has(as("T6PreyA1", "/bounty accept " + b1), "Accept failed."); // the target itself
        has(as("T6HunterA", "/bounty accept " + b1), "Accepted.");
        has(as("T6HunterA", "/bounty accept " + b2), "Accept failed."); // a second one
        has(as("T6HunterA", "/bounty abandon " + b1), "Abandoned.");
        has(as("T6HunterA", "/bounty accept " + b2), "Accepted.");
        // "zzzz" matches no id prefix.
        has(as("T6HunterA", "/bounty accept zzzz"), "No id matching 'zzzz'.");
        has(as("T6HunterA", "/bounty abandon " + UUID.randomUUID()), "Abandon failed.");
        // has searches the joined output, so at least one of the level-0 player's commands must be
        // rejected as unknown.
        has(as("T6Pleb", "/bounty list") + as("T6Pleb", "/bounty accept " + b1), "[to T6Pleb] Unknown or incomplete command");
        hold("Dev", "minecraft:air", 0);
        // With an empty hand, posting fails; "sideways" is not a mode.
        has(dev("/bounty post T6PreyA2 1") + dev("/bounty mode set sideways"), "Hold the reward item in your hand.", "Bad mode.");
        // Frees the hunter's accepted bounty before the test ends.
        as("T6HunterA", "/bounty abandon " + b2);
    }

    /** Claim rules: arming, MANUAL approve/deny, heads off, LOCKED, pair cooldown. */
    @Test
    void claimModesApprovalAndCooldown() throws Exception {
        join("T6HunterC", 2, -740, -700);
        // All three prey are op, so one of them can later hunt its killer.
        for (String p : new String[] {"T6PreyC1", "T6PreyC2", "T6PreyC3"}) join(p, 2, -745, -700);
        hold("Dev", "minecraft:compass", 1);
        dev("/bounty mode set manual");
        dev("/bounty heads set false");
        String b3 = post("T6PreyC3");
        as("T6HunterC", "/bounty accept " + b3);
        hasNot(kill("T6HunterC", "T6PreyC3"), "[Bounties]"); // not armed yet
        // A hunter holds one bounty at a time, so this one is abandoned before the next is
        // accepted.
        as("T6HunterC", "/bounty abandon " + b3);

        String b1 = post("T6PreyC1");
        as("T6HunterC", "/bounty accept " + b1);
        host.tick(ARMED);
        String k = kill("T6HunterC", "T6PreyC1");
        has(k, "[to T6HunterC] [Bounties] Claim created and sent for review.");
        // In MANUAL mode the kill only creates a claim: no reward is paid until approval, and with
        // heads off there is no head message.
        hasNot(k + inv("T6HunterC"), "Hook received", "compass");
        String claims = dev("/bounty claims"), claim = id(claims, "[id=");
        has(claims, "[id=" + claim + " bounty=" + b1);
        has(dev("/bounty deny " + UUID.randomUUID()), "Deny failed.");
        has(dev("/bounty approve " + claim), "Approved & paid.");
        has(inv("T6HunterC"), "1 compass");
        // A claim already approved can be neither approved nor denied again.
        has(dev("/bounty approve " + claim) + dev("/bounty deny " + claim), "Approve failed.", "Deny failed.");
        hasNot(dev("/bounty list"), b1);

        dev("/bounty mode set LOCKED");
        String b2 = post("T6PreyC2");
        has(as("T6HunterC", "/bounty accept " + b2), "Accepted.");
        host.tick(ARMED);
        // In LOCKED mode an armed kill yields neither a message nor a claim.
        hasNot(kill("T6HunterC", "T6PreyC2") + dev("/bounty claims"), "[Bounties]", "bounty=" + b2);
        as("T6HunterC", "/bounty abandon " + b2);

        // The victim of the approved claim now hunts its killer: the pair is on cooldown for a day.
        dev("/bounty mode set AUTO");
        String b4 = post("T6HunterC");
        has(as("T6PreyC1", "/bounty accept " + b4), "Accepted.");
        host.tick(ARMED);
        hasNot(kill("T6PreyC1", "T6HunterC"), "Paid");
        // The unpaid bounty stays open on the list.
        has(dev("/bounty list"), b4);
        // Heads go back on, as later tests expect them.
        dev("/bounty heads set true");
    }


    /** J9: NPC contract accepted, targets spawn in the district, killing them pays once. */
    @Test
    void npcContractKillsComplete() throws Exception {
        // (1012,1012) is inside t6npc, which spans [1000,1024]; level 0 is enough for acceptnpc.
        join("T6Hunter9", 0, 1012, 1012);
        step("district", "id", "t6npc", "x", "1000", "z", "1000");
        hold("Dev", "minecraft:emerald", 2);
        // Arguments in order: entity, district, count 2, timer 30 minutes, grade, once=true, as
        // the listnpc line below reads them back.
        String c = postNpc("minecraft.villager t6npc 2 30 grade_grade5 true");
        has(dev("/bounty listnpc"), "- " + c + " ent=minecraft:villager district=t6npc count=2 timerMin=30 once=true grade=grade_grade5");
        has(as("T6Hunter9", "/bounty acceptnpc " + c.substring(0, 8)), "[to T6Hunter9] Contract accepted. Timer started.");
        has(as("T6Hunter9", "/bounty acceptnpc " + c), "You already have this contract active.");
        // The hunter kills one of two targets, so the step returns 1 and the contract stays open.
        assertTrue(step("targets", "who", "T6Hunter9", "cid", c, "killer", "T6Hunter9", "n", "1").endsWith("|1"));
        // With no new keys, targets reuses who, cid, killer and n=1 and kills the remaining
        // target, which completes the contract.
        has(step("targets"), "[to T6Hunter9] [Bounties] Contract complete!");
        has(inv("T6Hunter9"), "2 emerald");
        // once=true forbids taking the completed contract again.
        has(as("T6Hunter9", "/bounty acceptnpc " + c), "You have already completed this contract.");
    }

    /** J9: a summon kills both targets; no player is credited, the ticker finds them dead and completes the contract. */
    @Test
    void npcContractCompletedBySummonKills() throws Exception {
        join("T6HunterS", 0, 1012, 1012);
        step("district", "id", "t6npc", "x", "1000", "z", "1000");
        hold("Dev", "minecraft:emerald", 1);
        String c = postNpc("minecraft.villager t6npc 2 30 grade_grade5 false");
        has(as("T6HunterS", "/bounty acceptnpc " + c), "Contract accepted.");
        // Both targets die to the summon, so the step returns 2, but no player kill is credited.
        assertTrue(step("targets", "who", "T6HunterS", "cid", c, "killer", "summon", "n", "2").endsWith("|2"));
        // One tick lets the ticker find both targets dead and complete the contract.
        has(host.tick(1), "[to T6HunterS] [Bounties] Contract complete!");
        has(inv("T6HunterS"), "1 emerald");
    }

    /** NPC contract rules: expiry by the ticker, cancel, a rival's kill, removal, no district. */
    @Test
    void npcContractExpiryCancelFailAndRemoval() throws Exception {
        join("T6HunterN", 0, 1012, 1012);
        join("T6RivalN", 0, 1012, 1012);
        step("district", "id", "t6npc", "x", "1000", "z", "1000");
        hold("Dev", "minecraft:coal", 1);
        String c = postNpc("minecraft.villager t6npc 1 1 grade_grade4 false"), acc = "/bounty acceptnpc " + c, cancel = "/bounty cancelnpc " + c;
        has(as("T6HunterN", acc), "Contract accepted.");
        // A 1-minute timer is 1200 ticks at 20 ticks a second, so 1201 ticks passes it.
        has(host.tick(1201), "[to T6HunterN] [Bounties] Contract expired.");
        // The first cancel finds nothing because the expiry ended the assignment; the re-accept
        // and second cancel then succeed.
        has(as("T6HunterN", cancel) + as("T6HunterN", acc) + as("T6HunterN", cancel), "No active assignment.", "Contract accepted.", "Assignment canceled.");
        as("T6HunterN", acc);
        // A kill by another player fails the contract and pays nothing, as the inventory check
        // below confirms.
        has(step("targets", "who", "T6HunterN", "cid", c, "killer", "T6RivalN", "n", "1"), "[to T6HunterN] [Bounties] Contract failed: another player killed your target.");
        hasNot(inv("T6HunterN"), "coal");
        as("T6HunterN", acc);
        // A level-0 player's postnpc runs but returns 0.
        assertTrue(as("T6HunterN", "/bounty postnpc minecraft.villager t6npc 1 1 g false").endsWith("|0"), "non-op posts");
        // Removal notifies the hunter, who had just accepted the contract again.
        has(dev("/bounty removenpc " + c), "Removed NPC contract: " + c, "[to T6HunterN] [Bounties] An NPC contract you had was removed by an admin.");
        has(as("T6HunterN", acc), "No such contract.");
        String c2 = postNpc("minecraft.villager t6nowhere 1 5 g false");
        // t6nowhere is never created, so no spawn positions can be found.
        has(as("T6HunterN", "/bounty acceptnpc " + c2), "Could not find valid spawn positions inside district.");
        dev("/bounty removenpc " + c2);
    }


    /** J10: the board item builds a board; its banner opens the board for ops and tagged players; sneak-use removes it. */
    @Test
    void boardItemPlacesOpensAndRemoves() throws Exception {
        join("T6Stranger", 0, 600, 603);
        hold("Dev", "fenleno:bounty_board", 2);
        // Dev faces south, untagged and not sneaking, with no screen open before placing.
        step("state", "who", "Dev", "tag", "", "sneak", "false", "close", "true");
        // Using the item on the top of (600,63,600) builds the board and consumes one of two;
        // nothing is printed before "|".
        assertEquals("|CONSUME left=1", step("useon", "x", "600", "y", "63", "z", "600"));
        // Dev faces south: the 3x3 panel rises from (599..601, 64, 600), the banner hangs at (600, 65, 601).
        String at = "600,64,600;599,65,600;599,66,600;600,67,600;600,65,601;599,68,600";
        assertEquals("|Block LanternBlock ChainBlock Block WallBannerBlock Block", step("blocks", "at", at));
        hold("Dev", "minecraft:air", 0);
        // With an empty hand, the click on the banner is canceled with SUCCESS and opens the board
        // on Dev's client.
        has(step("useon", "x", "600", "y", "65", "z", "601") + step("view"), "|canceled:SUCCESS", "BountyBoardScreen");

        // "who" becomes the stranger; tag "" and sneak false carry over from the last state call.
        step("state", "who", "T6Stranger", "close", "true");
        // useon reuses the banner's x, y, z from the earlier call.
        has(step("useon"), "|canceled:SUCCESS");
        // The stranger's click is canceled too, but costs one point of health (20 to 19), leaves
        // one effect, and opens nothing on the client.
        assertEquals("|health=19.0 effects=1|none", step("state", "close", "false") + step("view"));
        // Adding this tag is what lets the stranger in on the next click.
        step("state", "tag", "faction_curseuser");
        // Let in (no second hurt), the stranger's board opens on the stranger's client, not on Dev's.
        assertEquals("|canceled:SUCCESS|health=19.0 effects=1|none", step("useon") + step("state") + step("view"));

        hold("Dev", "fenleno:bounty_board", 1);
        step("state", "tag", "", "sneak", "true", "close", "true");
        // A sneaking use on the panel base removes the whole board; blocks reuses the six
        // positions, all now air.
        has(step("useon", "x", "600", "y", "64", "z", "600"), "|CONSUME");
        assertEquals("|air air air air air air", step("blocks"));
        step("state", "sneak", "false");
        hold("Dev", "minecraft:air", 0);
    }

    /** J10: /bounty board|my|admin open the screen; its tabs and buttons round-trip to the server. */
    @Test
    void boardScreenRoundTrips() throws Exception {
        // Clears leftovers from earlier tests and creates the t6board district these players stand
        // in.
        step("clearboard");
        for (String p : new String[] {"T6HunterB1", "T6HunterB2"}) join(p, 2, 1112, 1112);
        for (String p : new String[] {"T6PreyB1", "T6PreyB2"}) join(p, 0, 1112, 1112);
        hold("Dev", "minecraft:emerald", 1);
        dev("/bounty mode set MANUAL");
        String b1 = post("T6PreyB1"), b2 = post("T6PreyB2");
        host.tick(11); // the server answers one board request per player each 10 ticks
        dev("/bounty board");
        // The Admin tab appears because Dev is an op.
        has(step("view"), "BountyBoardScreen", "T6PreyB1", "T6PreyB2", "Admin");
        press("Accept"); // first row: Dev takes the bounty on T6PreyB1
        // After the accept, the first row offers Abandon and the second still Accept, each
        // followed by its row menu button.
        has(step("view"), "buttons=[Open, My, Admin, Contracts, Close, Abandon, \u22ef, Accept, \u22ef]");
        // Another 11 ticks pass before the My tab, so its board request is not throttled.
        host.tick(11);
        press("My");
        String s = step("view");
        has(s, "T6PreyB1", "Abandon");
        hasNot(s, "T6PreyB2");
        press("Abandon");
        hasNot(step("view"), "T6PreyB1", "Abandon");

        // Two kills give two pending claims for the Admin tab.
        as("T6HunterB1", "/bounty accept " + b1);
        as("T6HunterB2", "/bounty accept " + b2);
        // MANUAL mode turns both armed kills into pending claims.
        host.tick(ARMED);
        kill("T6HunterB1", "T6PreyB1");
        kill("T6HunterB2", "T6PreyB2");
        dev("/bounty admin");
        has(step("view"), "T6HunterB1 \u2192 T6PreyB1", "T6HunterB2 \u2192 T6PreyB2");
        press("Deny");
        has(step("view"), "ConfirmScreen");
        // Deny asks for confirmation; No returns to the list with the claim kept.
        press("No");
        has(step("view"), "T6HunterB1 \u2192 T6PreyB1");
        press("Deny");
        press("Yes");
        s = step("view");
        has(s, "T6HunterB2 \u2192 T6PreyB2");
        hasNot(s, "T6HunterB1 \u2192");
        // Approving the remaining claim pays only T6HunterB2; the denied hunter gets nothing.
        press("Approve");
        press("Yes");
        hasNot(step("view") + inv("T6HunterB1"), "Approve", "emerald");
        has(inv("T6HunterB2"), "1 emerald");

        // The denied bounty is still open: an admin force-removes it from its row menu; its hunter hears of it.
        host.tick(11);
        press("Open");
        // The first row menu is b1's, since approving the other claim closed b2.
        press("\u22ef");
        press("Force Remove");
        has(press("Yes"), "[to Dev] Removed bounty on T6PreyB1.", "[to T6HunterB1] Your bounty on T6PreyB1 was removed by an admin.");
        hasNot(dev("/bounty list"), b1);

        // Contracts tab: accept, cancel and grade filter through the NPC messages.
        String c = postNpc("minecraft.phantom t6board 1 20 grade_grade5 false");
        press("Contracts");
        has(step("view"), "minecraft:phantom", "t6board", "20m", "Accept");
        press("Accept");
        has(step("view"), "Cancel");
        press("Cancel");
        has(step("view"), "Accept");
        // The G1 grade filter hides this grade_grade5 contract, and G5 shows it again.
        press("G1");
        hasNot(step("view"), "minecraft:phantom");
        press("G5");
        has(step("view"), "minecraft:phantom");
        dev("/bounty removenpc " + c);
        // /bounty my opens the screen anew; Close then leaves no screen.
        dev("/bounty my");
        has(step("view"), "BountyBoardScreen");
        press("Close");
        assertEquals("|none", step("view"));
        // Puts the mode back to AUTO for later tests.
        dev("/bounty mode set AUTO");
    }
}
