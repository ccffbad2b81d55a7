package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/**
 * J23-J26 (contracts) through the mod as the host loads it: commands typed by Dev, the trainer right-clicked, the
 * ContractScreen's buttons pressed, the player moved about, mobs killed. Game-side steps are the nested classes
 * (run through host.call); their arguments go in system properties "t8.*".
 */
class ContractJobsTest {

    // ---------------------------------------------------------------- game side

    /** Helpers shared by the game-side steps (loaded by the game's class loader). */
    public static class G {
        static final List<String> XP = new ArrayList<>();
        static {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
                    net.minecraftforge.event.entity.living.LivingExperienceDropEvent.class,
                    e -> XP.add(e.getEntity().m_20148_() + "=" + e.getDroppedExperience()));
        }
        static String p(String k) { return System.getProperty("t8." + k, ""); }
        static net.minecraft.server.MinecraftServer server() { return hostgame.GameMain.server(); }
        static net.minecraft.server.level.ServerPlayer actor() {
            return p("as").isEmpty() ? hostgame.GameMain.player() : server().m_6846_().m_11255_(p("as"));
        }
        /** Runs r with the actor as the client's player, as the actor's own client would send its packets. */
        static <T> T asActor(Supplier<T> r) {
            var old = net.minecraftforge.network.NetworkRegistry.clientPlayer;
            var a = actor();
            net.minecraftforge.network.NetworkRegistry.clientPlayer = () -> a;
            try { return r.get(); } finally { net.minecraftforge.network.NetworkRegistry.clientPlayer = old; }
        }
        static net.minecraft.world.item.Item item(String id) {
            return net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(id));
        }
        static int count(net.minecraft.world.entity.player.Player pl, String id) {
            int n = 0;
            for (int i = 0; i < pl.m_150109_().m_6643_(); i++) {
                var s = pl.m_150109_().m_8020_(i);
                if (!s.m_41619_() && s.m_41720_() == item(id)) n += s.m_41613_();
            }
            return n;
        }
        static String screen() {
            var sc = net.minecraft.client.Minecraft.m_91087_().f_91080_;
            if (!(sc instanceof com.renteren.fenleno.assignments.ContractScreen)) return "no contract screen (" + sc + ")";
            var g = new net.minecraft.client.gui.GuiGraphics();
            sc.m_88315_(g, 0, 0, 0f);
            StringBuilder b = new StringBuilder("screen:");
            for (String s : g.drawn) b.append(s).append('|');
            for (var w : sc.m_6702_()) if (w.m_6035_().getString().equals("Accept Contract")) b.append("accept=").append(w.f_93623_ && w.f_93624_ ? "on" : "off");
            return b.toString();
        }
        static com.renteren.fenleno.assignments.ActiveContractInstance instance() {
            return com.renteren.fenleno.assignments.ActiveContractManager.get(server()).getInstanceForPlayer(actor().m_20148_());
        }
    }

    /** Right-clicks (main hand) the contract trainer t8.trainer as the actor; returns what the client's screen shows. */
    public static class Interact implements Supplier<String> {
        @Override public String get() {
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
            return G.asActor(() -> {
                for (var e : G.server().m_129783_().m_8583_()) {
                    if (!e.m_19880_().contains("contract_giver:" + G.p("trainer"))) continue;
                    var ev = new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(G.actor(), net.minecraft.world.InteractionHand.MAIN_HAND, e);
                    net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev);
                    return "result=" + ev.getCancellationResult() + " " + G.screen();
                }
                return "no trainer";
            });
        }
    }

    /** Clicks the open screen's Accept button where it is drawn, as the mouse would; "off" when it can't be pressed. */
    public static class Accept implements Supplier<String> {
        @Override public String get() {
            String shown = G.screen();
            var sc = net.minecraft.client.Minecraft.m_91087_().f_91080_;
            for (var w : sc.m_6702_()) {
                if (!w.m_6035_().getString().equals("Accept Contract")) continue;
                if (!(w.f_93623_ && w.f_93624_)) return "off";
                return G.asActor(() -> sc.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0)) ? "pressed" : "missed";
            }
            return "no button " + shown;
        }
    }

    /** Sends RequestStartContractPacket(t8.contract, t8.trainer) as the actor's client, whatever the screen shows. */
    public static class SendStart implements Runnable {
        @Override public void run() {
            G.asActor(() -> { com.renteren.fenleno.assignments.AssignmentNetwork.sendToServer(new com.renteren.fenleno.assignments.RequestStartContractPacket(
                    new net.minecraft.resources.ResourceLocation(G.p("contract")), G.p("trainer"))); return null; });
        }
    }

    /** Teleports the actor to t8.tp "x y z" in the overworld. */
    public static class Tp implements Runnable {
        @Override public void run() {
            String[] a = G.p("tp").split(" ");
            G.actor().m_8999_(G.server().m_129783_(), Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0f, 0f);
        }
    }

    /** Sets the actor's count of item t8.item to t8.n; returns counts of emerald, diamond, gold ingot and contract compasses. */
    public static class Inv implements Supplier<String> {
        @Override public String get() {
            var pl = G.actor();
            if (!G.p("item").isEmpty()) {
                for (int i = 0; i < pl.m_150109_().m_6643_(); i++) {
                    if (pl.m_150109_().m_8020_(i).m_41720_() == G.item(G.p("item"))) pl.m_150109_().m_6836_(i, net.minecraft.world.item.ItemStack.f_41583_);
                }
                int n = Integer.parseInt(G.p("n"));
                if (n > 0) pl.m_150109_().m_36054_(new net.minecraft.world.item.ItemStack(G.item(G.p("item")), n));
            }
            int compasses = 0;
            for (int i = 0; i < pl.m_150109_().m_6643_(); i++) {
                var s = pl.m_150109_().m_8020_(i);
                if (s.m_41782_() && s.m_41783_().m_128471_("ContractCompass")) compasses++;
            }
            return "emerald=" + G.count(pl, "minecraft:emerald") + " diamond=" + G.count(pl, "minecraft:diamond")
                    + " gold=" + G.count(pl, "minecraft:gold_ingot") + " compass=" + compasses;
        }
    }

    /** The actor's running contract: arrival, mobs (alive, targeting the actor), beacon particles at its spawn point. */
    public static class State implements Supplier<String> {
        @Override public String get() {
            var inst = G.instance();
            if (inst == null) return "none";
            var level = G.server().m_129783_();
            int alive = 0, targeting = 0;
            for (UUID id : inst.getSpawnedMobIds()) {
                var e = level.m_8791_(id);
                if (e instanceof net.minecraft.world.entity.Mob m && m.m_6084_()) { alive++; if (m.m_5448_() == G.actor()) targeting++; }
            }
            var c = inst.getSpawnLocation();
            int beacon = 0;
            for (double[] q : level.particlesSent) if (Math.abs(q[0] - c.m_123341_() - 0.5) < 2 && Math.abs(q[2] - c.m_123343_() - 0.5) < 2) beacon++;
            level.particlesSent.clear();
            return "arrived=" + inst.hasPlayerArrived() + " mobs=" + alive + " targeting=" + targeting + " beacon=" + (beacon > 0);
        }
    }

    /**
     * Kills, as the actor, each mob of the actor's contract (each holding a golden apple) and then a stray mob that carries
     * the contract mob tag but belongs to no contract; returns the golden apples dropped and the XP of each kind of kill.
     */
    public static class KillMobs implements Supplier<String> {
        @Override public String get() {
            var level = G.server().m_129783_();
            List<net.minecraft.world.entity.LivingEntity> targets = new ArrayList<>();
            for (UUID id : new ArrayList<>(G.instance().getSpawnedMobIds())) targets.add((net.minecraft.world.entity.LivingEntity) level.m_8791_(id));
            var stray = net.minecraft.world.entity.EntityType.f_20509_.m_20615_(level);
            stray.m_6034_(G.actor().m_20185_(), 64, G.actor().m_20189_());
            stray.m_20049_("cd_contract_mob");
            level.m_7967_(stray);
            targets.add(stray);
            StringBuilder b = new StringBuilder();
            for (var m : targets) {
                m.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(G.item("minecraft:golden_apple")));
                int before = apples(level);
                G.XP.clear();
                m.m_6469_(level.m_269111_().m_269075_(G.actor()), 10000f);
                b.append(m == stray ? "stray" : "mob").append(" dead=").append(!m.m_6084_()).append(" apples=").append(apples(level) - before)
                        .append(" xp=").append(G.XP.isEmpty() ? "?" : G.XP.get(0).split("=")[1]).append("; ");
            }
            return b.toString();
        }
        static int apples(net.minecraft.server.level.ServerLevel level) {
            int n = 0;
            for (var e : level.m_8583_()) if (e instanceof net.minecraft.world.entity.item.ItemEntity it && !it.m_213877_() && it.m_32055_().m_41720_() == G.item("minecraft:golden_apple")) n++;
            return n;
        }
    }

    /** Right-clicks in the air holding the contract compass (selected slot); returns whether the use was canceled. */
    public static class UseCompass implements Supplier<String> {
        @Override public String get() {
            var pl = G.actor();
            for (int i = 0; i < 9; i++) {
                var s = pl.m_150109_().m_8020_(i);
                if (s.m_41782_() && s.m_41783_().m_128471_("ContractCompass")) pl.m_150109_().f_35977_ = i;
            }
            var ev = new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(pl, net.minecraft.world.InteractionHand.MAIN_HAND);
            return "canceled=" + net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(ev) + " " + ev.getCancellationResult();
        }
    }

    /** Stored definition of t8.contract, as the contract_data saved data writes and reloads it. */
    public static class Def implements Supplier<String> {
        @Override public String get() {
            var data = com.renteren.fenleno.assignments.ContractDataManager.get(G.server());
            var reloaded = com.renteren.fenleno.assignments.ContractDataManager.load(data.m_7176_(new net.minecraft.nbt.CompoundTag()));
            var d = reloaded.getContract(new net.minecraft.resources.ResourceLocation(G.p("contract")));
            return d == null ? "none" : "pool=" + d.getPoolKey() + " spawn=" + d.getSpawnPoolName() + " limit=" + d.getTimeLimitSeconds()
                    + " radius=" + d.getDetectionRadius() + " arena=" + d.usesArenaSystem() + " respawn=" + d.getRespawnSeconds()
                    + " weight=" + d.getWeight() + " cost=" + d.getAcceptCostCount() + "x" + d.getAcceptCostItem()
                    + " failcd=" + d.getFailCooldownSeconds() + " trainer=" + d.getTrainerId();
        }
    }

    /** The contract trainer t8.trainer's entity: type, name, yaw, invulnerability and tags. */
    public static class TrainerEntity implements Supplier<String> {
        @Override public String get() {
            StringBuilder b = new StringBuilder();
            for (var e : G.server().m_129783_().m_8583_()) {
                if (!e.m_19880_().contains("contract_giver:" + G.p("trainer"))) continue;
                b.append(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())).append(' ').append(e.m_7755_().getString())
                        .append(" yaw=").append(e.m_146908_()).append(" invulnerable=").append(e.m_20147_()).append(" tags=").append(new java.util.TreeSet<>(e.m_19880_()));
            }
            return b.toString();
        }
    }

    /** Joins (t8.ally set) or leaves (t8.ally empty) a second player T8Ally at the overworld spawn. */
    public static class Ally implements Runnable {
        @Override public void run() {
            var s = G.server();
            var old = s.m_6846_().m_11255_("T8Ally");
            if (G.p("ally").isEmpty()) {
                if (old != null) { net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(old)); s.removePlayer(old); }
                return;
            }
            var pl = new net.minecraft.server.level.ServerPlayer(s, s.m_129783_(), new com.mojang.authlib.GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:T8Ally".getBytes()), "T8Ally"));
            pl.m_6034_(1.5, 64, 1.5);
            s.addPlayer(pl);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(pl));
        }
    }

    /** The actor dies (generic damage); with t8.respawn set, it then respawns as the host does (PlayerRespawnEvent). */
    public static class Die implements Supplier<String> {
        @Override public String get() {
            var pl = G.actor();
            if (!G.p("respawn").isEmpty()) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(pl, false));
                return "respawned";
            }
            pl.m_6469_(pl.m_9236_().m_269111_().m_269425_(), 10000f);
            return "dead=" + !pl.m_6084_();
        }
    }

    /** Fails whatever contract the actor still runs, and brings Dev back to the overworld spawn (test cleanup). */
    public static class Cleanup implements Runnable {
        @Override public void run() {
            var inst = G.instance();
            if (inst != null) com.renteren.fenleno.assignments.ContractTickHandler.failContract(G.server(), inst, "test cleanup");
            var dev = hostgame.GameMain.player();
            dev.m_8999_(G.server().m_129783_(), 0.5, 64, 0.5, 0f, 0f);
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
        }
    }

    // ---------------------------------------------------------------- test side

    private final ClientLauncher.Handle host;

    ContractJobsTest() throws Exception {
        host = ClientLauncher.shared();
    }

    private String run(String... commands) {
        StringBuilder b = new StringBuilder();
        for (String c : commands) b.append(host.runCommand(c));
        return b.toString();
    }

    private String call(Class<?> step, String... props) throws Exception {
        for (int i = 0; i + 1 < props.length; i += 2) System.setProperty("t8." + props[i], props[i + 1]);
        Object r = host.call(step.getName());
        return r == null ? "" : r.toString();
    }

    @AfterEach
    void cleanup() throws Exception {
        System.setProperty("t8.as", "");
        call(Cleanup.class);
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("t8."));
    }

    /** An assignment with mobs, rewards, a contract on trainer t, and spawn pool p at (x, 64, z). */
    private void setupOverworld(String id, String t, String pool, int x, int z) throws Exception {
        run("/assignment create fenleno:" + id + "_a " + t + " " + id + " title",
                "/assignment addmob fenleno:" + id + "_a minecraft:phantom 2 3",
                "/contract create fenleno:" + id + " fenleno:" + id + "_a",
                "/contract settrainer fenleno:" + id + " " + t);
        call(Tp.class, "tp", x + ".5 64 " + z + ".5");
        run("/contract addspawn " + pool, "/contract setoverworldpool fenleno:" + id + " " + pool,
                "/contract setmode fenleno:" + id + " overworld");
        call(Tp.class, "tp", "0.5 64 0.5");
    }

    @Test
    void j23DefinitionCommandsAndSettrainer() throws Exception {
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
        assertTrue(out.contains("Contract fenleno:t8def already exists!"), out);
        assertTrue(out.contains("Assignment fenleno:t8nope does not exist!"), out);
        assertTrue(out.contains("Contracts in gradepool 'grade_grade4':\n[to Dev]   - fenleno:t8def (assignment: fenleno:t8def_a, gradepool: grade_grade4, respawn: 1800s)"), out);
        assertTrue(out.contains("Set time limit for fenleno:t8def to 1 minute(s)"), out);
        assertTrue(out.contains("Set accept cost for fenleno:t8def to 3× minecraft:emerald"), out);
        assertTrue(out.contains("Unknown item: fenleno:no_such_item"), out);
        assertTrue(out.contains("Cannot set to OVERWORLD mode: No overworld pool configured!"), out);
        assertTrue(out.contains("Warning: trainer_id 't8nobody' is not currently loaded. Saving anyway.")
                && out.contains("Set trainer for contract fenleno:t8def to: t8nobody"), out);
        assertTrue(out.contains("Deleted contract fenleno:t8def_a") && out.contains("Contract fenleno:t8def_a does not exist!"), out);
        assertEquals("pool=grade_grade4 spawn= limit=90 radius=12 arena=false respawn=60 weight=7 cost=3xminecraft:emerald failcd=45 trainer=t8nobody",
                call(Def.class, "contract", "fenleno:t8def"));

        // The aliases change the same fields; setmode arena needs no pool, clearcost and settrainer none clear.
        run("/contract settimer fenleno:t8def 0", "/contract setdetectionradius fenleno:t8def 5", "/contract setpool fenleno:t8def grade_grade1",
                "/contract setmode fenleno:t8def arena", "/contract clearcost fenleno:t8def", "/contract settrainer fenleno:t8def none");
        assertEquals("pool=grade_grade1 spawn= limit=0 radius=5 arena=true respawn=60 weight=7 cost=0xnull failcd=45 trainer=",
                call(Def.class));
    }

    @Test
    void j24SpawnPools() throws Exception {
        call(Tp.class, "tp", "40.5 64 -20.5");
        String out = run("/contract listspawns t8pool", "/contract addspawn t8pool");
        call(Tp.class, "tp", "41.5 64 -25.5");
        out += run("/contract addspawn t8pool", "/contract listspawns t8pool", "/contract listpools",
                "/contract removespawn t8pool 2", "/contract removespawn t8nopool 0", "/contract removespawn t8pool 0",
                "/contract listspawns t8pool", "/contract clearspawns t8pool", "/contract clearspawns t8pool", "/contract listspawns t8pool");
        assertTrue(out.contains("Pool 't8pool' has no spawn points."), out);
        assertTrue(out.contains("Added spawn point to pool 't8pool'\nLocation: 40, 64, -21\nDistrict: Unknown District"), out);
        assertTrue(out.contains("#0: 40, 64, -21 - Unknown District\n[to Dev]   #1: 41, 64, -26 - Unknown District"), out);
        assertTrue(out.contains("  - t8pool (2 spawn points)"), out);
        assertTrue(out.contains("Invalid index 2. Pool has 2 spawn points."), out);
        assertTrue(out.contains("Pool 't8nopool' does not exist!"), out);
        assertTrue(out.contains("Removed spawn point #0 from pool 't8pool'\n[to Dev] Spawn points in pool 't8pool':\n[to Dev]   #0: 41, 64, -26"), out);
        assertTrue(out.contains("Cleared 1 spawn points from pool 't8pool'") && out.contains("Pool 't8pool' has no spawn points to clear!"), out);
    }

    @Test
    void j25TrainersBoardsPinsRefreshSlots() throws Exception {
        String out = run("/contract spawntrainer t8tr T8 Trainer", "/contract rotatetrainer t8tr west", "/contract rotatetrainer t8tr up",
                "/contract trainerfaction t8tr faction_sorcerer", "/contract rotatetrainer t8ghost 90");
        assertTrue(out.contains("Spawned CONTRACT trainer \"T8 Trainer\" (trainer_id: t8tr) as minecraft:villager"), out);
        assertTrue(out.contains("Invalid yaw: 'up'") && out.contains("No trainers found for trainer_id 't8ghost'."), out);
        String entity = call(TrainerEntity.class, "trainer", "t8tr");
        assertTrue(entity.startsWith("minecraft:villager T8 Trainer yaw=90.0 invulnerable=true tags=[contract_giver:t8tr, contract_trainer, trainer_faction:faction_sorcerer]"), entity);

        // Gates: the faction, then the grade, stop the right-click before any screen opens.
        String gated = call(Interact.class);
        assertTrue(gated.startsWith("result=FAIL no contract screen"), gated);
        assertTrue(host.output().contains("[to Dev] Only Sorcerers can use this trainer."));
        run("/contract cleartrainerfaction t8tr", "/contract trainergrade t8tr grade_grade3");
        out = host.output();
        assertTrue(call(Interact.class).startsWith("result=FAIL"));
        assertTrue(host.output().substring(out.length()).contains("You must be at least Grade 3 to use this trainer."));
        run("/contract cleartrainergrade t8tr");

        // Board: three contracts, two slots; a pin always takes a slot; refresh/slot changes reroll the board.
        for (String c : new String[] {"t8b1", "t8b2", "t8b3"}) {
            run("/assignment create fenleno:" + c + "_a t8tr Board " + c, "/contract create fenleno:" + c + " fenleno:" + c + "_a",
                    "/contract settrainer fenleno:" + c + " t8tr");
        }
        out = run("/contract setslots t8tr 2", "/contract setrefresh t8tr 10", "/contract pin t8tr fenleno:t8b3", "/contract listpins t8tr");
        assertTrue(out.contains("Set contract slots for 't8tr' to 2. Board refreshed."), out);
        assertTrue(out.contains("Pinned fenleno:t8b3 for trainer 't8tr' (grade='ungraded').") && out.contains("Pins for grade 'ungraded': [fenleno:t8b3]"), out);
        String board = call(Interact.class);
        assertTrue(board.startsWith("result=CONSUME screen:"), board);
        assertEquals(2, distinct(board, "Board t8b1", "Board t8b2", "Board t8b3"), board);
        assertTrue(board.contains("Board t8b3"), board);
        run("/contract setslots t8tr 1", "/contract unpin t8tr fenleno:t8b3");
        out = run("/contract listpins t8tr", "/contract unpin t8tr fenleno:t8b3", "/contract refreshnow t8tr");
        assertTrue(out.contains("No pinned contracts for trainer 't8tr'.") && out.contains("That contract was not pinned.")
                && out.contains("Forced refresh for trainer 't8tr'. Reopen the trainer UI."), out);
        assertEquals(1, distinct(call(Interact.class), "Board t8b1", "Board t8b2", "Board t8b3"));

        out = run("/contract removetrainer t8tr", "/contract removetrainer t8tr");
        assertTrue(out.contains("Removed 1 contract trainer(s) for trainer_id 't8tr'.") && out.contains("No contract trainers found for trainer_id 't8tr'."), out);
        assertEquals("", call(TrainerEntity.class));
    }

    private static int distinct(String s, String... parts) {
        int n = 0;
        for (String p : parts) if (s.contains(p)) n++;
        return n;
    }

    @Test
    void j26OverworldContractRunToCompletion() throws Exception {
        run("/contract spawntrainer t8run T8 Runner");
        setupOverworld("t8run", "t8run", "t8runpool", 300, 300);
        String out = run("/assignment setquestreward fenleno:t8run_a minecraft:diamond 1", "/assignment setrepeatreward fenleno:t8run_a minecraft:gold_ingot 2",
                "/contract setacceptcost fenleno:t8run minecraft:emerald 2", "/contract setarrivalradius fenleno:t8run 10");
        assertEquals("emerald=5 diamond=0 gold=0 compass=0", call(Inv.class, "item", "minecraft:emerald", "n", "5"));
        call(Inv.class, "item", "minecraft:diamond", "n", "0");
        call(Inv.class, "item", "minecraft:gold_ingot", "n", "0");
        System.setProperty("t8.item", "");

        // Right-click the trainer: the screen lists the contract with its cost; Accept pays and gives the compass.
        String screen = call(Interact.class, "trainer", "t8run");
        assertTrue(screen.contains("t8run title") && screen.contains("Ready to accept!") && screen.endsWith("accept=on"), screen);
        int mark = host.output().length();
        assertEquals("pressed", call(Accept.class));
        out = host.output().substring(mark);
        assertTrue(out.contains("[to Dev] Paid 2× Emerald") && out.contains("[to Dev] Contract target set: Unknown District (300, 64, 300)")
                && out.contains("[to Dev] ✓ Contract Accepted!"), out);
        assertEquals("emerald=3 diamond=0 gold=0 compass=1", call(Inv.class));
        assertEquals("canceled=true FAIL", call(UseCompass.class));

        // HUD on the way; the beacon shows (solo host) once within 100 blocks, before arrival.
        out = host.tick(40);
        assertTrue(out.contains("[to Dev] Contract --:-- | 424m | Unknown District"), out);
        call(Tp.class, "tp", "240.5 64 300.5");
        host.tick(20);
        assertEquals("arrived=false mobs=0 targeting=0 beacon=true", call(State.class));

        // Arrival spawns the mobs; they go for the player.
        call(Tp.class, "tp", "295.5 64 300.5");
        out = host.tick(60);
        assertTrue(out.contains("[to Dev] Arrived at Unknown District!") && out.contains("[to Dev] Enemies spawning..."), out);
        assertTrue(out.contains("[to Dev] Contract --:-- | Fight! | Unknown District"), out);
        call(State.class);
        host.tick(20);
        assertEquals("arrived=true mobs=2 targeting=2 beacon=false", call(State.class));

        // Killing them: no loot and no XP while the contract runs (a stray tagged mob keeps both); the last kill completes it.
        mark = host.output().length();
        String kills = call(KillMobs.class);
        assertEquals("mob dead=true apples=0 xp=0; mob dead=true apples=0 xp=0; stray dead=true apples=1 xp=5; ", kills);
        out = host.output().substring(mark);
        assertTrue(out.contains("[to Dev] Contract Completed!"), out);
        assertEquals("none", call(State.class));
        assertEquals("emerald=3 diamond=1 gold=2 compass=0", call(Inv.class));
    }

    @Test
    void j26ArenaModeThroughAssignmentManager() throws Exception {
        run("/contract spawntrainer t8arena T8 Arena", "/assignment create fenleno:t8arena_a t8arena Arena job",
                "/assignment addmob fenleno:t8arena_a minecraft:phantom 1 3", "/assignment setarena fenleno:t8arena_a heaven_snow 8",
                "/assignment setquestreward fenleno:t8arena_a minecraft:diamond 1",
                "/contract create fenleno:t8arena fenleno:t8arena_a", "/contract settrainer fenleno:t8arena t8arena",
                "/contract setmode fenleno:t8arena arena");
        call(Inv.class, "item", "minecraft:diamond", "n", "0");
        call(Inv.class, "item", "minecraft:gold_ingot", "n", "0");
        String screen = call(Interact.class, "trainer", "t8arena", "item", "");
        assertTrue(screen.contains("Arena job") && screen.endsWith("accept=on"), screen);
        int mark = host.output().length();
        assertEquals("pressed", call(Accept.class));
        String out = host.output().substring(mark);
        assertTrue(out.contains("[to Dev] ✓ Contract Accepted!"), out);
        assertEquals("fenleno:jjk_heaven", call(Where.class));
        call(KillArenaMobs.class);
        out = host.tick(260);
        assertEquals("minecraft:overworld", call(Where.class), out);
        assertEquals("emerald=0 diamond=1 gold=0 compass=0", call(Inv.class, "item", "minecraft:emerald", "n", "0"));
    }

    /** Dimension the actor is in. */
    public static class Where implements Supplier<String> {
        @Override public String get() { return G.actor().m_9236_().m_46472_().m_135782_().toString(); }
    }

    /** Kills, as the actor, every live assignment mob in the actor's level. */
    public static class KillArenaMobs implements Runnable {
        @Override public void run() {
            var level = G.actor().m_284548_();
            for (var e : new ArrayList<net.minecraft.world.entity.Entity>((java.util.Collection<net.minecraft.world.entity.Entity>) toList(level.m_8583_()))) {
                if (e instanceof net.minecraft.world.entity.Mob m && m.m_19880_().contains("assignment_mob") && m.m_6084_())
                    m.m_6469_(level.m_269111_().m_269075_(G.actor()), 10000f);
            }
        }
        static java.util.Collection<net.minecraft.world.entity.Entity> toList(Iterable<net.minecraft.world.entity.Entity> it) {
            List<net.minecraft.world.entity.Entity> l = new ArrayList<>();
            it.forEach(l::add);
            return l;
        }
    }
}
