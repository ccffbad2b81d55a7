/*
 * Drives the contract feature end to end inside a running game host: each test types chat commands
 * through host.runCommand and runs nested step classes by name through host.call, then checks the
 * text they return or the host output printed meanwhile. Steps take their arguments only from
 * "t8." system properties, which call sets just before the step runs and which stay set until
 * reset removes them after each test. All steps share the helpers in G, whose actor() picks the
 * host player or the one named by t8.as. Within a test, order matters: trainers, assignments and
 * contracts must be created by commands before any step reads or clicks them.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.*;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.assignments.*;

import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.*;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * J23-J26 (contracts) through the mod as the host loads it: commands typed by Dev, trainers right-clicked, the
 * ContractScreen's Accept pressed where it is drawn, players moved, mobs killed. The outer class runs in the app
 * loader and touches no game class; the nested steps run in the game's loader (host.call), their arguments in
 * system properties "t8.*"; t8.as names another player to act as (default Dev).
 */
class ContractJobsTest {

    /**
     * Helpers shared by every step; their static state, including XP and its listener, lives in
     * the game's loader alongside the steps.
     */
    public static class G {
        /**
         * Each entry is one experience drop seen by the listener; KillMobs clears it before every
         * kill, so "[0]" means a drop event fired with zero, while "[]" would mean no event at
         * all.
         */
        static final List<Integer> XP = new ArrayList<>();
        static {
            // Registered once, when G is first loaded. LOWEST priority records the amount after
            // other listeners have changed it, and passing false skips events that were canceled.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingExperienceDropEvent.class, e -> XP.add(e.getDroppedExperience()));
        }
        /**
         * Returns "" for an unset key, so the isEmpty checks elsewhere mean "not given".
         */
        static String p(String k) { return System.getProperty("t8." + k, ""); }
        static MinecraftServer server() { return GameMain.server(); }
        static ServerLevel world() { return server().m_129783_(); }
        /**
         * An empty t8.as selects the host's own player; otherwise the player is looked up by name
         * among those on the server.
         */
        static ServerPlayer actor() { return p("as").isEmpty() ? GameMain.player() : server().m_6846_().m_11255_(p("as")); }
        /**
         * Points NetworkRegistry.clientPlayer at the actor while r runs, so anything sent from the
         * client side goes out as that player. The actor is resolved before the swap, and finally
         * puts the previous supplier back even when r throws, so a later step never runs as the
         * wrong player.
         */
        static <T> T asActor(Supplier<T> r) {
            var old = NetworkRegistry.clientPlayer;
            var a = actor();
            NetworkRegistry.clientPlayer = () -> a;
            try { return r.get(); } finally { NetworkRegistry.clientPlayer = old; }
        }
        static Item item(String id) { return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)); }
        /**
         * Adds up stack sizes over every inventory slot holding the item, so two stacks of 3 and 2
         * give 5.
         */
        static int count(Player pl, String id) {
            int n = 0;
            for (int i = 0; i < pl.m_150109_().m_6643_(); i++) if (pl.m_150109_().m_8020_(i).m_41720_() == item(id)) n += pl.m_150109_().m_8020_(i).m_41613_();
            return n;
        }
        /**
         * Reads the open ContractScreen as its text lines joined by '|', followed by "accept=on"
         * or "accept=off" for the Accept button, e.g. "screen:t8run title|Ready to
         * accept!|accept=on".
         */
        static String screen() {
            var sc = Minecraft.m_91087_().f_91080_;
            if (!(sc instanceof ContractScreen)) return "no contract screen";
            // Details are scrolled to their end, as a player does to reach Accept.
            sc.m_88315_(new GuiGraphics(), 0, 0, 0f);
            // The scroll is made at the right-hand side and half the height, with a delta of
            // -1000, far more than any list needs, so the view ends at the bottom whatever the
            // content's length.
            sc.m_6050_(sc.f_96543_ - 30, sc.f_96544_ / 2.0, -1000);
            var g = new GuiGraphics();
            sc.m_88315_(g, 0, 0, 0f);
            StringBuilder b = new StringBuilder("screen:");
            for (String s : g.drawn) b.append(s).append('|');
            // The button counts as "on" only when both of its flags are set, the same test Accept
            // uses before it clicks.
            for (var w : sc.m_6702_()) if (w.m_6035_().getString().equals("Accept Contract")) b.append("accept=").append(w.f_93623_ && w.f_93624_ ? "on" : "off");
            return b.toString();
        }
        /**
         * Null when the actor runs no contract; State reports that case as "none".
         */
        static ActiveContractInstance instance() { return ActiveContractManager.get(server()).getInstanceForPlayer(actor().m_20148_()); }
        static Entity trainer() {
            // The trainer is found by its "contract_giver:<id>" tag, not by its name, and the
            // first match wins; null when no loaded entity carries the tag.
            for (var e : world().m_8583_()) if (e.m_19880_().contains("contract_giver:" + p("trainer"))) return e;
            return null;
        }
    }

    /** Right-clicks (main hand) trainer t8.trainer; returns the interaction result and what the screen shows. */
    public static class Interact implements Supplier<String> {
        @Override public String get() {
            // Closing any screen first makes screen() report only what this click opens, so a gate
            // that refuses the click leaves "no contract screen".
            Minecraft.m_91087_().m_91152_(null);
            return G.asActor(() -> {
                // The interaction is posted straight onto the event bus rather than going through
                // input handling; its cancellation result is what the tests see as FAIL or
                // CONSUME.
                var ev = new PlayerInteractEvent.EntityInteract(G.actor(), InteractionHand.MAIN_HAND, G.trainer());
                MinecraftForge.EVENT_BUS.post(ev);
                return "result=" + ev.getCancellationResult() + " " + G.screen();
            });
        }
    }

    /** Clicks the open screen's Accept button where it is drawn; "off" when it is inactive or hidden. */
    public static class Accept implements Supplier<String> {
        @Override public String get() {
            // Calling screen() first scrolls the details to their end so the button sits where a
            // player would click it, and keeps the text for the "no button" message.
            String shown = G.screen();
            var sc = Minecraft.m_91087_().f_91080_;
            for (var w : sc.m_6702_()) {
                if (!w.m_6035_().getString().equals("Accept Contract")) continue;
                if (!(w.f_93623_ && w.f_93624_)) return "off";
                // Clicks with button 0 one pixel inside the button's top-left corner; the screen's
                // answer on whether something took the click decides "pressed" or "missed".
                return G.asActor(() -> sc.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0)) ? "pressed" : "missed";
            }
            return "no button " + shown;
        }
    }

    /** The actor's client sends RequestStartContractPacket(t8.contract, t8.trainer), whatever its screen shows. */
    public static class SendStart implements Runnable {
        @Override public void run() {
            // The 0 is returned only because asActor takes a Supplier.
            G.asActor(() -> { AssignmentNetwork.sendToServer(new RequestStartContractPacket(new ResourceLocation(G.p("contract")), G.p("trainer"))); return 0; });
        }
    }

    /** Teleports the actor to t8.tp "x y z" in the overworld; t8.tag "+t" adds tag t, "-t" removes the tags starting with t. */
    public static class Tp implements Runnable {
        @Override public void run() {
            // A tag argument takes the place of the teleport: when t8.tag is set the actor is not
            // moved.
            if (!G.p("tag").isEmpty()) {
                // The first character is the sign and the rest the tag, or for removal a prefix,
                // so "-cd_" removes every tag starting with "cd_".
                String t = G.p("tag").substring(1);
                // Removal walks a copy of the tag set because it takes tags out of the set it
                // reads.
                if (G.p("tag").startsWith("+")) G.actor().m_20049_(t);
                else for (String have : new ArrayList<>(G.actor().m_19880_())) if (have.startsWith(t)) G.actor().m_20137_(have);
                return;
            }
            // Coordinates are split on single spaces, e.g. "300.5 64 300.5"; fewer than three
            // parts throws.
            String[] a = G.p("tp").split(" ");
            // Yaw and pitch are both set to 0 at each teleport.
            G.actor().m_8999_(G.world(), Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0f, 0f);
        }
    }

    /** Sets the actor's count of t8.item to t8.n; returns its emeralds, diamonds, gold, contract compasses. */
    public static class Inv implements Supplier<String> {
        @Override public String get() {
            var pl = G.actor();
            var inv = pl.m_150109_();
            int compasses = 0;
            for (int i = 0; i < inv.m_6643_(); i++) {
                // Every slot holding t8.item is emptied first, so t8.n becomes the actor's total
                // count rather than an amount added to it.
                if (!G.p("item").isEmpty() && inv.m_8020_(i).m_41720_() == G.item(G.p("item"))) inv.m_6836_(i, ItemStack.f_41583_);
                // A contract compass is recognized by the boolean "ContractCompass" in the stack's
                // tag, whatever its item.
                if (inv.m_8020_(i).m_41782_() && inv.m_8020_(i).m_41783_().m_128471_("ContractCompass")) compasses++;
            }
            // With n equal to 0 the item is only removed; t8.n is parsed only when t8.item is set.
            if (!G.p("item").isEmpty() && Integer.parseInt(G.p("n")) > 0) inv.m_36054_(new ItemStack(G.item(G.p("item")), Integer.parseInt(G.p("n"))));
            // Properties persist between calls within a test, so clearing t8.item lets a later
            // bare call(Inv.class) only report counts without changing anything.
            System.setProperty("t8.item", "");
            return "emerald=" + G.count(pl, "minecraft:emerald") + " diamond=" + G.count(pl, "minecraft:diamond")
                    + " gold=" + G.count(pl, "minecraft:gold_ingot") + " compass=" + compasses;
        }
    }

    /** The actor's contract: arrival, live mobs, mobs targeting the actor, beacon particles at its spawn point. */
    public static class State implements Supplier<String> {
        @Override public String get() {
            var inst = G.instance();
            if (inst == null) return "none";
            int alive = 0, targeting = 0, beacon = 0;
            // Ids whose entity is gone, is not a Mob or is dead are skipped, so mobs counts only
            // the living ones.
            for (UUID id : inst.getSpawnedMobIds()) {
                if (G.world().m_8791_(id) instanceof Mob m && m.m_6084_()) { alive++; if (m.m_5448_() == G.actor()) targeting++; }
            }
            var c = inst.getSpawnLocation();
            // A particle counts toward the beacon when its x and z lie within 2 blocks of the
            // spawn block's centre; height is ignored. With the spawn at (300, 64, 300) the centre
            // is 300.5, so a particle at x 301.9 counts and one at 302.6 does not.
            for (double[] q : G.world().particlesSent) if (Math.abs(q[0] - c.m_123341_() - 0.5) < 2 && Math.abs(q[2] - c.m_123343_() - 0.5) < 2) beacon++;
            // Clearing makes each call see only particles sent since the previous one; j26 calls
            // State once to drop older particles before checking that the beacon stopped.
            G.world().particlesSent.clear();
            return "arrived=" + inst.hasPlayerArrived() + " mobs=" + alive + " targeting=" + targeting + " beacon=" + (beacon > 0);
        }
    }

    /** The contract's first mob picks its fellow, then the actor, as target. */
    public static class Aggro implements Supplier<String> {
        @Override public String get() {
            // Needs at least two spawned mobs; the overworld contract in j26 spawns two phantoms.
            var ids = G.instance().getSpawnedMobIds();
            Mob a = (Mob) G.world().m_8791_(ids.get(0));
            a.m_6710_((Mob) G.world().m_8791_(ids.get(1)));
            // String.valueOf prints a missing target as "null"; the test expects that, meaning the
            // fellow was not kept as the target, while the actor is.
            String fellow = String.valueOf(a.m_5448_());
            a.m_6710_(G.actor());
            return "fellow=" + fellow + " actor=" + (a.m_5448_() == G.actor());
        }
    }

    /** The actor kills its contract's mobs, then a stray tagged mob of no contract, each holding a golden apple. */
    public static class KillMobs implements Supplier<String> {
        @Override public String get() {
            List<LivingEntity> targets = new ArrayList<>();
            // All targets are resolved before the first kill, so killing one mob, or finishing the
            // contract with the last, does not change which entities are hit.
            for (UUID id : new ArrayList<>(G.instance().getSpawnedMobIds())) targets.add((LivingEntity) G.world().m_8791_(id));
            // The stray stands at the actor's x and z at height 64 and carries the contract-mob
            // tag, but no contract lists its id, which lets the test tell the tag from membership
            // in a contract.
            var stray = EntityType.f_20509_.m_20615_(G.world());
            stray.m_6034_(G.actor().m_20185_(), 64, G.actor().m_20189_());
            stray.m_20049_("cd_contract_mob");
            G.world().m_7967_(stray);
            targets.add(stray);
            StringBuilder b = new StringBuilder();
            for (var m : targets) {
                // Each victim holds a golden apple so that any loot drop shows up as a new apple
                // item entity.
                m.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(G.item("minecraft:golden_apple")));
                int before = apples();
                G.XP.clear();
                // 10000 damage from a source attributed to the actor kills outright, so the death
                // counts as the actor's kill; each result reads like "mob dead=true apples=0
                // xp=[0]; ".
                m.m_6469_(G.world().m_269111_().m_269075_(G.actor()), 10000f);
                b.append(m == stray ? "stray" : "mob").append(" dead=").append(!m.m_6084_()).append(" apples=").append(apples() - before).append(" xp=").append(G.XP).append("; ");
            }
            return b.toString();
        }
        /**
         * Counts golden-apple item entities in the world that are not removed, one per entity
         * whatever its stack size.
         */
        static int apples() {
            int n = 0;
            for (var e : G.world().m_8583_()) if (e instanceof ItemEntity it && !it.m_213877_() && it.m_32055_().m_41720_() == G.item("minecraft:golden_apple")) n++;
            return n;
        }
    }

    /** Right-clicks in the air holding the contract compass; returns whether the use was canceled. */
    public static class UseCompass implements Supplier<String> {
        @Override public String get() {
            var inv = G.actor().m_150109_();
            // Only hotbar slots 0 to 8 are searched; the last compass found becomes the selected
            // slot, and with none the selection stays as it was.
            for (int i = 0; i < 9; i++) if (inv.m_8020_(i).m_41782_() && inv.m_8020_(i).m_41783_().m_128471_("ContractCompass")) inv.f_35977_ = i;
            var ev = new PlayerInteractEvent.RightClickItem(G.actor(), InteractionHand.MAIN_HAND);
            // post returns true when a listener canceled the event.
            return "canceled=" + MinecraftForge.EVENT_BUS.post(ev) + " " + ev.getCancellationResult();
        }
    }

    /** Definition t8.contract as the contract_data saved data writes and reloads it. */
    public static class Def implements Supplier<String> {
        @Override public String get() {
            // The contract data is written to a fresh CompoundTag and loaded back into a new
            // manager, so the values reported are the ones that survive saving.
            var d = ContractDataManager.load(ContractDataManager.get(G.server()).m_7176_(new CompoundTag())).getContract(new ResourceLocation(G.p("contract")));
            return "pool=" + d.getPoolKey() + " spawn=" + d.getSpawnPoolName() + " limit=" + d.getTimeLimitSeconds() + " radius=" + d.getDetectionRadius()
                    + " arena=" + d.usesArenaSystem() + " respawn=" + d.getRespawnSeconds() + " weight=" + d.getWeight() + " cost="
                    + d.getAcceptCostCount() + "x" + d.getAcceptCostItem() + " failcd=" + d.getFailCooldownSeconds() + " trainer=" + d.getTrainerId();
        }
    }

    /** Trainer t8.trainer's entity: type, name, yaw, invulnerability, tags ("" if none). */
    public static class TrainerEntity implements Supplier<String> {
        @Override public String get() {
            var e = G.trainer();
            // The tags go through a TreeSet so they print in sorted order, e.g.
            // "[contract_giver:t8tr, contract_trainer, ...]".
            return e == null ? "" : ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()) + " " + e.m_7755_().getString() + " yaw=" + e.m_146908_()
                    + " invulnerable=" + e.m_20147_() + " tags=" + new TreeSet<>(e.m_19880_());
        }
    }

    /** Logs a second player T8Ally in at the spawn (t8.ally set) or out (t8.ally empty). */
    public static class Ally implements Runnable {
        @Override public void run() {
            var s = G.server();
            var old = s.m_6846_().m_11255_("T8Ally");
            // An ally already online is logged out, with the logout event posted first, so
            // repeated calls never leave two T8Ally players.
            if (old != null) { MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(old)); s.removePlayer(old); }
            if (G.p("ally").isEmpty()) return;
            // The UUID is derived from the fixed name, so the ally has the same identity on every
            // login.
            var pl = new ServerPlayer(s, G.world(), new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:T8Ally".getBytes()), "T8Ally"));
            pl.m_6034_(1.5, 64, 1.5);
            s.addPlayer(pl);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(pl));
        }
    }

    /** The actor dies; with t8.respawn set it respawns instead, as its Respawn button does. */
    public static class Die implements Supplier<String> {
        @Override public String get() {
            var pl = G.actor();
            // With t8.respawn set no damage is dealt; the result only tells whether the player
            // returned by respawn is alive.
            if (!G.p("respawn").isEmpty()) return "respawned=" + G.server().m_6846_().respawn(pl).m_6084_();
            pl.m_6469_(pl.m_9236_().m_269111_().m_269425_(), 10000f);
            return "dead=" + !pl.m_6084_();
        }
    }

    /** Dimension the actor is in. */
    public static class Where implements Supplier<String> {
        /**
         * Prints the dimension id, e.g. "minecraft:overworld" or "fenleno:jjk_heaven".
         */
        @Override public String get() { return G.actor().m_9236_().m_46472_().m_135782_().toString(); }
    }

    /** Kills, as the actor, every live assignment mob in the actor's level. */
    public static class KillArenaMobs implements Runnable {
        @Override public void run() {
            // Uses the actor's own level, which during an arena job is not the overworld.
            var level = G.actor().m_284548_();
            List<Entity> all = new ArrayList<>();
            // The entities are copied into a list first because the kills change the collection
            // being read.
            level.m_8583_().forEach(all::add);
            for (var e : all) if (e instanceof Mob m && m.m_19880_().contains("assignment_mob") && m.m_6084_()) m.m_6469_(level.m_269111_().m_269075_(G.actor()), 10000f);
        }
    }

    /** Cleanup: fails what the actor still runs, brings Dev back to the spawn, closes the screen. */
    public static class Cleanup implements Runnable {
        @Override public void run() {
            // Fails only the current actor's contract; reset clears t8.as beforehand, so that
            // actor is Dev.
            if (G.instance() != null) ContractTickHandler.failContract(G.server(), G.instance(), "test cleanup");
            // Dev is moved back whatever actor the test used, to the point the death test expects
            // the respawn at.
            GameMain.player().m_8999_(G.world(), 0.5, 64, 0.5, 0f, 0f);
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /**
     * Static so the static helpers run, call and printed can reach it; set again each time JUnit
     * constructs the class.
     */
    static ClientLauncher.Handle host;

    ContractJobsTest() throws Exception {
        host = ClientLauncher.shared();
    }

    /**
     * Runs the commands in order and joins their outputs, so one assertion can look across several
     * commands.
     */
    static String run(String... commands) {
        StringBuilder b = new StringBuilder();
        for (String c : commands) b.append(host.runCommand(c));
        return b.toString();
    }

    /**
     * Properties come as key/value pairs; a trailing unpaired key is ignored. Values are set
     * before host.call and stay set for later steps until reset; a null result becomes "".
     */
    static String call(Class<?> step, String... props) throws Exception {
        for (int i = 0; i + 1 < props.length; i += 2) System.setProperty("t8." + props[i], props[i + 1]);
        Object r = host.call(step.getName());
        return r == null ? "" : r.toString();
    }

    /** What was printed while the step ran. */
    static String printed(Class<?> step, String... props) throws Exception {
        // Output is only appended to, so the text after the mark is what this step printed.
        int mark = host.output().length();
        call(step, props);
        return host.output().substring(mark);
    }

    @AfterEach
    void cleanup() throws Exception {
        reset();
    }

    /**
     * t8.as is cleared before Cleanup so the contract it fails is Dev's; afterwards every "t8."
     * property is removed so no argument leaks into the next test.
     */
    static void reset() throws Exception {
        System.setProperty("t8.as", "");
        call(Cleanup.class);
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("t8."));
    }

    /** Trainer t; assignment id_a (2 phantoms); overworld contract id on t, spawn pool at (x, 64, z). */
    static void setupOverworld(String id, String t, int x, int z) throws Exception {
        // Creates a trainer, an assignment with a phantom mob entry (2 and 3 as given), and a
        // contract tied to both.
        run("/contract spawntrainer " + t + " Trainer " + t, "/assignment create fenleno:" + id + "_a " + t + " " + id + " title",
                "/assignment addmob fenleno:" + id + "_a minecraft:phantom 2 3", "/contract create fenleno:" + id + " fenleno:" + id + "_a",
                "/contract settrainer fenleno:" + id + " " + t);
        // addspawn records the player's current position, so the actor stands at (x.5, 64, z.5)
        // first and the spawn lands on block (x, 64, z).
        call(Tp.class, "tp", x + ".5 64 " + z + ".5");
        run("/contract addspawn " + id + "pool", "/contract setoverworldpool fenleno:" + id + " " + id + "pool", "/contract setmode fenleno:" + id + " overworld");
        // Returns to the spawn so the contract starts far from its target.
        call(Tp.class, "tp", "0.5 64 0.5");
    }

    /**
     * Counts how many of the parts occur at least once in s, so a contract listed twice still
     * counts one.
     */
    static int distinct(String s, String... parts) {
        int n = 0;
        for (String p : parts) if (s.contains(p)) n++;
        return n;
    }

    @Test
    void j23DefinitionCommandsAndSettrainer() throws Exception {
        // The second create of t8def and the create pointing at the missing t8nope are expected to
        // be refused; the second delete must report that the contract is gone.
        String out = run("/assignment create fenleno:t8def_a t8def T8 Def",
                "/contract create fenleno:t8def fenleno:t8def_a", "/contract create fenleno:t8def fenleno:t8def_a",
                "/contract create fenleno:t8def2 fenleno:t8nope", "/contract createfromassignment fenleno:t8def_a",
                "/contract setgradepool fenleno:t8def grade_grade4", "/contract list grade_grade4",
                "/contract settimelimit fenleno:t8def 90", "/contract setarrivalradius fenleno:t8def 12",
                "/contract setrespawn fenleno:t8def 60", "/contract setweight fenleno:t8def 7",
                "/contract setacceptcost fenleno:t8def minecraft:emerald 3", "/contract setcost fenleno:t8def fenleno:no_such_item 1",
                "/contract setfailcooldown fenleno:t8def 45", "/contract setmode fenleno:t8def overworld",
                "/contract settrainer fenleno:t8def t8nobody", "/contract delete fenleno:t8def_a", "/contract delete fenleno:t8def_a");
        assertTrue(out.contains("[to Dev] Created contract fenleno:t8def → fenleno:t8def_a"), out);
        assertTrue(out.contains("Contract fenleno:t8def already exists!") && out.contains("Assignment fenleno:t8nope does not exist!"), out);
        // A contract created without setrespawn lists a respawn of 1800s.
        assertTrue(out.contains("Contracts in gradepool 'grade_grade4':\n[to Dev]   - fenleno:t8def (assignment: fenleno:t8def_a, gradepool: grade_grade4, respawn: 1800s)"), out);
        // 90 seconds is reported as 1 minute, while the stored limit stays 90, as the Def check
        // below shows.
        assertTrue(out.contains("Set time limit for fenleno:t8def to 1 minute(s)"), out);
        assertTrue(out.contains("Set accept cost for fenleno:t8def to 3× minecraft:emerald") && out.contains("Unknown item: fenleno:no_such_item"), out);
        // setmode overworld is refused because no overworld pool has been set for t8def.
        assertTrue(out.contains("Cannot set to OVERWORLD mode: No overworld pool configured!"), out);
        assertTrue(out.contains("Warning: trainer_id 't8nobody' is not currently loaded. Saving anyway.")
                && out.contains("Set trainer for contract fenleno:t8def to: t8nobody"), out);
        assertTrue(out.contains("Deleted contract fenleno:t8def_a") && out.contains("Contract fenleno:t8def_a does not exist!"), out);
        // spawn is empty because the overworld mode was refused; the trainer id is saved though no
        // such trainer is loaded.
        assertEquals("pool=grade_grade4 spawn= limit=90 radius=12 arena=false respawn=60 weight=7 cost=3xminecraft:emerald failcd=45 trainer=t8nobody",
                call(Def.class, "contract", "fenleno:t8def"));

        // The aliases change the same fields; arena mode needs no pool; clearcost and "settrainer none" clear.
        run("/contract settimer fenleno:t8def 0", "/contract setdetectionradius fenleno:t8def 5", "/contract setpool fenleno:t8def grade_grade1",
                "/contract setmode fenleno:t8def arena", "/contract clearcost fenleno:t8def", "/contract settrainer fenleno:t8def none");
        // clearcost leaves a count of 0 and a null item, and "settrainer none" leaves an empty
        // trainer id.
        assertEquals("pool=grade_grade1 spawn= limit=0 radius=5 arena=true respawn=60 weight=7 cost=0xnull failcd=45 trainer=", call(Def.class));
        run("/contract delete fenleno:t8def"); // a contract without trainer would show on every board
    }

    @Test
    void j24SpawnPools() throws Exception {
        // (40.5, -20.5) is recorded as block (40, -21) and (41.5, -25.5) below as (41, -26):
        // coordinates are floored, not rounded toward zero.
        call(Tp.class, "tp", "40.5 64 -20.5");
        String out = run("/contract listspawns t8pool", "/contract addspawn t8pool");
        call(Tp.class, "tp", "41.5 64 -25.5");
        // With two points index 2 is out of range; after removing #0 the remaining point is
        // renumbered #0, so clearspawns reports 1 and then finds nothing.
        out += run("/contract addspawn t8pool", "/contract listspawns t8pool", "/contract listpools",
                "/contract removespawn t8pool 2", "/contract removespawn t8nopool 0", "/contract removespawn t8pool 0",
                "/contract listspawns t8pool", "/contract clearspawns t8pool", "/contract clearspawns t8pool");
        assertTrue(out.contains("Pool 't8pool' has no spawn points."), out);
        assertTrue(out.contains("Added spawn point to pool 't8pool'\nLocation: 40, 64, -21\nDistrict: Unknown District"), out);
        assertTrue(out.contains("#0: 40, 64, -21 - Unknown District\n[to Dev]   #1: 41, 64, -26 - Unknown District"), out);
        assertTrue(out.contains("  - t8pool (2 spawn points)"), out);
        assertTrue(out.contains("Invalid index 2. Pool has 2 spawn points.") && out.contains("Pool 't8nopool' does not exist!"), out);
        assertTrue(out.contains("Removed spawn point #0 from pool 't8pool'\n[to Dev] Spawn points in pool 't8pool':\n[to Dev]   #0: 41, 64, -26"), out);
        assertTrue(out.contains("Cleared 1 spawn points from pool 't8pool'") && out.contains("Pool 't8pool' has no spawn points to clear!"), out);
    }

    @Test
    void j25TrainersBoardsPinsRefreshSlots() throws Exception {
        // "west" becomes a yaw of 90, as the TrainerEntity check shows; "up" is rejected and
        // t8ghost matches no trainer.
        String out = run("/contract spawntrainer t8tr T8 Trainer", "/contract rotatetrainer t8tr west", "/contract rotatetrainer t8tr up",
                "/contract trainerfaction t8tr faction_sorcerer", "/contract rotatetrainer t8ghost 90");
        assertTrue(out.contains("Spawned CONTRACT trainer \"T8 Trainer\" (trainer_id: t8tr) as minecraft:villager"), out);
        assertTrue(out.contains("Invalid yaw: 'up'") && out.contains("No trainers found for trainer_id 't8ghost'."), out);
        assertEquals("minecraft:villager T8 Trainer yaw=90.0 invulnerable=true tags=[contract_giver:t8tr, contract_trainer, trainer_faction:faction_sorcerer]",
                call(TrainerEntity.class, "trainer", "t8tr"));

        // Gates: the faction, then the grade, stop the right-click before any screen opens.
        out = printed(Interact.class);
        assertTrue(out.contains("[to Dev] Only Sorcerers can use this trainer."), out);
        // A gate fails the interaction before any screen opens.
        assertEquals("result=FAIL no contract screen", call(Interact.class));
        run("/contract cleartrainerfaction t8tr", "/contract trainergrade t8tr grade_grade3");
        assertTrue(printed(Interact.class).contains("You must be at least Grade 3 to use this trainer."));
        run("/contract cleartrainergrade t8tr");

        // The board: three contracts, two slots, one pinned; then one slot and no pin.
        for (String c : new String[] {"t8b1", "t8b2", "t8b3"}) {
            run("/assignment create fenleno:" + c + "_a t8tr Board " + c, "/contract create fenleno:" + c + " fenleno:" + c + "_a", "/contract settrainer fenleno:" + c + " t8tr");
        }
        // Pinning t8b3 twice must report the second pin as a duplicate.
        out = run("/contract setslots t8tr 2", "/contract setrefresh t8tr 10", "/contract pin t8tr fenleno:t8b3", "/contract pin t8tr fenleno:t8b3", "/contract listpins t8tr");
        assertTrue(out.contains("Set contract slots for 't8tr' to 2. Board refreshed.") && out.contains("Set contract refresh for 't8tr' to 10 minute(s). Board refreshed."), out);
        assertTrue(out.contains("Pinned fenleno:t8b3 for trainer 't8tr' (grade='ungraded').") && out.contains("That contract is already pinned.")
                && out.contains("Pins for grade 'ungraded': [fenleno:t8b3]"), out);
        // With two slots the board shows the pinned t8b3 plus exactly one of the others.
        String board = call(Interact.class);
        assertTrue(board.startsWith("result=CONSUME screen:") && board.contains("Board t8b3"), board);
        assertEquals(2, distinct(board, "Board t8b1", "Board t8b2", "Board t8b3"), board);
        out = run("/contract setslots t8tr 1", "/contract unpin t8tr fenleno:t8b3", "/contract unpin t8tr fenleno:t8b3", "/contract listpins t8tr", "/contract refreshnow t8tr");
        assertTrue(out.contains("Unpinned fenleno:t8b3 for trainer 't8tr'.") && out.contains("That contract was not pinned.")
                && out.contains("No pinned contracts for trainer 't8tr'.") && out.contains("Forced refresh for trainer 't8tr'. Reopen the trainer UI."), out);
        // After setslots 1, unpinning and refreshnow, the board holds exactly one contract.
        assertEquals(1, distinct(call(Interact.class), "Board t8b1", "Board t8b2", "Board t8b3"));

        // The second removal finds no trainer left, and TrainerEntity then reports "".
        out = run("/contract removetrainer t8tr", "/contract removetrainer t8tr");
        assertTrue(out.contains("Removed 1 contract trainer(s) for trainer_id 't8tr'.") && out.contains("No contract trainers found for trainer_id 't8tr'."), out);
        assertEquals("", call(TrainerEntity.class));
    }

    @Test
    void j26OverworldContractRunToCompletion() throws Exception {
        // The spawn pool point is (300, 64, 300), about 424 blocks from the spawn at (0.5, 0.5),
        // since 300·√2 ≈ 424.
        setupOverworld("t8run", "t8run", 300, 300);
        run("/assignment setquestreward fenleno:t8run_a minecraft:diamond 1", "/assignment setrepeatreward fenleno:t8run_a minecraft:gold_ingot 2",
                "/contract setacceptcost fenleno:t8run minecraft:emerald 2", "/contract setarrivalradius fenleno:t8run 10");
        // Diamonds and gold are zeroed so the rewards can be counted exactly; Dev starts with 5
        // emeralds.
        call(Inv.class, "item", "minecraft:diamond", "n", "0");
        call(Inv.class, "item", "minecraft:gold_ingot", "n", "0");
        assertEquals("emerald=5 diamond=0 gold=0 compass=0", call(Inv.class, "item", "minecraft:emerald", "n", "5"));

        // Right-click the trainer: the screen lists the contract; Accept pays and gives the waypoint compass.
        String screen = call(Interact.class, "trainer", "t8run");
        assertTrue(screen.contains("t8run title") && screen.contains("Ready to accept!") && screen.endsWith("accept=on"), screen);
        int mark = host.output().length();
        assertEquals("pressed", call(Accept.class));
        String out = host.output().substring(mark);
        assertTrue(out.contains("[to Dev] Paid 2× Emerald\n[to Dev] Contract target set: Unknown District (300, 64, 300)\n[to Dev] ✓ Contract Accepted!"), out);
        // 5 emeralds minus the cost of 2 leaves 3, and the accept adds exactly one contract
        // compass.
        assertEquals("emerald=3 diamond=0 gold=0 compass=1", call(Inv.class));
        assertEquals("canceled=true FAIL", call(UseCompass.class));

        // The HUD on the way; the beacon shows to the (solo) host within 100 blocks, before arrival.
        assertTrue(host.tick(40).contains("[to Dev] Contract --:-- | 424m | Unknown District"));
        // 60 blocks from the target: inside the 100-block beacon range but outside the arrival
        // radius of 10.
        call(Tp.class, "tp", "240.5 64 300.5");
        host.tick(20);
        assertEquals("arrived=false mobs=0 targeting=0 beacon=true", call(State.class));

        // Arrival spawns the mobs, which go for the player; the beacon stops.
        call(Tp.class, "tp", "295.5 64 300.5");
        // The actor now stands 5 blocks from the target, inside the arrival radius of 10.
        out = host.tick(60);
        assertTrue(out.contains("[to Dev] Arrived at Unknown District!\n[to Dev] Enemies spawning..."), out);
        assertTrue(out.contains("[to Dev] Contract --:-- | Fight! | Unknown District"), out);
        // Drops particles sent before arrival so the next State sees only those of the following
        // 20 ticks.
        call(State.class);
        host.tick(20);
        assertEquals("arrived=true mobs=2 targeting=2 beacon=false", call(State.class));
        assertEquals("fellow=null actor=true", call(Aggro.class));

        // Kills while the contract runs drop no loot and no XP (a stray tagged mob keeps both); the last one completes it.
        mark = host.output().length();
        // Contract mobs fire the drop event with 0 experience and drop no apple; the stray keeps
        // its 5 experience and its apple.
        assertEquals("mob dead=true apples=0 xp=[0]; mob dead=true apples=0 xp=[0]; stray dead=true apples=1 xp=[5]; ", call(KillMobs.class));
        assertTrue(host.output().substring(mark).contains("[to Dev] Contract Completed!"));
        assertEquals("none", call(State.class));
        // After completion Dev has 1 diamond and 2 gold ingots, the two amounts set as rewards,
        // and the compass is gone.
        assertEquals("emerald=3 diamond=1 gold=2 compass=0", call(Inv.class));
    }

    @Test
    void j26ArenaModeThroughAssignmentManager() throws Exception {
        // The arena assignment has one phantom entry and arena heaven_snow with the value 8; the
        // contract is switched to arena mode, which needs no pool.
        run("/contract spawntrainer t8arena T8 Arena", "/assignment create fenleno:t8arena_a t8arena Arena job",
                "/assignment addmob fenleno:t8arena_a minecraft:phantom 1 3", "/assignment setarena fenleno:t8arena_a heaven_snow 8",
                "/assignment setquestreward fenleno:t8arena_a minecraft:diamond 1", "/contract create fenleno:t8arena fenleno:t8arena_a",
                "/contract settrainer fenleno:t8arena t8arena", "/contract setmode fenleno:t8arena arena");
        call(Inv.class, "item", "minecraft:diamond", "n", "0");
        String screen = call(Interact.class, "trainer", "t8arena");
        assertTrue(screen.contains("Arena job") && screen.endsWith("accept=on"), screen);
        String out = printed(Accept.class);
        assertTrue(out.contains("[to Dev] Assignment started: fenleno:t8arena_a\n[to Dev] ✓ Contract Accepted!"), out);
        // Accepting an arena contract moves the actor into the arena's dimension.
        assertEquals("fenleno:jjk_heaven", call(Where.class));
        // The arena mobs are killed first, then 260 ticks let the completion and the return
        // happen.
        out = printed(KillArenaMobs.class) + host.tick(260);
        assertTrue(out.contains("[to Dev] You received a first-time reward: Diamond") && out.contains("[to Dev] Assignment completed!"), out);
        assertEquals("minecraft:overworld", call(Where.class), out);
        assertTrue(call(Inv.class).contains("diamond=1"));
    }

    @Test
    void j26DeathFailsTheContractAndTheHostsRespawnReportsIt() throws Exception {
        // The target is (300, 64, -300); the contract is accepted with no cost set.
        setupOverworld("t8die", "t8die", 300, -300);
        call(Interact.class, "trainer", "t8die");
        assertEquals("pressed", call(Accept.class));
        assertEquals("dead=true", call(Die.class));
        // One tick after the death the failure and Dev's respawn at (0.5, 64.0, 0.5) are reported
        // together.
        String out = host.tick(1);
        assertTrue(out.contains("[to Dev] Contract Failed: ") && out.contains("[host] Dev respawned in minecraft:overworld at (0.5, 64.0, 0.5)"), out);
        assertEquals("none", call(State.class));
    }
}
