/*
 * Checks the contract rules end to end by driving the shared hosted client through the static
 * helpers of ContractJobsTest: chat commands via run, in-game probes via call and printed. The
 * tests cover weighted board rolls, pins and the refresh interval, accept costs and grade
 * requirements, time limits with the fail cooldown, and a failed contract reported on respawn.
 * Every test writes into the same world through ContractJobsTest.host, so cleanup resets that
 * shared state after each one.
 */
package com.renteren.fenleno;

import static com.renteren.fenleno.ContractJobsTest.call;
import static com.renteren.fenleno.ContractJobsTest.printed;
import static com.renteren.fenleno.ContractJobsTest.run;
import static com.renteren.fenleno.ContractJobsTest.setupOverworld;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.renteren.fenleno.ContractJobsTest.Accept;
import com.renteren.fenleno.ContractJobsTest.Ally;
import com.renteren.fenleno.ContractJobsTest.Die;
import com.renteren.fenleno.ContractJobsTest.Interact;
import com.renteren.fenleno.ContractJobsTest.Inv;
import com.renteren.fenleno.ContractJobsTest.SendStart;
import com.renteren.fenleno.ContractJobsTest.State;
import com.renteren.fenleno.ContractJobsTest.Tp;

import hostlaunch.ClientLauncher;

/** The rules the contract jobs rest on, through the steps of ContractJobsTest. */
class ContractRulesTest {

    /**
     * The helpers read the static ContractJobsTest.host, so it has to point at the shared launched
     * client before any helper runs.
     */
    ContractRulesTest() throws Exception {
        ContractJobsTest.host = ClientLauncher.shared();
    }

    @AfterEach
    void cleanup() throws Exception {
        // Resets the shared contract state so the next test's trainers, contracts and inventory
        // start from scratch.
        ContractJobsTest.reset();
    }

    @Test
    void boardRotationFollowsWeightsPinsAndTheRefreshInterval() throws Exception {
        // With one slot, each roll shows exactly one of the two contracts, which is why heavy +
        // light must come to 30 below.
        run("/contract spawntrainer t8rot Rot", "/contract setslots t8rot 1");
        for (String c : new String[] {"t8roth:60:heavy", "t8rotl:1:light"}) {
            String[] a = c.split(":");
            // Each entry is "id:weight:word". For example, "t8roth:60:heavy" creates assignment
            // fenleno:t8roth_a titled "Rot heavy" and contract fenleno:t8roth at weight 60, bound
            // to trainer t8rot.
            run("/assignment create fenleno:" + a[0] + "_a t8rot Rot " + a[2], "/contract create fenleno:" + a[0] + " fenleno:" + a[0] + "_a",
                    "/contract settrainer fenleno:" + a[0] + " t8rot", "/contract setweight fenleno:" + a[0] + " " + a[1]);
        }
        int heavy = 0, light = 0;
        // Thirty forced rolls at weights 60 and 1 should show heavy about 30 × 60/61 ≈ 29.5 times.
        // The bar of 24 leaves room for chance while still catching an unweighted pick, which
        // would average 15.
        for (int i = 0; i < 30; i++) {
            run("/contract refreshnow t8rot");
            String s = call(Interact.class, "trainer", "t8rot");
            if (s.contains("Rot heavy")) heavy++;
            if (s.contains("Rot light")) light++;
        }
        assertEquals(30, heavy + light);
        assertTrue(heavy >= 24, "weight 60 against 1, heavy shown " + heavy + " of 30");

        // A pin takes the slot first, on every roll.
        run("/contract pin t8rot fenleno:t8rotl");
        for (int i = 0; i < 5; i++) {
            run("/contract refreshnow t8rot");
            String s = call(Interact.class);
            assertTrue(s.contains("Rot light") && !s.contains("Rot heavy"), s);
        }
        // Between refreshes the board keeps its roll: with the shown contract deleted it stays empty until the interval passes.
        run("/contract unpin t8rot fenleno:t8rotl", "/contract setrefresh t8rot 1");
        // Records which contract the current roll shows, so the one on the board can be deleted
        // and the other one predicted after the next roll.
        boolean heavyShown = call(Interact.class).contains("Rot heavy");
        run("/contract delete fenleno:" + (heavyShown ? "t8roth" : "t8rotl"));
        // The board keeps its roll after the delete, so it now shows no contract rather than
        // rolling again.
        String s = call(Interact.class);
        assertTrue(s.contains("No contract selected.") && !s.contains("Rot "), s);
        // 1201 ticks is just over 60 seconds of game time; the new roll can only pick the contract
        // that still exists.
        ContractJobsTest.host.tick(1201);
        assertTrue(call(Interact.class).contains(heavyShown ? "Rot light" : "Rot heavy"));
    }

    @Test
    void acceptCostIsTakenOrRefusedAndRefundedAndRequirementsHold() throws Exception {
        setupOverworld("t8cost", "t8cost", 200, -200);
        run("/contract setacceptcost fenleno:t8cost minecraft:emerald 3", "/assignment setgrade fenleno:t8cost_a grade_grade3");
        // Gives Dev 2 emeralds, one short of the cost of 3 set just above.
        call(Inv.class, "item", "minecraft:emerald", "n", "2");
        // Clears Dev's grade tag so the entry starts locked. The finally block clears it again so
        // the grade2 tag added below does not leak into other tests.
        call(Tp.class, "tag", "-grade_");
        try {
            // Below the required grade the entry is locked and Accept can't be pressed.
            String s = call(Interact.class, "trainer", "t8cost");
            assertTrue(s.contains("t8cost title") && s.contains("Missing requirements") && s.endsWith("accept=off"), s);
            assertEquals("off", call(Accept.class));
            // Grade 2 ranks above grade 3: Accept is on, but two emeralds don't pay three.
            call(Tp.class, "tag", "+grade_grade2");
            s = call(Interact.class);
            assertTrue(s.contains("Ready to accept!") && s.endsWith("accept=on"), s);
            assertTrue(printed(Accept.class).contains("[to Dev] You need 3× Emerald to accept this contract. You have 2."));
            // The refused accept took nothing: Dev still holds 2 emeralds and got no compass.
            assertTrue(call(Inv.class).matches("emerald=2 .* compass=0"));

            // Arena mode: the cost is taken, then refunded when the assignment refuses a player below its grade
            // (a client sending the start itself, past the locked button).
            run("/assignment create fenleno:t8cost2_a t8cost Special job", "/assignment setgrade fenleno:t8cost2_a grade_specialgrade",
                    "/assignment setarena fenleno:t8cost2_a heaven_snow 8", "/contract create fenleno:t8cost2 fenleno:t8cost2_a",
                    "/contract settrainer fenleno:t8cost2 t8cost", "/contract setmode fenleno:t8cost2 arena",
                    "/contract setacceptcost fenleno:t8cost2 minecraft:emerald 2", "/contract refreshnow t8cost");
            // Dev now holds 5 emeralds against a cost of 2, so payment succeeds and the refund can
            // be checked.
            call(Inv.class, "item", "minecraft:emerald", "n", "5");
            assertTrue(call(Interact.class).contains("Special job"));
            String out = printed(SendStart.class, "contract", "fenleno:t8cost2");
            // SendStart skips the disabled button. The cost is paid, the special grade leaves 0
            // eligible players, and the start fails and refunds.
            assertTrue(out.contains("[to Dev] Paid 2× Emerald") && out.contains("only 0 eligible player(s) right now.")
                    && out.contains("[to Dev] Contract start failed. Cost refunded."), out);
            // The refund restores all 5 emeralds, and Dev is still in the overworld, so no arena
            // teleport took place.
            assertTrue(call(Inv.class).matches("emerald=5 .* compass=0"));
            assertEquals("minecraft:overworld", call(ContractJobsTest.Where.class));
        } finally {
            call(Tp.class, "tag", "-grade_");
        }
    }

    @Test
    void timeLimitFailsTheContractAndTheFailCooldownBlocksAndShows() throws Exception {
        setupOverworld("t8time", "t8time", -300, 300);
        // A 3-unit time limit and a 60-second fail cooldown. The later cooldown message in seconds
        // shows the cooldown unit.
        run("/contract settimelimit fenleno:t8time 3", "/contract setfailcooldown fenleno:t8time 60");
        call(Interact.class, "trainer", "t8time");
        assertEquals("pressed", call(Accept.class));
        // 100 ticks outlast the limit. The output shows the countdown HUD at 00:02 before the
        // failure message.
        String out = ContractJobsTest.host.tick(100);
        assertTrue(out.contains("[to Dev] Contract 00:02 | 425m | Unknown District") && out.contains("[to Dev] Contract Failed: Time limit exceeded!"), out);
        assertEquals("none", call(State.class));
        // Failing the contract removes the compass that accepting it handed out.
        assertTrue(call(Inv.class).endsWith("compass=0"));

        // The cooldown is checked where a contract from this trainer starts...
        out = printed(SendStart.class, "contract", "fenleno:t8time");
        assertTrue(out.contains("[to Dev] You are on cooldown with this trainer for 5"), out);
        // ...the taken contract is off the board until a refresh, and then the screen shows the cooldown.
        assertFalse(call(Interact.class).contains("t8time title"));
        run("/contract refreshnow t8time");
        String s = call(Interact.class);
        assertTrue(s.contains("t8time title") && s.contains("On cooldown: ") && s.endsWith("accept=off"), s);
        // 100 + 1200 = 1300 ticks, 65 seconds at 20 ticks per second, passes the 60-second
        // cooldown, so Accept turns back on.
        ContractJobsTest.host.tick(1200);
        s = call(Interact.class);
        assertTrue(s.contains("Ready to accept!") && s.endsWith("accept=on"), s);
    }

    @Test
    void theHostsDeathFailsTheContractAndRespawnReportsIt() throws Exception {
        setupOverworld("t8wipe", "t8wipe", -200, -200);
        run("/contract setfailcooldown fenleno:t8wipe 30");
        // Adds the ally T8Ally; Interact then acts as that player, and the messages below are
        // addressed to it.
        call(Ally.class, "ally", "1");
        try {
            assertTrue(call(Interact.class, "as", "T8Ally", "trainer", "t8wipe").contains("t8wipe title"));
            assertTrue(printed(Accept.class).contains("[to T8Ally] ✓ Contract Accepted!"));
            // Accepting hands out the contract compass.
            assertTrue(call(Inv.class).endsWith("compass=1"));
            // After Die the contract is over: the failure reaches T8Ally and State reports none.
            assertTrue(printed(Die.class).contains("[to T8Ally] Contract Failed: "));
            assertEquals("none", call(State.class));
            // The failure is reported again on respawn.
            assertTrue(printed(Die.class, "respawn", "1").contains("[to T8Ally] Contract Failed: "));
            run("/contract refreshnow t8wipe");
            call(Interact.class);
            // The fail cooldown of 30 set above now blocks a fresh start from this trainer, shown
            // as 30s.
            assertTrue(printed(SendStart.class, "contract", "fenleno:t8wipe").contains("[to T8Ally] You are on cooldown with this trainer for 30s."));
        } finally {
            // Empties the t8.as property and removes the ally so later tests act as Dev again.
            System.setProperty("t8.as", "");
            call(Ally.class, "ally", "");
        }
    }
}
