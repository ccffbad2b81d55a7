/*
 * Drives the mod's district mob spawner, part items, creative-tab contents, pad block and
 * summon-kill credit inside the shared game host, and asserts on the text each step returns. Each
 * test sends an op name and key/value pairs through BountyJobsTest.step, which runs the nested Do
 * supplier in the game, where prop reads them back. Game time moves only through tick, so spawn
 * counts are checked after fixed tick counts. All tests share one host and world, so each uses its
 * own district id, coordinates and player names, and BountyJobsTest's leave step runs after every
 * test.
 */
package com.renteren.fenleno;

import static com.renteren.fenleno.BountyJobsTest.as;
import static com.renteren.fenleno.BountyJobsTest.dev;
import static com.renteren.fenleno.BountyJobsTest.has;
import static com.renteren.fenleno.BountyJobsTest.join;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.renteren.fenleno.core.CDRegistry;
import com.renteren.fenleno.core.blocks.BountyBoardPadBlock;
import com.renteren.fenleno.item.FenleNoCreativeTabs;
import com.renteren.fenleno.item.PartItem;
import com.renteren.fenleno.spawn.DistrictMobSpawnManager;
import com.renteren.fenleno.summons.SummonKillEvent;
import hostlaunch.ClientLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

/** J11-J13: district spawn rules and waves, the part items, blocks and creative tabs, summon kill credit. */
class SpawnItemsJobsTest {
    /**
     * Stores the shared host in BountyJobsTest.host, which tick and the borrowed helpers go
     * through.
     */
    @BeforeAll
    static void start() throws Exception { BountyJobsTest.host = ClientLauncher.shared(); }

    @AfterEach
    void leave() throws Exception { BountyJobsTest.step("leave"); }

    /**
     * Routes an op to this class's Do supplier rather than to BountyJobsTest's own.
     */
    static String step(String op, String... kv) throws Exception { return BountyJobsTest.step(Do.class, op, kv); }

    static int spawned(String district) throws Exception {
        String out = step("spawned", "id", district);
        // The count follows the last '|', so a reply of "|2" gives 2; parseInt throws if the tail
        // is not a number.
        return Integer.parseInt(out.substring(out.lastIndexOf('|') + 1));
    }

    static void tick(int n) { BountyJobsTest.host.tick(n); }

    /** The steps of this class, run inside the game (t6.* properties as in BountyJobsTest). */
    public static class Do implements Supplier<Object> {
        /**
         * Messages from the two event listeners; static so they outlive a single call, and cleared
         * at the start of each summonkill run.
         */
        static final List<String> seen = new ArrayList<>();
        /**
         * Guards registration: listeners stay on the bus, so registering on every call would add
         * duplicate messages to seen.
         */
        static boolean listening;

        static String prop(String k) { return BountyJobsTest.Do.prop(k); }

        @SuppressWarnings("unchecked")
        @Override public Object get() {
            var ow = BountyJobsTest.Do.srv().m_129783_();
            var dev = BountyJobsTest.Do.p("Dev");
            switch (prop("op")) {
                case "spawned": { // live entities the spawner marked with district id
                    int n = 0;
                    for (var e : ow.m_8583_()) if (e.m_6084_() && e.getPersistentData().m_128461_("cd_district").equals(prop("id"))) n++;
                    return n;
                }
                case "killone": { // killer kills one spawned mob of district id; the district's next wave tick before and after
                    try {
                        // The next-wave map is private to DistrictMobSpawnManager, so it is read
                        // by reflection; renaming that field turns this op into an
                        // IllegalStateException.
                        var f = DistrictMobSpawnManager.class.getDeclaredField("nextAttemptTick");
                        f.setAccessible(true);
                        var next = (Map<String, Long>) f.get(DistrictMobSpawnManager.get(ow));
                        // Read before the kill so the reply shows the value the kill replaced; a
                        // district with no entry prints null.
                        String before = "" + next.get(prop("id"));
                        var k = BountyJobsTest.Do.p(prop("killer"));
                        // Hits only the first matching mob, with 1000 damage credited to the
                        // killer player, then stops, so at most one mob is hit per call.
                        for (var e : ow.m_8583_())
                            if (e.m_6084_() && e.getPersistentData().m_128461_("cd_district").equals(prop("id"))) { e.m_6469_(k.m_269291_().m_269075_(k), 1000f); break; }
                        // The test reads after=0 as the district's wave being re-armed by the
                        // tracked death.
                        return "before=" + before + " after=" + next.get(prop("id"));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // Moves the player named by who to (x, 64, z); the spawn test uses it to empty a
                // district so its mobs despawn.
                case "move": BountyJobsTest.Do.who().m_6034_(Double.parseDouble(prop("x")), 64, Double.parseDouble(prop("z"))); return null;
                case "items": { // part tooltips, the parts tab, what the mod adds to the vanilla tabs
                    List<String> out = new ArrayList<>(List.of("ITEMS"));
                    // Sorted by id so the parts are listed in the same order on every run.
                    for (var id : new TreeSet<>(ForgeRegistries.ITEMS.getKeys())) {
                        List<Component> tip = new ArrayList<>();
                        if (!(ForgeRegistries.ITEMS.getValue(id) instanceof PartItem item)) continue;
                        item.m_7373_(new ItemStack(item), Minecraft.m_91087_().f_91073_, tip, TooltipFlag.f_256752_);
                        // Each line holds the item path, the tooltip line count and the first
                        // tooltip line; the test wants 2 to 9 lines and a first line in curly
                        // quotes.
                        out.add("part " + id.m_135815_() + " " + tip.size() + " " + tip.get(0).getString());
                    }
                    var tab = FenleNoCreativeTabs.MAIN_TAB.get();
                    List<String> names = new ArrayList<>();
                    // Item paths in tab order; the test checks that
                    // inverted_spear_nullpoint_spearhead comes first.
                    for (var st : tab.m_261235_()) names.add(ForgeRegistries.ITEMS.getKey(st.m_41720_()).m_135815_());
                    out.add("tab " + tab.m_40786_().getString() + " " + names);
                    for (var key : List.of(CreativeModeTabs.f_256788_, CreativeModeTabs.f_256791_)) {
                        // A fresh event for each of the two vanilla tabs goes straight to the
                        // mod's handler, so getEntries holds only the mod's additions.
                        var e = new BuildCreativeModeTabContentsEvent(key);
                        CDRegistry.onBuildCreative(e);
                        List<String> got = new ArrayList<>();
                        // Blocks are named by their block registry path and items by their item
                        // registry path, each followed by the class name, e.g.
                        // sand_sheet/OverlaySheetBlock.
                        for (Object o : e.getEntries()) got.add(o instanceof Block b ? ForgeRegistries.BLOCKS.getKey(b).m_135815_() + "/" + b.getClass().getSimpleName()
                                : ForgeRegistries.ITEMS.getKey((Item) o).m_135815_() + "/" + o.getClass().getSimpleName());
                        out.add(key.m_135782_() + " " + got);
                    }
                    return String.join("\n", out);
                }
                case "pad": { // Dev places the pad on (640, 63, 640) as a block item does, then breaks its upper half
                    var block = CDRegistry.BOUNTY_BOARD_PAD.get();
                    var stack = new ItemStack(CDRegistry.BOUNTY_BOARD_PAD_ITEM.get());
                    // Wraps a use on the top face of (640, 63, 640), so the block's own placement
                    // logic picks the position and state as a held block item would.
                    var ctx = new BlockPlaceContext(new UseOnContext(ow, dev, InteractionHand.MAIN_HAND, stack, new BlockPos(640, 63, 640), Direction.UP));
                    var pos = ctx.m_8083_();
                    var state = block.m_5573_(ctx);
                    ow.m_7731_(pos, state, 11);
                    // Runs the block's after-placement hook as a block item does; the upper half
                    // in the reply is read only after this.
                    block.m_6402_(ow, pos, state, dev, stack);
                    var upper = ow.m_8055_(pos.m_7494_());
                    String placed = ow.m_8055_(pos).m_60734_().getClass().getSimpleName() + "/" + upper.m_60734_().getClass().getSimpleName()
                            + " half=" + upper.m_61143_(BountyBoardPadBlock.HALF) + " survives=" + block.m_7898_(upper, ow, pos.m_7494_());
                    // Runs the block's break hook on the upper half before clearing it, so the
                    // pad's own handling of a broken half takes place; the test expects both
                    // positions to be empty afterwards.
                    block.m_5707_(ow, pos.m_7494_(), upper, dev);
                    ow.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                    return placed + " after=" + ow.m_8055_(pos).m_60795_() + "/" + ow.m_8055_(pos.m_7494_()).m_60795_();
                }
                case "summonkill": { // a villager whose OWNER_UUID is owner's id (or raw) kills a phantom; the events raised
                    var bus = MinecraftForge.EVENT_BUS;
                    if (!listening) {
                        listening = true;
                        bus.addListener(EventPriority.NORMAL, false, SummonKillEvent.class, e -> seen.add("summonKill owner=" + e.getOwner().m_36316_().getName() + " summon=" + e.getSummon().m_20148_()));
                        bus.addListener(EventPriority.NORMAL, false, LivingExperienceDropEvent.class, e -> seen.add("xp player=" + (e.getAttackingPlayer() == null ? null : e.getAttackingPlayer().m_36316_().getName())));
                    }
                    // With the listeners registered once, clearing here leaves only this call's
                    // events in seen.
                    seen.clear();
                    var summon = EntityType.f_20492_.m_20615_(ow);
                    // An empty owner name switches to the raw string, so the test can pass an
                    // unknown UUID or a malformed id.
                    summon.getPersistentData().m_128359_("OWNER_UUID", prop("owner").isEmpty() ? prop("raw") : BountyJobsTest.Do.p(prop("owner")).m_20148_().toString());
                    // Placed at 3000, 64, 3000, away from the other tests' districts; the owner
                    // joins near it at (3000, 3002).
                    summon.m_6034_(3000, 64, 3000);
                    ow.m_7967_(summon);
                    var victim = EntityType.f_20509_.m_20615_(ow);
                    victim.m_6034_(3001, 64, 3000);
                    ow.m_7967_(victim);
                    // The summon is both the direct and the causing entity, so credit can reach a
                    // player only through OWNER_UUID.
                    victim.m_6469_(new DamageSource("mob", summon, summon), 1000f);
                    // Removes the summon so it does not stay in the world for later tests.
                    summon.m_146870_();
                    // The summon's UUID differs on every run, so it is replaced with S to keep the
                    // reply comparable.
                    return String.join("; ", seen).replace(summon.m_20148_().toString(), "S");
                }
                default: throw new IllegalArgumentException(prop("op"));
            }
        }
    }


    /** J11: a rule makes the world tick spawn waves up to its count; a tracked death re-arms the wave. */
    @Test
    void districtSpawnWavesRefillAfterDeath() throws Exception {
        // Puts a player in the district; the second test shows that its mobs despawn once the
        // district empties.
        join("T6Watcher", 0, 2012, 2012);
        BountyJobsTest.step("district", "id", "t6spawn", "x", "2000", "z", "2000");
        has(dev("/districtspawn addrule t6spawn minecraft:villager named t6guards 2 20") + dev("/dspawn debug t6spawn"),
                "Added rule [t6guards]: t6spawn -> minecraft:villager count=2 cooldown=20 chance=1000 patrol=false", "t6spawn -> [t6guards] minecraft:villager count=2");
        // 400 ticks leaves ample room past the 20-tick cooldown for the rule to reach its count of
        // 2.
        tick(400);
        assertEquals(2, spawned("t6spawn"));
        // Another 400 ticks must not add more, because the count caps the live mobs.
        tick(400);
        assertEquals(2, spawned("t6spawn"), "more than the rule's count");
        String k = step("killone", "id", "t6spawn", "killer", "T6Watcher");
        // before must be a pending tick (neither 0 nor absent) and after must be 0, which shows
        // the kill re-armed the wave.
        assertEquals(true, k.endsWith(" after=0") && !k.contains("before=0") && !k.contains("before=null"), k);
        assertEquals(1, spawned("t6spawn"));
        // 125 ticks is enough for the re-armed wave to bring the district back to 2.
        tick(125);
        assertEquals(2, spawned("t6spawn"), "no refill after the death");
    }

    /** Spawn rules: cooldown, set*, errors, anchors, force, despawn, op only. */
    @Test
    void spawnRuleCooldownsEditsAndDespawn() throws Exception {
        join("T6Watcher2", 2, 2112, 2112);
        BountyJobsTest.step("district", "id", "t6spawn2", "x", "2100", "z", "2100");
        tick(400); // a new rule counts as spawned at game tick 0: in a fresh world it first waits its cooldown
        has(as("T6Watcher2", "/dspawn addrule t6spawn2 minecraft:phantom named t6slow 3 400"), "Added rule [t6slow]");
        tick(150);
        // Waves add one mob each, spaced by the 400-tick cooldown: 1 after 150 ticks, still 1
        // after 350, and 2 after 650.
        assertEquals(1, spawned("t6spawn2"));
        tick(200);
        assertEquals(1, spawned("t6spawn2"), "spawned again inside the rule cooldown");
        tick(300);
        assertEquals(2, spawned("t6spawn2"));
        has(as("T6Watcher2", "/dspawn setcountname t6spawn2 t6slow 1") + as("T6Watcher2", "/dspawn setcooldown t6spawn2 minecraft:phantom 20"),
                "Set count for [t6slow] in t6spawn2 to 1", "Set cooldown for t6spawn2 -> minecraft:phantom to 20");
        // With the count lowered to 1 and the cooldown to 20, the two live phantoms stay, because
        // the count stops new spawns but removes nothing.
        tick(300);
        assertEquals(2, spawned("t6spawn2"), "spawned past the count");
        // 20 is the smallest cooldown the argument accepts, so addrule with 5 is rejected with the
        // parser's message.
        has(as("T6Watcher2", "/dspawn setcooldownname t6spawn2 nosuch 100") + as("T6Watcher2", "/dspawn removerule t6nowhere minecraft:phantom")
                + as("T6Watcher2", "/dspawn addrule t6spawn2 minecraft:phantom 1 5") + as("T6Watcher2", "/dspawn show t6spawn2 t6slow"),
                "No such named rule", "No such rule", "Integer must not be less than 20", "Rule [t6slow] has no anchor/trigger radius to show.");
        // The trailing arguments give chance 1000, patrol false, anchored true and radius 8, and
        // the anchor is the issuing player's spot at (2112, 64, 2112).
        has(as("T6Watcher2", "/dspawn addrule t6spawn2 minecraft:villager named t6anchor 1 20 1000 false true 8") + as("T6Watcher2", "/dspawn show t6spawn2 t6anchor"),
                "anchored=(2112.0,64.0,2112.0) r=8", "Showing radius for [t6anchor] at (2112.0, 64.0, 2112.0) r=8");
        // Clearing removes both rules, and force adds two villagers at once: 2 phantoms plus 2
        // villagers makes 4.
        has(as("T6Watcher2", "/districtspawn clearrules t6spawn2") + as("T6Watcher2", "/dspawn force t6spawn2 minecraft:villager 2"),
                "Cleared 2 rules for t6spawn2", "Forced 2/2 spawns of minecraft:villager");
        assertEquals(4, spawned("t6spawn2"));
        // Moving the only player out empties the district.
        step("move", "who", "T6Watcher2", "x", "2300", "z", "2300");
        // The mobs are still there after 90 ticks and gone by 110, so the despawn delay lies
        // between the two.
        tick(90);
        assertEquals(4, spawned("t6spawn2"), "despawned before the delay");
        tick(20);
        assertEquals(0, spawned("t6spawn2"), "mobs stay after the district emptied");
        join("T6Pleb11", 0, 2300, 2300);
        String refused = as("T6Pleb11", "/districtspawn debugall") + as("T6Pleb11", "/dspawn clearrules t6spawn2");
        // The refusal text must appear once for each command, so a non-op gets neither command.
        assertEquals(2, refused.split("Unknown or incomplete command", -1).length - 1, refused);
    }


    /** J12: 16 parts with lore, the parts tab, sheets and pad in the vanilla tabs, the pad's halves. */
    @Test
    void itemsLoreBlocksAndTabs() throws Exception {
        String r = step("items");
        // Skips past the '|ITEMS\n' marker, whose 7 characters follow its index, and splits the
        // rest into lines.
        List<String> out = List.of(r.substring(r.indexOf("|ITEMS\n") + 7).split("\n"));
        List<String> parts = out.stream().filter(s -> s.startsWith("part ")).toList();
        String tab = out.stream().filter(s -> s.startsWith("tab ")).findFirst().orElseThrow();
        assertEquals(16, parts.size(), r);
        has(tab, "tab District Parts [inverted_spear_nullpoint_spearhead,");
        for (String p : parts) assertEquals(true, p.matches("part \\S+ [2-9] \u201c.+\u201d") && tab.contains(p.split(" ")[1]), p + " / " + tab);
        String sheets = "";
        // Builds the expected entries in tab order; substring(2) drops the leading comma and
        // space.
        for (String s : new String[] {"sand", "ash", "puddle", "petal", "ice", "mud"}) sheets += ", " + s + "_sheet/OverlaySheetBlock";
        has(r, "minecraft:building_blocks [" + sheets.substring(2) + "]", "minecraft:functional_blocks [bounty_board/BountyBoardPlacerItem, bounty_board_pad/BlockItem]");
        has(BountyJobsTest.host.output(), "[host] creative tab minecraft:building_blocks: 6 entries");
        // The pad places as two BountyBoardPadBlock halves, the upper one survives where it is,
        // and breaking the upper half leaves both positions empty.
        assertEquals("|BountyBoardPadBlock/BountyBoardPadBlock half=UPPER survives=true after=true/true", step("pad"));
    }


    /** J13: a kill by an entity with OWNER_UUID is credited to the online owner (event, loot credit). */
    @Test
    void summonKillCreditsOwner() throws Exception {
        join("T6Owner13", 0, 3000, 3002);
        // An online owner gets both the SummonKillEvent and the credit on the experience drop.
        assertEquals("|summonKill owner=T6Owner13 summon=S; xp player=T6Owner13", step("summonkill", "owner", "T6Owner13"));
        // A UUID that matches no online player raises no summon event and gives no player credit.
        assertEquals("|xp player=null", step("summonkill", "owner", "", "raw", UUID.randomUUID().toString()), "offline owner");
        assertEquals("|xp player=null", step("summonkill", "owner", "", "raw", "not-a-uuid"), "malformed owner");
    }
}
