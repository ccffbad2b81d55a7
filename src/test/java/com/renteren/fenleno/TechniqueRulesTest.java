package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.TechniqueJobsTest.G;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;
import com.renteren.fenleno.techniques.panda.PandaState;
import com.renteren.fenleno.techniques.rantazenin.RantaZeninState;

import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** The rules J29/J30 rest on: costs against cursed energy, custom vs combat cooldowns, target selection, the allow window, echoes in other levels, the Horn Break dash at a wall. */
class TechniqueRulesTest {

    static String ce(ServerPlayer p) {
        return G.v(p).PlayerCursePower + "/" + G.cdt(p) + "/" + CustomTechniqueHelper.getRemainingCombatCooldownTicks(p);
    }

    /** Divine Dog through the other mod's use procedure: Howl (custom cooldown) and Pounce (combat cooldown). */
    public static class CostsAndCooldowns implements Supplier<String> {
        @Override public String get() {
            ServerPlayer o = G.other(9300);
            G.give(o, 2000, 4, 249);
            StringBuilder out = new StringBuilder();
            G.use(o); // one short of Howl's 250
            out.append(ce(o)).append(' ').append(o.m_21220_().size());
            G.v(o).PlayerCursePower = 250;
            G.use(o);
            out.append(' ').append(ce(o));
            G.v(o).PlayerCursePower = 1000;
            G.use(o); // still on Howl's cooldown: reported in the other mod's COOLDOWN_TICKS, nothing spent
            out.append(' ').append(ce(o)).append(" ticks=").append(o.getPersistentData().m_128459_("COOLDOWN_TICKS"));
            G.slot(o, 3);
            G.use(o); // Pounce is a combat ability: the custom cooldown does not hold it
            out.append(" pounce=").append(ce(o));
            G.use(o);
            out.append(" again=").append(ce(o));
            G.gone();
            return out.toString();
        }
    }

    /** Ranta Zenin's gaze: a whiff costs nothing but starts the short cooldown; aim outweighs closeness. */
    public static class GazeTargets implements Supplier<String> {
        @Override public String get() {
            ServerPlayer o = G.other(9400);
            G.give(o, 2001, 3, 100);
            G.use(o);
            String out = "whiff " + RantaZeninState.isGazeActive(o) + " " + ce(o) + " " + G.effect(o, G.cd());
            ServerPlayer q = G.other(9500);
            G.give(q, 2001, 3, 100);
            Monster aimed = G.mob(q, 4.8, 9.9), close = G.mob(q, 1.7, 1), behind = G.mob(q, 0, -3);
            G.use(q);
            UUID t = RantaZeninState.getGazeTargetUUID(q);
            out += " | gaze " + RantaZeninState.isGazeActive(q) + " aimed=" + aimed.m_20148_().equals(t) + " close=" + close.m_20148_().equals(t) + " behind=" + behind.m_20148_().equals(t);
            RantaZeninState.stopGaze(q, RantaZeninState.StopReason.MANUAL);
            G.gone();
            return out;
        }
    }

    /** MixinStatusEffectHandler refuses the other mod's cooldown effect only for a player on a custom slot, outside the allow window. */
    public static class AllowWindow implements Supplier<String> {
        static boolean add(net.minecraft.world.entity.LivingEntity e) {
            e.m_21195_(G.cd());
            return e.m_7292_(new MobEffectInstance(G.cd(), 40, 0, false, false, true));
        }

        @Override public String get() {
            ServerPlayer o = G.other(9600);
            G.give(o, 2003, 4, 0);
            CustomTechniqueHelper.beginAllowJcCooldownApply(o);
            String out = "open=" + add(o);
            CustomTechniqueHelper.endAllowJcCooldownApply(o);
            out += " closed=" + add(o);
            G.slot(o, 2);
            out += " basic=" + add(o);
            CustomTechniqueHelper.resetTechnique(o);
            out += " none=" + add(o) + " mob=" + add(G.mob(o, 0, 3));
            G.gone();
            return out;
        }
    }

    /** A Drumming Beat in the nether: the overworld ticks first and must leave the echo for the nether's tick. */
    public static class NetherBeat implements Supplier<String> {
        @Override public String get() {
            ServerLevel nether = GameMain.server().m_129880_(Level.f_46429_);
            ServerPlayer o = new ServerPlayer(GameMain.server(), nether, new GameProfile(UUID.randomUUID(), "T9n"));
            o.m_7678_(9700, 64, 9700, 0, 0);
            nether.m_7967_(o);
            G.made.add(o);
            G.give(o, 2002, 4, 1000);
            PandaState.setCurrentCore(o, PandaState.Core.GORILLA);
            G.a = G.mob(o, 0, 2);
            G.use(o);
            return "hp=" + G.a.m_21223_();
        }
    }

    /** Horn Break toward a two-block wall three blocks ahead: the dash stops short of it. */
    public static class HornBreakWall implements Supplier<String> {
        @Override public String get() {
            ServerPlayer o = G.other(9800);
            ServerLevel l = o.m_284548_();
            int y = (int) o.m_20186_();
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++)
                l.m_7731_(new BlockPos(9800 + dx, y + dy, -8997), Blocks.f_50069_.m_49966_(), 3);
            G.give(o, 2002, 4, 1000);
            PandaState.setCurrentCore(o, PandaState.Core.TRICERATOPS);
            G.use(o);
            String out = "z=" + o.m_20189_();
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy <= 1; dy++)
                l.m_7731_(new BlockPos(9800 + dx, y + dy, -8997), Blocks.f_50016_.m_49966_(), 3);
            G.gone();
            return out;
        }
    }

    public static class Hp implements Supplier<String> {
        @Override public String get() {
            String out = "hp=" + G.a.m_21223_();
            G.gone();
            return out;
        }
    }

    @Test
    void costsAndCustomVersusCombatCooldowns() throws Exception {
        assertEquals("249.0/0/0 0 0.0/500/0 1000.0/500/0 ticks=500.0 pounce=830.0/500/200 again=830.0/500/200",
            ClientLauncher.shared().call(CostsAndCooldowns.class.getName()));
    }

    @Test
    void gazeWhiffAndTargetSelection() throws Exception {
        assertEquals("whiff false 100.0/100/0 100/0 | gaze true aimed=true close=false behind=false",
            ClientLauncher.shared().call(GazeTargets.class.getName()));
    }

    @Test
    void allowWindowOfTheCooldownEffect() throws Exception {
        assertEquals("open=true closed=false basic=true none=true mob=true", ClientLauncher.shared().call(AllowWindow.class.getName()));
    }

    @Test
    void pandaEchoPendingInAnotherLevelSurvivesTheOverworldTick() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        assertEquals("hp=172.0", host.call(NetherBeat.class.getName()));
        host.tick(41);
        assertEquals("hp=162.2", host.call(Hp.class.getName()));
    }

    @Test
    void hornBreakStopsAtAWall() throws Exception {
        assertEquals("z=-8997.5", ClientLauncher.shared().call(HornBreakWall.class.getName()));
    }
}
