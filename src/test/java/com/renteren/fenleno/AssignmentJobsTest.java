/*
 * Integration tests that drive the assignment feature inside a running game shared through
 * ClientLauncher. Helper a types "/assignment" admin commands and joins their replies, while in()
 * passes a step name through the "t7.step" system property and has h.call run In inside the game,
 * where In.get splits the step, runs step() and returns what it returned or printed. The tests
 * assert on substrings of that text through has, and on exact strings for saved data. All tests
 * share one game and its saved data, so they clean up trainers, arena slots and extra players in
 * finally blocks.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.*;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.fenleno.assignments.AssignmentDefinition;
import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.assignments.*;

import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.*;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.*;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

/** J14-J22: assignments typed as an admin, played through the trainer's screen, and the rules under them. */
class AssignmentJobsTest {
    /**
     * Set by a and in on every call; tests call h.tick, h.output and h.runCommand directly, which
     * works only after one of those helpers has run.
     */
    private static ClientLauncher.Handle h;

    /** Runs "/assignment <line>" for each line; returns what was printed. */
    private static String a(String... lines) throws Exception {
        h = ClientLauncher.shared();
        StringBuilder out = new StringBuilder();
        // Replies are joined with no separator, so has matches a part from any command, and a
        // count of a repeated message needs a split over the whole text.
        for (String l : lines) out.append(h.runCommand("/assignment " + l));
        return out.toString();
    }

    /** Runs one step of In inside the game. */
    private static String in(String step) throws Exception {
        h = ClientLauncher.shared();
        // h.call takes only a class name, so the step travels in a JVM-wide property that In.get
        // reads back; steps therefore run one at a time.
        System.setProperty("t7.step", step);
        // String.valueOf turns a null result into the text "null".
        return String.valueOf(h.call(In.class.getName()));
    }

    private static void has(String out, String... parts) {
        // The failure message carries the whole output, so a missing part can be found in context.
        for (String p : parts) assertTrue(out.contains(p), "missing <" + p + "> in:\n" + out);
    }

    @Test
    void j14DefinitionEditing() throws Exception {
        // The duplicate create, the repeated addfaction, the removefaction of a faction never
        // added and the unknown entity each produce a refusal. The two valid addmob calls leave
        // zombie and skeleton; removemob 1 leaves only index 0, so removemob 5 reports "Valid:
        // 0..0".
        String out = a("create t7:e g14 Edit Me", "create t7:e g14 Again", "setname t7:e New Name", "setdesc t7:e Text",
                "setgrade t7:e grade_grade3", "setgiver t7:e g14b", "setcooldown t7:e 30", "setplayers t7:e 1 3",
                "setarena t7:e heaven_snow 20", "settype t7:e contract", "settype t7:e assignment", "addfaction t7:e f_a",
                "addfaction t7:e f_a", "removefaction t7:e f_b", "addtech t7:e tech_a", "removetech t7:e tech_a",
                "addmob t7:e minecraft:zombie 2 5", "addmob t7:e minecraft:skeleton 1 4", "addmob t7:e minecraft:nosuch 1 4",
                "setmobeffect t7:e 0 minecraft:speed 30 1", "setmobattr t7:e 0 minecraft:generic.max_health 40",
                "clearmobattrs t7:e 0", "removemobeffect t7:e 0 minecraft:strength", "removemob t7:e 1", "removemob t7:e 5", "info t7:e");
        // "Lv2" is shown for the amplifier 1 given to setmobeffect.
        has(out, "id already exists: t7:e", "to CONTRACT", "'f_a' is already allowed", "'f_b' is not allowed",
                "Unknown entity type: minecraft:nosuch", "does not have effect minecraft:strength", "Valid: 0..0",
                "effects: minecraft:speed Lv2 (30s)"); // clearmobattrs keeps the effects
        // Overrides are saved and loaded back whole.
        assertEquals("New Name|g14b|grade_grade3|[f_a]|1-3|30|heaven_snow/20|minecraft:zombie x2 {} [minecraft:speed]", in("savedOverride t7:e"));
        // help prints the copy syntax that works, and it copies when typed so.
        has(a("help"), "/assignment copy <new_id> <existing_id> <trainer_id> <display_name...>");
        // t7:e3 is never made because its source is unknown; delete t7:e2 runs first, so deletefor
        // g14b removes only t7:e and the closing info reports it unknown.
        out = a("copy t7:e2 t7:e g14c The Copy", "copy t7:e3 t7:none g14c X", "list g14c", "info t7:e2", "clearmobeffects t7:e2 0",
                "clearmobs t7:e", "delete t7:e2", "deletefor g14b", "info t7:e");
        has(out, "Cannot copy from unknown assignment: t7:none", "- t7:e2 [The Copy]  giver_id=g14c", "Cooldown: 30s",
                "Deleted 1 assignment(s)", "Unknown assignment: t7:e");
        // The nonOpCreates step sends the same create at permission level 0 and expects no
        // definition.
        assertEquals("false", in("nonOpCreates"));
    }

    @Test
    void j15MissionConfig() throws Exception {
        // Index 4 is out of range with one companion; after pig is added and wolf removed, pig
        // sits at [0]. The second strength removal finds nothing, and a duration of -1 is listed
        // as "duration=mission", with amplifier 0 shown as level=1.
        String out = a("create t7:cfg g15 Cfg", "companion add t7:cfg minecraft:wolf 2", "companion add t7:cfg minecraft:nosuch 2",
                "companion setattr t7:cfg 0 minecraft:generic.max_health 30", "companion setattr t7:cfg 4 minecraft:generic.max_health 30",
                "companion clearattrs t7:cfg 0", "companion add t7:cfg minecraft:pig 1", "companion remove t7:cfg 0",
                "playerbuff effect add t7:cfg minecraft:strength 60 1", "playerbuff effect add t7:cfg minecraft:resistance -1 0",
                "playerbuff effect remove t7:cfg minecraft:strength", "playerbuff effect remove t7:cfg minecraft:strength",
                "playerbuff attribute add t7:cfg minecraft:generic.max_health addition 4",
                "playerbuff attribute add t7:cfg minecraft:generic.max_health wrongop 4", "companion list t7:cfg");
        has(out, "Unknown entity type: minecraft:nosuch", "Companion index out of range", "No player effect minecraft:strength",
                "Operation must be addition, multiply_base, or multiply_total.", "[0] minecraft:pig x1",
                "minecraft:resistance level=1 duration=mission", "[0] minecraft:generic.max_health addition 4.0");
        // Each clear or remove empties its list, so the final listings print "(none)".
        out = a("companion clear t7:cfg", "playerbuff effect clear t7:cfg", "playerbuff attribute remove t7:cfg 0",
                "playerbuff attribute clear t7:cfg", "playerbuff list t7:cfg");
        has(out, "Companions: (none)", "Player effects: (none)", "Player attributes: (none)");
    }

    @Test
    void j16ArenaSlots() throws Exception {
        // No slot has been saved by this test yet, so prepareArena uses the default slots.
        a("create t7:slot g16 Slot", "setarena t7:slot heaven_nether 20");
        // The default slots lie in the heaven dimension; the theme picks the row (z = 50).
        has(in("prepareArena t7:slot"), "fenleno:jjk_heaven@", ",50)");
        String out = a("addarena heaven_nether 30");
        has(out, "in minecraft:overworld with theme \"heaven_nether\" and radius 30.");
        // (?s) lets the dots span line breaks; the digits after "Added arena slot #" replace the
        // whole text, and if the pattern is absent the text comes back unchanged.
        String id = out.replaceAll("(?s).*Added arena slot #(\\d+).*", "$1");
        // The slot is removed in finally so later tests see only the default slots again.
        try {
            has(a("listarena"), "#" + id + " theme=heaven_nether center=");
            has(in("prepareArena t7:slot"), "minecraft:overworld@"); // saved slots replace the defaults
        } finally {
            has(a("removearena " + id), "Removed arena slot #" + id + ".");
        }
        // Removing an unknown id reports it and changes nothing.
        has(a("removearena 999"), "No arena slot with id 999 found.");
        // With the saved slot gone, placement falls back to the heaven dimension.
        has(in("prepareArena t7:slot"), "fenleno:jjk_heaven@");
    }

    @Test
    void j17RewardsAndProgress() throws Exception {
        // Only one random reward exists, at index 0, so removing index 3 is refused before index 0
        // is removed.
        String out = a("create t7:rw t7rwgiver Rewarded", "setrepeatreward t7:rw minecraft:emerald 2",
                "addrndreward t7:rw minecraft:gold_ingot 1 0.5", "removerndreward t7:rw 3", "removerndreward t7:rw 0");
        has(out, "No random reward at index 3", "Removed random reward #0");
        // Holding air counts as an empty hand and is refused.
        has(in("hold minecraft:air setquestreward_fromhand t7:rw"), "Hold the quest reward item in your main hand.");
        has(in("hold minecraft:golden_apple setquestreward_fromhand t7:rw"), "Set quest reward for t7:rw to Golden Apple");
        // The screen shows the overrides kept on the overworld, also to a player in the nether.
        has(in("screenInNether t7rwgiver"), "Golden Apple (custom)", "Emerald ×2 (custom)");
        // an unregistered item id is refused, not stored as an empty reward
        out = a("setquestreward t7:rw minecraft:no_such_item 1", "setrepeatreward t7:rw minecraft:no_such_item 1",
                "addrndreward t7:rw minecraft:no_such_item 1 0.5");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of matches: three refusals give four pieces.
        assertEquals(3, out.split("Unknown item: minecraft:no_such_item", -1).length - 1, out);
        // Read from the reward data saved and loaded back, showing that the refused ids left the
        // earlier rewards in place.
        assertEquals("Golden Apple x1|Emerald x2", in("savedRewards t7:rw"));
        // markCompleted writes the completed flag directly, with no run.
        in("markCompleted t7:rw");
        // The "quest" reset clears only the flag, "all" also clears the cooldown, and the third
        // call finds nothing left.
        out = a("resetprogress Dev t7:rw quest", "resetprogress Dev t7:rw all", "resetprogress Dev t7:rw all");
        has(out, "Reset quest flag for Dev", "Reset quest flag and cooldown", "No progress found to reset for Dev on t7:rw");
        assertEquals("false", in("completed t7:rw"));
        in("markCompleted t7:rw");
        // clearprogress takes the assignment id alone and clears the flag the previous
        // markCompleted set.
        a("clearprogress t7:rw");
        assertEquals("false", in("completed t7:rw"));
        has(a("setquestadvancement t7:rw t7pack:arena_cleared", "clearquestadvancement t7:rw", "setrepeatadvancement t7:rw t7pack:arena_cleared",
                "clearrepeatadvancement t7:rw"), "Cleared quest advancement", "Cleared repeat advancement");
    }

    @Test
    void j18Trainers() throws Exception {
        a("create t7:tr t7tr Trained");
        // Yaw "north" is reported as 180.0°, "sideways" is not a valid yaw, and clonenpc gives
        // t7tr2 a second trainer.
        String out = a("spawntrainer t7tr Trainer Bob", "spawntrainer_as t7tr2 minecraft:zombie Zed", "trainerfaction t7tr faction_curse",
                "trainergrade t7nobody grade_grade2", "rotatetrainer t7tr north", "rotatetrainer t7tr sideways", "movenpc t7tr",
                "clonenpc t7tr2");
        has(out, "(trainer_id: t7tr) as minecraft:villager", "(trainer_id: t7tr2) as minecraft:zombie", "No trainers found for trainer_id 't7nobody'",
                "to yaw 180.0°", "Invalid yaw: 'sideways'.", "Moved trainer 't7tr'", "Cloned trainer 't7tr2'");
        // A gated trainer does nothing for a player outside the gate; cleared, it opens the screen.
        assertEquals("none", in("rightClick t7tr"));
        // The faction gate is lifted but a grade gate is added, so the next right-click must still
        // open nothing.
        a("cleartrainerfaction t7tr", "trainergrade t7tr grade_grade2");
        assertEquals("none", in("rightClick t7tr"));
        a("cleartrainergrade t7tr");
        // With both gates cleared the screen opens and shows the assignment name.
        has(in("rightClick t7tr"), "Trained");
        // Closes the screen so later steps start without it.
        in("close");
        // removetrainer t7tr2 removes two because of the clone; the repeated removal of t7tr finds
        // none, and Dev, not in a run, gets the stuck and forceremove refusals.
        out = a("removetrainer t7tr2", "removetrainer t7tr", "removetrainer t7tr", "stuck", "forceremove Dev");
        has(out, "Removed 2 trainer(s)", "Removed 1 trainer(s)", "No trainers found for trainer_id 't7tr'", "You are not in an assignment.",
                "Dev is not in any assignment.");
    }

    @Test
    void j19WholeRunFromTheTrainersScreen() throws Exception {
        // addmob's first number is the count (2 zombies); a random reward with chance 1.0 always
        // drops, which makes the gold ingot in the gain check certain.
        a("create t7:run t7giver Arena Run", "setarena t7:run heaven 20", "addmob t7:run minecraft:zombie 2 5",
                "setrepeatreward t7:run minecraft:emerald 2", "addrndreward t7:run minecraft:gold_ingot 1 1.0",
                "spawntrainer t7giver Run Trainer", "setquestadvancement t7:run t7pack:arena_cleared");
        // The quest reward is taken from the held diamond, so the first completion should give one
        // diamond.
        in("hold minecraft:diamond setquestreward_fromhand t7:run");
        assertEquals("false", in("advancement t7pack:arena_cleared"));
        // start is the dimension and block position before the run; before is the "diamonds
        // emeralds gold" count used later as the baseline.
        String start = in("where"), before = in("count");
        has(in("rightClick t7giver"), "Arena Run");
        // Start lies below the Details panel until the player scrolls to it.
        assertFalse(in("press Start Assignment").contains("Assignment started"));
        // Scrolls with a large negative amount at a point near the right edge of the screen, which
        // brings the Start button into view.
        in("scrollDetails");
        has(in("press Start Assignment"), "[to Dev] Assignment started: t7:run");
        has(in("where"), "fenleno:jjk_heaven");
        assertEquals("2", in("mobs count"));
        // One kill step kills both mobs, which completes the run and prints its reward messages.
        String out = in("mobs kill");
        has(out, "Assignment completed!", "first-time reward: Diamond", "repeat reward: Emerald", "repeat reward: Gold Ingot",
                "Returning in 10 seconds...");
        // An unset reward must not be shown as Air.
        assertFalse(out.contains("reward: Air"), out);
        // Passing the baseline makes the count step subtract it: one diamond, two emeralds and one
        // gold ingot were gained.
        assertEquals("1 2 1", in("count " + before)); // gained: diamond, emerald, gold ingot
        assertEquals("true", in("advancement t7pack:arena_cleared"));
        // The return message says 10 seconds, which is 200 ticks at 20 ticks per second; after 190
        // the player is still in the arena and after 205 back at start.
        h.tick(190);
        has(in("where"), "fenleno:jjk_heaven");
        h.tick(15);
        assertEquals(start, in("where"));
        // The arena is freed: another player starts the same assignment; its host's death fails it.
        in("login Ayo");
        // Ayo is logged out and the trainer removed in finally, even when an assertion fails.
        try {
            has(in("start Ayo t7:run"), "[to Ayo] Assignment started: t7:run");
            // Ayo's mobs are collected before the death; "mobs alive 0" shows they are gone once
            // the run fails.
            has(in("kill Ayo"), "[to Ayo] Assignment failed.", "mobs alive 0");
        } finally {
            in("logout Ayo");
            a("removetrainer t7giver");
        }
    }

    @Test
    void j20DataPackDefinitions() throws Exception {
        // Running a command first lets the shared output hold the reload line checked next.
        a("list");
        has(h.output(), "[host] reloaded AssignmentDataManager (");
        // Expected definition string in defString's layout, with the quest and repeat rewards
        // appended at the end.
        String pack = "Pack Mission|t7_pack_giver|grade_grade4|[]|2-4|45|heaven_plains/25|minecraft:zombie x3 {minecraft:generic.max_health=30.0} []"
                + "|minecraft:diamond x2|minecraft:emerald x1";
        assertEquals(pack, in("def t7pack:pack_mission"));
        // A pack file without giver_id yields no definition, so def prints "null".
        assertEquals("null", in("def t7pack:broken_mission")); // no giver_id: skipped
        has(a("list t7_pack_giver"), "- t7pack:pack_mission [Pack Mission]");
        // An override of the same id wins; deleting it brings the pack's definition back.
        a("setname t7pack:pack_mission Renamed");
        has(in("def t7pack:pack_mission"), "Renamed|");
        // Deleting the override lets the pack's definition show again unchanged.
        a("delete t7pack:pack_mission");
        assertEquals(pack, in("def t7pack:pack_mission"));
    }

    @Test
    void j21PartiesThroughTheScreen() throws Exception {
        // The giver id matches what /jjkassign opens, and max players 1 is raised to 2 later to
        // test the party-size check.
        a("create t7:party jjk_sorcerer_trainer_1 Party Job", "setplayers t7:party 1 1", "setarena t7:party heaven 10",
                "addmob t7:party minecraft:zombie 1 3");
        in("login Bea");
        // Three extra players fill the candidate list so its last row lies under the Invite
        // button.
        in("login Cid"); // three candidates: the last row lies under Invite
        in("login Dot");
        try {
            // Sent through the host directly rather than through a, since the command is not an
            // /assignment subcommand.
            has(h.runCommand("/jjkassign"), "Opened Assignments GUI for jjk_sorcerer_trainer_1");
            // Opens the assignment row, then the Party tab, listing Bea as invitable.
            has(in("party open"), "Bea – can join");
            // Clicks Bea's row, then Invite, so Dev sends the invite.
            has(in("party invite"), "[to Dev] Sent a party invite to Bea.");
            // Bea's client sends an invite back to Dev, and the reply reaches Dev's open screen.
            has(in("party beaInvites"), "[to Bea] Sent a party invite to Dev.", "Bea invited you!", "Assignment: Party Job");
            has(in("party Decline"), "[to Dev] You declined the party invite.", "[to Bea] Dev declined your party invite.");
            // A new invite from Bea, since the previous one was declined.
            in("party beaInvites");
            in("party tab Details"); // the invite's buttons belong to the Party tab
            // From the Details tab Accept does nothing; the party stays empty.
            has(in("party Accept"), "members=none");
            in("party tab Party");
            has(in("party Accept"), "[to Bea] Dev joined your party!", "members=Bea,Dev");
            // Bea's client sends the kick, removing Dev from Bea's party.
            has(in("party kick"), "Kicked player from your party.", "members=none");
            in("party beaInvites");
            in("party Accept");
            // Presses the "Leave Party" button; the default branch of party presses the words
            // after "party".
            has(in("party Leave Party"), "[to Dev] You left the party.", "members=none");
            in("party beaInvites");
            has(in("party Accept"), "members=Bea,Dev");
            // Only the host starts, and the whole party must fit the maximum.
            has(in("start Dev t7:party"), "Only the party host can start this assignment.");
            // With Bea as host and Dev joined, two eligible players exceed the maximum of 1.
            has(in("start Bea t7:party"), "allows at most 1 players; you currently have 2 eligible players.");
            a("setplayers t7:party 1 2");
            // Dev's position before the party run, to check the return after it fails.
            String start = in("where");
            has(in("start Bea t7:party"), "[to Bea] Assignment started: t7:party", "[to Dev] Assignment started: t7:party");
            has(in("where"), "fenleno:jjk_heaven");
            // The host's death fails it for the party; the living member is sent back.
            has(in("kill Bea"), "[to Bea] Assignment failed.", "[to Dev] Assignment failed.");
            // Dev, still alive, is back where the run began.
            assertEquals(start, in("where"));
        } finally {
            // Logout runs in finally so the extra players never carry into other tests.
            in("logout Bea");
            in("logout Cid");
            in("logout Dot");
        }
        // The state step only redraws and prints members, showing logout ended the party.
        has(in("party state"), "members=none"); // logout left the party
        in("close");
    }

    @Test
    void j22MissionMobsAndCompanions() throws Exception {
        // Two zombies with endless speed, a wolf companion with 50 max health, and an endless
        // strength buff for the player.
        a("create t7:mobs t7mobgiver Mob Rules", "setarena t7:mobs heaven 20", "addmob t7:mobs minecraft:zombie 2 5",
                "setmobeffect t7:mobs 0 minecraft:speed -1 0", "companion add t7:mobs minecraft:wolf 1",
                "companion setattr t7:mobs 0 minecraft:generic.max_health 50", "playerbuff effect add t7:mobs minecraft:strength -1 0");
        // mobRules returns these labelled lines; each expected value is explained where the step
        // computes it.
        has(in("mobRules t7:mobs"), "Assignment started: t7:mobs", "mobs=2 speed=true target=Dev", "companion=1 health=50.0",
                "buff=true", "mobOnMob=false", "companionOnOutsider=false", "companionTargets=mission", "drops=0", "after=buff:false");
    }

    @Test
    void rulesEligibilityCountsCooldownsAndFreeArenas() throws Exception {
        // Requires grade_grade2, the faction faction_sorcerer and the technique tag tech_t7.
        a("create t7:gate t7g Gate", "setarena t7:gate heaven 10", "addmob t7:gate minecraft:zombie 1 3",
                "setgrade t7:gate grade_grade2", "addfaction t7:gate faction_sorcerer", "addtech t7:gate tech_t7");
        // Grade at least the required rank, one of the factions, every technique.
        assertEquals("none=false g3+f+t=false g1+t=false g1+f=false g1+f+t=true unrankedExact=false", in("eligibility t7:gate"));
        // Dev holds none of the required tags, so the request is refused.
        has(in("start Dev t7:gate"), "You do not meet the requirements for this assignment.");
        a("create t7:count t7g Count", "setplayers t7:count 2 3", "setarena t7:count heaven 10", "addmob t7:count minecraft:zombie 1 3",
                "create t7:noarena t7g NoArena", "create t7:nomobs t7g NoMobs", "setarena t7:nomobs heaven 10");
        // Min players 2 with only Dev eligible.
        has(in("start Dev t7:count"), "requires between 2 and 3 players; only 1 eligible");
        has(in("start Dev t7:noarena"), "does not have an arena configured yet");
        // A definition with an arena but no mobs fails at start rather than being refused.
        has(in("start Dev t7:nomobs"), "Assignment failed to start: No mobs could be spawned.");
        has(in("start Dev t7:none"), "Unknown assignment: t7:none");
        // One saved slot: a second start finds no free arena until the first ends.
        a("create t7:one t7g One", "setarena t7:one heaven 10", "addmob t7:one minecraft:zombie 1 3", "setcooldown t7:one 100");
        // Saved slots replace the defaults, so this single slot is the only arena while it exists.
        String id = a("addarena heaven_snow 20").replaceAll("(?s).*Added arena slot #(\\d+).*", "$1");
        // Cyd is logged out and the slot removed in finally.
        in("login Cyd");
        try {
            has(in("start Cyd t7:one"), "[to Cyd] Assignment started: t7:one");
            // A player already in a run cannot start another.
            has(in("start Cyd t7:one"), "You are already in an assignment.");
            // Cyd's run holds the only slot.
            has(in("start Dev t7:one"), "No free arenas are available for this assignment right now.");
            // Cyd's death fails the run and frees the slot for Dev.
            has(in("kill Cyd"), "[to Cyd] Assignment failed.");
            // Read after the failure, so it is Dev's position outside any arena.
            String start = in("where");
            has(in("start Dev t7:one"), "[to Dev] Assignment started: t7:one");
            has(in("mobs kill"), "Assignment completed!");
            // 205 ticks passes the 200-tick return delay.
            h.tick(205);
            assertEquals(start, in("where"));
            // The cooldown holds the next start back; clearprogress lifts it.
            has(in("start Dev t7:one"), "You must wait 1m 29s before retrying this assignment.");
            // Clearing progress also clears the cooldown, so the next start is allowed.
            a("clearprogress t7:one");
            has(in("start Dev t7:one"), "[to Dev] Assignment started: t7:one");
            has(in("mobs kill"), "Assignment completed!");
            // Lets the return finish so the slot is free before finally removes it.
            h.tick(205);
        } finally {
            in("logout Cyd");
            // Removing the slot brings back the default arenas for later tests.
            a("removearena " + id);
        }
    }

    /** Steps run inside the game (its class loader): "name args...", returns what they print or report. */
    public static class In implements Supplier<String> {
        /**
         * Extra players by name, added by login and dropped by logout; static so it outlives any
         * one In object.
         */
        static final Map<String, ServerPlayer> others = new HashMap<>();
        /**
         * The current step split into words; w[0] is the step name, later words its arguments.
         */
        String[] w;

        @Override public String get() {
            // Split on single spaces, so display names with spaces are rejoined with rest.
            w = System.getProperty("t7.step").split(" ");
            StringBuilder r = new StringBuilder();
            // The step's returned text goes into r, while anything printed during it is captured
            // separately.
            String printed = printed(() -> r.append(step()));
            // Steps that return "" (start, kill, party and others) yield the captured printout
            // instead, which holds the server's messages.
            return r.length() > 0 ? r.toString() : printed;
        }

        /**
         * Joins the words from index from onward, e.g. "press Start Assignment" gives "Start
         * Assignment" from 1.
         */
        String rest(int from) { return String.join(" ", List.of(w).subList(from, w.length)); }
        static MinecraftServer server() { return GameMain.server(); }
        static ServerPlayer dev() { return GameMain.player(); }
        /**
         * Any other name not logged in gives null.
         */
        static ServerPlayer player(String n) { return n.equals("Dev") ? dev() : others.get(n); }
        static ResourceLocation rl(String s) { return new ResourceLocation(s); }
        static AssignmentDefinition def(String id) { return AssignmentDefinitions.get(server(), rl(id)); }
        /**
         * The client's current screen, or null when none is open.
         */
        static Screen screen() { return Minecraft.m_91087_().f_91080_; }

        static String printed(Runnable r) {
            PrintStream old = System.out;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Autoflush makes each println reach the buffer at once.
            System.setOut(new PrintStream(buf, true));
            // System.out is restored in finally, even when r throws.
            try { r.run(); } finally { System.setOut(old); }
            // The captured text is echoed to the real output so it still appears there.
            old.print(buf);
            return buf.toString();
        }

        /** That player's client sends: its first lookup names the sender; what the server sends back reaches Dev's client. */
        static void send(ServerPlayer sender, Object packet) {
            // The previous supplier is kept and put back in finally, so the swap lasts only for
            // this packet.
            Supplier<ServerPlayer> old = NetworkRegistry.clientPlayer;
            // A one-element array serves as a counter the lambda can change.
            int[] n = {0};
            NetworkRegistry.clientPlayer = () -> n[0]++ == 0 ? sender : dev();
            try { AssignmentNetwork.sendToServer(packet); } finally { NetworkRegistry.clientPlayer = old; }
        }

        static List<Map.Entry<String, int[]>> render() {
            List<Map.Entry<String, int[]>> at = new ArrayList<>();
            // No open screen gives an empty list, so press and click then find nothing.
            if (screen() == null) return at;
            // Draws the screen into a GuiGraphics that records every string passed to the two
            // overridden text methods with its x and y; the mouse at (-1, -1) hovers over nothing.
            screen().m_88315_(new GuiGraphics() {
                // Records the text, then draws it as usual.
                @Override public int m_280056_(Font f, String t, int x, int y, int c, boolean s) {
                    at.add(Map.entry(t, new int[] {x, y}));
                    return super.m_280056_(f, t, x, y, c, s);
                }
                // Records the text only; this override does not draw it.
                @Override public void m_280137_(Font f, String t, int x, int y, int c) { at.add(Map.entry(t, new int[] {x, y})); }
            }, -1, -1, 0f);
            return at;
        }

        static String drawn() {
            StringBuilder s = new StringBuilder();
            // One drawn string per line, in draw order.
            for (var e : render()) s.append(e.getKey()).append('\n');
            return s.toString();
        }

        static void press(String label) {
            // Draws once first so the widget list reflects the screen as it last rendered.
            render();
            for (AbstractWidget b : screen().m_6702_())
                if (b.f_93624_ && b.f_93623_ && b.m_6035_().getString().equals(label)) {
                    // Clicks the widget's centre: x plus half the width, y plus half the height.
                    screen().m_6375_(b.m_252754_() + b.m_5711_() / 2.0, b.m_252907_() + b.m_93694_() / 2.0, 0);
                    return;
                }
        }

        static void click(String part) {
            List<Map.Entry<String, int[]>> all = render();
            // Exact matches sort first (false before true), and the stable sort keeps draw order
            // otherwise; so "Party" picks the tab over "Party Job".
            all.sort(Comparator.comparing(e -> !e.getKey().equals(part)));
            // Otherwise the first string containing part is used.
            for (var e : all) if (e.getKey().contains(part)) {
                // Clicks a little right of and below the text's origin so the point lies inside
                // the drawn text.
                screen().m_6375_(e.getValue()[0] + 2, e.getValue()[1] + 3, 0);
                return;
            }
        }

        static List<Mob> mobsOf(ServerPlayer p) {
            List<Mob> out = new ArrayList<>();
            // Collects from every active assignment that lists p as a participant.
            for (AssignmentInstance i : AssignmentManager.get(server()).getActiveAssignments()) {
                if (!i.getParticipants().contains(p.m_20148_())) continue;
                // Ids are looked up in that assignment's arena level; ids with no entity found or
                // not a Mob are skipped.
                for (UUID id : i.getMobIds()) if (server().m_129880_(i.getArenaLevel()).m_8791_(id) instanceof Mob m) out.add(m);
            }
            return out;
        }

        static void hurt(LivingEntity victim, Entity by, float amount) {
            // A player attacker gets a player-attack source, no attacker a generic source from the
            // level, and any other entity a new "mob" source naming it as both direct and causing
            // entity.
            DamageSource src = by instanceof Player p ? victim.m_9236_().m_269111_().m_269075_(p)
                    : by == null ? victim.m_9236_().m_269111_().m_269425_() : new DamageSource("mob", by, by);
            victim.m_6469_(src, amount);
        }

        static String defString(AssignmentDefinition d) {
            // Fields separated by "|": name, giver, grade, factions, min-max players, cooldown,
            // arena type/radius.
            StringBuilder s = new StringBuilder(d.getDisplayName().getString() + "|" + d.getGiverId() + "|" + d.getRequiredGradeTag()
                    + "|" + d.getAllowedFactions() + "|" + d.getMinPlayers() + "-" + d.getMaxPlayers() + "|" + d.getCooldownSeconds()
                    + "|" + d.getArenaType() + "/" + d.getArenaRadius() + "|");
            // Each mob adds type, count, attribute map and effect ids; several mobs are written
            // with no separator between them.
            for (AssignmentDefinition.MobConfig m : d.getMobs())
                s.append(m.getEntityType()).append(" x").append(m.getCount()).append(" ").append(m.getAttributes()).append(" ")
                        .append(m.getEffects().keySet());
            // Each reward adds "|item xcount", and a null reward is left out.
            for (AssignmentDefinition.Reward r : new AssignmentDefinition.Reward[] {d.getQuestReward(), d.getRepeatReward()})
                if (r != null) s.append("|").append(r.getItem()).append(" x").append(r.getCount());
            return s.toString();
        }

        String step() {
            ServerPlayer dev = dev();
            // Arrow cases don't fall through; those without their own return end at the final
            // return "".
            switch (w[0]) {
                case "savedOverride" -> {
                    var data = AssignmentOverridesData.get(server());
                    // Saves the overrides to a fresh tag and loads them back, so the result shows
                    // what survives a save.
                    return defString(AssignmentOverridesData.load(data.m_7176_(new CompoundTag())).getDefinition(rl(w[1])));
                }
                case "savedRewards" -> {
                    // Reward overrides are kept in the data of m_129783_'s level, so the same data
                    // is read whichever level the player is in.
                    var data = AssignmentRewardOverridesData.get(server().m_129783_());
                    var back = AssignmentRewardOverridesData.load(data.m_7176_(new CompoundTag()));
                    ItemStack q = back.getQuestReward(rl(w[1])), r = back.getRepeatReward(rl(w[1]));
                    return q.m_41786_().getString() + " x" + q.m_41613_() + "|" + r.m_41786_().getString() + " x" + r.m_41613_();
                }
                case "nonOpCreates" -> {
                    // The source has permission level 0, which must not be allowed to create.
                    server().m_129892_().m_230957_(new CommandSourceStack(server(), dev.m_284548_(), dev, 0), "assignment create t7:nonop g X");
                    return String.valueOf(def("t7:nonop") != null);
                }
                case "prepareArena" -> {
                    // The empty list is passed as the second argument; the result gives the level
                    // and centre x,z.
                    var loc = AssignmentArenaManager.prepareArena(server(), List.of(), def(w[1]));
                    return loc.level().m_46472_().m_135782_() + "@(" + loc.center().m_123341_() + "," + loc.center().m_123343_() + ")";
                }
                case "hold" -> { // hold <item> <command...>: runs the command with the item in the main hand, then empties it
                    // The hand is filled before the command and emptied after, so later steps
                    // start with an empty hand.
                    dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(rl(w[1])), 1));
                    // Runs at permission level 4, with Dev as the source so the command can read
                    // his hand.
                    server().m_129892_().m_230957_(new CommandSourceStack(server(), dev.m_284548_(), dev, 4), "assignment " + rest(2));
                    dev.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                }
                case "screenInNether" -> {
                    ServerLevel from = dev.m_284548_();
                    // Dev's level and position are kept so he is moved back afterwards.
                    double x = dev.m_20185_(), y = dev.m_20186_(), z = dev.m_20189_();
                    dev.m_8999_(server().m_129880_(Level.f_46429_), 0.5, 70, 0.5, 0f, 0f);
                    AssignmentUI.openAssignmentsFor(dev, w[1]);
                    String s = drawn();
                    // Closes the screen before moving back.
                    Minecraft.m_91087_().m_91152_(null);
                    dev.m_8999_(from, x, y, z, 0f, 0f);
                    return s;
                }
                // Marks the assignment completed for Dev with 60 and the current game time of
                // m_129783_'s level.
                case "markCompleted" -> AssignmentProgressData.get(server()).markCompleted(dev.m_20148_(), rl(w[1]), 60,
                        server().m_129783_().m_46467_());
                case "completed" -> {
                    var e = AssignmentProgressData.get(server()).get(dev.m_20148_(), rl(w[1]));
                    // No progress entry counts as not completed.
                    return String.valueOf(e != null && e.completedOnce);
                }
                case "rightClick" -> { // with an empty hand; the open screen's text, or "none"
                    // Any open screen is closed first, so only a screen opened by this click can
                    // pass.
                    Minecraft.m_91087_().m_91152_(null);
                    Entity trainer = null;
                    // The trainer is found by its "assignment_giver:<id>" tag; the last match
                    // wins.
                    for (Entity e : dev.m_284548_().m_8583_()) if (e.m_19880_().contains("assignment_giver:" + w[1])) trainer = e;
                    MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(dev, InteractionHand.MAIN_HAND, trainer, new Vec3(0, 0, 0)));
                    return screen() instanceof AssignmentScreen ? drawn() : "none";
                }
                case "close" -> Minecraft.m_91087_().m_91152_(null);
                case "press" -> press(rest(1));
                // Scrolls by -1000 at x 30 short of the screen width and half its height.
                case "scrollDetails" -> screen().m_6050_(screen().f_96543_ - 30, screen().f_96544_ / 2.0, -1000);
                // The dimension id and block position, compared across steps to confirm arena
                // entry and return.
                case "where" -> { return dev.m_9236_().m_46472_().m_135782_() + " " + dev.m_20183_(); }
                case "advancement" -> {
                    var adv = server().m_129889_().m_136041_(rl(w[1]));
                    // An unknown advancement gives "missing", otherwise whether Dev has done it.
                    return adv == null ? "missing" : String.valueOf(dev.m_8960_().m_135996_(adv).m_8193_());
                }
                case "mobs" -> {
                    List<Mob> mobs = mobsOf(dev);
                    // "mobs count" returns only the number; otherwise every mob of Dev's run takes
                    // 1000 damage from Dev.
                    if (w[1].equals("count")) return String.valueOf(mobs.size());
                    for (Mob m : mobs) hurt(m, dev, 1000f);
                }
                case "count" -> { // diamonds, emeralds, gold ingots held (less the counts given)
                    int[] n = new int[3];
                    Inventory inv = dev.m_150109_();
                    for (int i = 0; i < inv.m_6643_(); i++) {
                        // Only the item id's path is compared, so any namespace with a matching
                        // path is counted.
                        String id = ForgeRegistries.ITEMS.getKey(inv.m_8020_(i).m_41720_()).m_135815_();
                        int k = List.of("diamond", "emerald", "gold_ingot").indexOf(id);
                        if (k >= 0) n[k] += inv.m_8020_(i).m_41613_();
                    }
                    // Subtraction happens only when three numbers follow "count"; with 5 0 2
                    // before and 6 2 3 now it returns "1 2 1".
                    for (int k = 0; k < 3 && w.length > 3; k++) n[k] -= Integer.parseInt(w[k + 1]);
                    return n[0] + " " + n[1] + " " + n[2];
                }
                case "login" -> {
                    ServerLevel ow = server().m_129783_();
                    // The UUID comes from the name, so the same name always gets the same id.
                    ServerPlayer p = new ServerPlayer(server(), ow, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes()), w[1]));
                    // Placed 3.5 along x and 0.5 along z from the position m_220360_ returns.
                    p.m_6034_(ow.m_220360_().m_123341_() + 3.5, ow.m_220360_().m_123342_(), ow.m_220360_().m_123343_() + 0.5);
                    server().addPlayer(p);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
                    // Stored so later steps can reach the player by name through player and
                    // others.
                    others.put(w[1], p);
                }
                case "logout" -> {
                    // Removing from the map first means a second logout of the same name finds
                    // null.
                    ServerPlayer p = others.remove(w[1]);
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                    server().removePlayer(p);
                }
                case "start" -> send(player(w[1]), new RequestStartAssignmentPacket(rl(w[2])));
                case "kill" -> {
                    // Read before the death, while the failed run still lists its mobs.
                    List<Mob> mobs = mobsOf(player(w[1]));
                    hurt(player(w[1]), null, 1000f);
                    // Counts how many of those mobs are still alive after the host dies.
                    System.out.println("mobs alive " + mobs.stream().filter(Entity::m_6084_).count());
                }
                case "def" -> { return def(w[1]) == null ? "null" : defString(def(w[1])); }
                // The party step prints its own output, so "" makes the printout the result.
                case "party" -> { party(); return ""; }
                case "mobRules" -> { return mobRules(); }
                case "eligibility" -> {
                    // Each case is a label followed by the tags Dev gets for it.
                    String[][] cases = {{"none"}, {"g3+f+t", "grade_grade3", "faction_sorcerer", "tech_t7"}, {"g1+t", "grade_grade1", "tech_t7"},
                            {"g1+f", "grade_grade1", "faction_sorcerer"}, {"g1+f+t", "grade_grade1", "faction_sorcerer", "tech_t7"}};
                    StringBuilder s = new StringBuilder();
                    for (String[] c : cases) {
                        // Tags are added, checked and then removed, so no case leaks into the
                        // next.
                        for (int i = 1; i < c.length; i++) dev.m_20049_(c[i]);
                        s.append(c[0]).append('=').append(RequestStartAssignmentPacket.passesTagRequirements(dev, def(w[1]))).append(' ');
                        for (int i = 1; i < c.length; i++) dev.m_20137_(c[i]);
                    }
                    // Tests grade_grade1 against "grade_x", a tag outside the grade_gradeN names.
                    return s + "unrankedExact=" + RequestStartAssignmentPacket.passesGradeRequirement(Set.of("grade_grade1"), "grade_x");
                }
                default -> throw new IllegalArgumentException(w[0]);
            }
            return "";
        }

        /** The party steps on Dev's open screen, with Bea as the other player; prints the screen and Dev's party. */
        void party() {
            ServerPlayer bea = others.get("Bea");
            // w[1] names the party action; w[2] is a tab label for "tab".
            switch (w[1]) {
                // Selects the row first, then the Party tab.
                case "open" -> { click("Party Job"); click("Party"); }
                case "invite" -> { click("Bea"); press("Invite"); }
                case "tab" -> click(w[2]);
                // Bea's client invites Dev to the t7:party assignment of that giver.
                case "beaInvites" -> send(bea, new RequestAssignmentInvitePacket("jjk_sorcerer_trainer_1", rl("t7:party"), "Party Job", dev().m_20148_()));
                case "kick" -> send(bea, new RequestKickPartyMemberPacket(dev().m_20148_(), rl("t7:party")));
                // Does nothing, so only the screen and members are printed.
                case "state" -> { }
                // Any other words are a button label to press, e.g. "Accept".
                default -> press(rest(1));
            }
            System.out.println(drawn());
            AssignmentParty party = AssignmentPartyManager.get(server()).getPartyForPlayer(dev().m_20148_());
            List<String> names = new ArrayList<>();
            // Names come from the server's player list by member id, so members are expected to be
            // online.
            if (party != null) for (UUID id : party.getMembers()) names.add(server().m_6846_().m_11259_(id).m_36316_().getName());
            // Sorted so the printed member order is fixed.
            names.sort(null);
            System.out.println("members=" + (names.isEmpty() ? "none" : String.join(",", names)));
        }

        /** Starts the assignment and probes its mobs, companion and buffs, then clears it. */
        String mobRules() {
            ServerPlayer dev = dev();
            // The start messages are captured and begin the output.
            StringBuilder s = new StringBuilder(printed(() -> send(dev, new RequestStartAssignmentPacket(rl(w[1])))));
            List<Mob> mobs = mobsOf(dev);
            // The step needs at least two mobs; j22 adds two zombies.
            Mob a = mobs.get(0), b = mobs.get(1);
            ServerLevel arena = (ServerLevel) a.m_9236_();
            // Records whether the first mob has the effect and which entity it targets.
            s.append("mobs=").append(mobs.size()).append(" speed=").append(a.m_21023_(MobEffects.f_19596_))
                    .append(" target=").append(a.m_5448_() == null ? "none" : a.m_5448_().m_7755_().getString()).append('\n');
            Mob wolf = null;
            int companions = 0;
            // Companions carry the "assignment_companion" tag; the last one found is used as wolf.
            for (Entity e : arena.m_8583_()) if (e.m_19880_().contains("assignment_companion") && e instanceof Mob m) { wolf = m; companions++; }
            s.append("companion=").append(companions).append(" health=").append(wolf.m_21233_()).append('\n');
            s.append("buff=").append(dev.m_21023_(MobEffects.f_19600_)).append('\n');
            // The mobOnMob line is true only if b's health drops after a attacks it.
            float hb = b.m_21223_();
            hurt(b, a, 2f);
            s.append("mobOnMob=").append(b.m_21223_() < hb).append('\n');
            // An outsider spawned at the wolf shows whether the companion can harm entities
            // outside the run.
            Mob outsider = (Mob) EntityType.f_20492_.m_20615_(arena);
            outsider.m_6034_(wolf.m_20185_(), wolf.m_20186_(), wolf.m_20189_());
            arena.m_7967_(outsider);
            float ho = outsider.m_21223_();
            hurt(outsider, wolf, 2f);
            s.append("companionOnOutsider=").append(outsider.m_21223_() < ho).append('\n');
            // Removed so it cannot be a target in the ticks that follow.
            outsider.m_146870_();
            for (int i = 0; i < 45; i++) server().tick(); // the companion retargets every 40 ticks
            // "mission" means the wolf now targets one of the run's mobs; anything else prints the
            // target.
            s.append("companionTargets=").append(mobs.contains(wolf.m_5448_()) ? "mission" : String.valueOf(wolf.m_5448_())).append('\n');
            // Gives the first mob an item in hand, which it might otherwise drop on death.
            a.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42616_, 1));
            s.append(printed(() -> { for (Mob m : mobs) hurt(m, dev, 1000f); }));
            int drops = 0;
            // Counts item entities left in the arena after the kills.
            for (Entity e : arena.m_8583_()) if (e instanceof ItemEntity) drops++;
            s.append("drops=").append(drops).append('\n');
            // 205 ticks passes the return delay, so the buff should be gone afterwards.
            for (int i = 0; i < 205; i++) server().tick();
            return s.append("after=buff:").append(dev.m_21023_(MobEffects.f_19600_)).toString();
        }
    }
}
