/*
 * Exercises the mod's custom techniques inside the game: picking and removing one through the book
 * screen, moving between slots with the other mod's keys, each technique's abilities, the Mixins
 * on the other mod's procedures, and the skill value set in the player tick. The nested suppliers
 * run by class name on the host, and between calls the test advances ticks so effects, cooldowns
 * and delayed hits resolve. Static fields of G carry mobs and players from one supplier to the
 * next. G.dev and G.done return the client's player to spawn with no technique, energy or effects,
 * and G.gone removes every mob and extra player made. Each job sets exact state (technique id,
 * slot, cursed energy), and the assertions compare exact numbers.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.techniques.charlesbernard.CharlesBernardNetwork.CharlesBernardClientData;
import com.renteren.fenleno.techniques.charlesbernard.CharlesBernardState;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueNetwork;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;
import com.renteren.fenleno.techniques.divinedog.DivineDogNetwork;
import com.renteren.fenleno.techniques.divinedog.DivineDogTechnique;
import com.renteren.fenleno.techniques.panda.PandaState;
import com.renteren.fenleno.techniques.rantazenin.RantaZeninState;

import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.RegistryObject;

/** J27-J31: technique book, slots, abilities, the Mixins on the other mod, and FenleNo.onPlayerTick; then their rules. */
class TechniqueJobsTest {

    /** Helpers for the nested classes below (all run inside the game's class loader). */
    public static class G {
        /**
         * Returns null when the player lacks the capability.
         */
        static JujutsucraftModVariables.PlayerVariables v(Player p) {
            return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        }

        static String vars(Player p) {
            var v = v(p);
            // Casts numbers to int so the text reads like tech=2001 slot=0, while cursed energy
            // stays a double, as in ce=0.0.
            return "tech=" + (int) v.PlayerCurseTechnique + " slot=" + (int) v.PlayerSelectCurseTechnique + " name=" + v.PlayerSelectCurseTechniqueName
                + " cost=" + (int) v.PlayerSelectCurseTechniqueCost + " orig=" + (int) v.PlayerSelectCurseTechniqueCostOrgin + " ce=" + v.PlayerCursePower;
        }

        static String labels(Screen s) {
            if (s == null) return "no screen";
            // A TreeSet sorts the labels and drops duplicates, so the text does not depend on
            // widget order, e.g. [Close, Current: Panda, Remove Technique].
            TreeSet<String> out = new TreeSet<>();
            for (AbstractWidget w : s.m_6702_()) out.add(w.m_6035_().getString());
            return s.getClass().getSimpleName() + out;
        }

        /** Left-clicks the middle of the button labelled text, as the mouse would. */
        static void click(Screen s, String text) {
            for (AbstractWidget w : s.m_6702_()) {
                if (w.m_6035_().getString().equals(text)) {
                    // Position plus half the size on each axis gives the middle; a left edge of
                    // 100 and a width of 60 give 130.0.
                    s.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
                    return;
                }
            }
            // When no label matches, the job fails and the message lists the labels on the open
            // screen.
            throw new AssertionError("no button " + text + " in " + labels(s));
        }

        /** The Dev player (the one client's player) without a technique, moved to a clear spot facing +Z; done() brings it back. */
        static ServerPlayer dev(double x) {
            ServerPlayer p = done(GameMain.player());
            // Keeps the current height and uses z 9000, while other() uses -9000, so the two
            // players are far apart.
            p.m_7678_(x, p.m_20186_(), 9000, 0, 0);
            return p;
        }

        /** Another player in a clear spot of the overworld (not in the player list, so nobody ticks it). */
        static ServerPlayer other(double x) {
            ServerLevel l = GameMain.server().m_129783_();
            // A random UUID on every call makes each player a distinct entity even though the name
            // T9 repeats.
            ServerPlayer p = new ServerPlayer(GameMain.server(), l, new GameProfile(UUID.randomUUID(), "T9"));
            // Height comes from the level's spawn position, the same value done() reads.
            p.m_7678_(x, l.m_220360_().m_123342_(), -9000, 0, 0);
            l.m_7967_(p);
            // Tracked in made so that gone() removes it.
            made.add(p);
            return p;
        }

        /** Gives the technique by id at a slot with some cursed energy, as the book and the keys would. */
        static void give(Player p, double id, int slot, double ce) {
            var t = CustomTechniqueRegistry.getById(id);
            // setAbility gets the same technique object, so the slot is chosen on the technique
            // just given; energy is set last and replaces whatever these calls left.
            CustomTechniqueHelper.giveTechnique(p, t);
            CustomTechniqueHelper.setAbility(v(p), t, slot, p);
            v(p).PlayerCursePower = ce;
        }

        static Monster mob(Player near, double dx, double dz) {
            Monster m = new Monster(EntityType.f_20509_, near.m_9236_());
            m.m_6034_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_() + dz);
            // Mobs start at 200, so the ability tests read damage from it: hp=161.0 after Pounce
            // means 39.
            m.m_21051_(Attributes.f_22276_).m_22100_(200);
            m.m_21153_(200);
            near.m_9236_().m_7967_(m);
            made.add(m);
            return m;
        }

        /**
         * Mobs and a player shared by the jobs of one test: one job sets them, and the next reads
         * them after the test ticks.
         */
        static Monster a, b, c;
        static ServerPlayer o;
        static final List<LivingEntity> made = new ArrayList<>();

        /** Uses the selected ability as the other mod does when its use key is pressed. */
        static String use(Player p) {
            try { Thread.sleep(110); } catch (InterruptedException e) { throw new RuntimeException(e); } // the Mixin drops repeats within 100 ms
            StartCursedTechniqueProcedure.execute(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), p);
            // Reports energy after the use, so the drop is the ability's cost, e.g. Pounce takes
            // 750.0 to 580.0, a cost of 170.
            return "ran ce=" + v(p).PlayerCursePower;
        }

        /** Removes the mobs and other players made so far. */
        static void gone() {
            // Empties the list after removing each entity, so a second call does nothing.
            for (LivingEntity e : made) e.m_146870_();
            made.clear();
        }

        static int cdt(Player p) { return CustomTechniqueHelper.getRemainingCustomCooldownTicks(p); }

        /** Selects a slot of the player's technique, as the slot keys do. */
        static void slot(Player p, int slot) { CustomTechniqueHelper.setAbility(v(p), CustomTechniqueRegistry.getPlayerTechnique(p), slot, p); }

        static MobEffect cd() { return JujutsucraftModMobEffects.COOLDOWN_TIME.get(); }

        static MobEffect cdc() { return JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(); }

        static String effect(LivingEntity e, MobEffect m) {
            MobEffectInstance i = e.m_21124_(m);
            // Prints the instance's two numbers joined by '/', as in 499/0, or '-' when the entity
            // lacks the effect.
            return i == null ? "-" : i.m_19557_() + "/" + i.m_19564_();
        }

        static ServerPlayer done(ServerPlayer p) {
            var spawn = p.m_284548_().m_220360_();
            // The 0.5 offsets put the player in the middle of the spawn block.
            p.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0, 0);
            p.m_20334_(0, 0, 0);
            // Clears the technique, energy, the fenleno:custom_technique tag and every active
            // effect, so the next job starts with a bare player.
            CustomTechniqueHelper.resetTechnique(p);
            v(p).PlayerCursePower = 0;
            p.getPersistentData().m_128473_("fenleno:custom_technique");
            for (MobEffectInstance i : p.m_21220_()) p.m_21195_(i.m_19544_());
            return p;
        }
    }

    // J27

    public static class BookJob implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // Dev starts with no technique, so the book opens its selection list.
            G.done(p);
            Minecraft mc = Minecraft.m_91087_();
            List<String> out = new ArrayList<>();
            ItemStack book = new ItemStack(FenleNo.CUSTOM_TECHNIQUE_BOOK.get());
            // The book is put in the client player's hand and used on the client, as a right-click
            // would; the server player p shows the result.
            mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, book);
            out.add("" + book.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND).m_19089_());
            out.add(G.labels(mc.f_91080_));
            // Clicking a name closes the screen and gives the technique on both sides: the
            // expected text shows tech=2002 (Panda) for the server and the client.
            G.click(mc.f_91080_, "Panda");
            out.add(G.labels(mc.f_91080_) + " " + G.vars(p) + " tag=" + p.getPersistentData().m_128461_("fenleno:custom_technique")
                + " client=" + G.vars(mc.f_91074_));
            // A second use, now with a technique, opens the screen in its Current/Remove form.
            book.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
            out.add(G.labels(mc.f_91080_));
            G.click(mc.f_91080_, "Remove Technique");
            out.add(G.labels(mc.f_91080_) + " " + G.vars(p) + " tag=" + p.getPersistentData().m_128441_("fenleno:custom_technique"));
            // Empties the hand so the book does not stay for later jobs.
            mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            return String.join("\n", out);
        }
    }

    @Test
    void j27TechniqueBookSelectsAndRemoves() throws Exception {
        String out = (String) ClientLauncher.shared().call(BookJob.class.getName());
        assertEquals("SUCCESS\n"
            + "CustomTechniqueSelectionScreen[Charles Bernard, Close, Divine Dog, Panda, Ranta Zenin]\n"
            + "no screen tech=2002 slot=0 name=jujutsu.technique.attack1 cost=0 orig=0 ce=0.0 tag=Panda"
            + " client=tech=2002 slot=0 name=jujutsu.technique.attack1 cost=0 orig=0 ce=0.0\n"
            + "CustomTechniqueSelectionScreen[Close, Current: Panda, Remove Technique]\n"
            + "no screen tech=-1 slot=0 name= cost=0 orig=0 ce=0.0 tag=false", out);
    }

    // J28

    public static class DevVarsDone implements Supplier<String> {
        @Override public String get() {
            // Read before done() resets the player, so it shows the state left by the one tick.
            String out = G.vars(GameMain.player());
            G.done(GameMain.player());
            return out;
        }
    }

    /** Presses the other mod's change key (Z, with Shift for backwards) and its reset key (X) as the client's key callback does. */
    public static class SlotKeys implements Supplier<String> {
        static void press(int key, boolean shift) throws InterruptedException {
            Thread.sleep(160); // the listener drops presses closer than 150 ms
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
            GLFW.setKey(key, true);
            // The event is posted while the key and Shift are set as held, so handlers that read
            // key state see them down; both are released afterwards.
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, 0));
            GLFW.setKey(key, false);
            GLFW.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        }

        @Override public String get() {
            ServerPlayer p = G.dev(9000);
            // Picks Ranta Zenin with the same packet the book sends.
            CustomTechniqueNetwork.sendSelectTechnique("Ranta Zenin");
            int change = JujutsucraftModKeyMappings.KEY_CHANGE_TECHNIQUE.getKey().m_84873_();
            int reset = JujutsucraftModKeyMappings.KEY_RESET_TECHNIQUE_SELECTION.getKey().m_84873_();
            StringBuilder out = new StringBuilder().append((int) G.v(p).PlayerSelectCurseTechnique);
            try {
                // Shift steps back from slot 0 and wraps to 4, then two plain presses go to 0 and
                // then 1, giving "0 4 0 1".
                press(change, true); out.append(' ').append((int) G.v(p).PlayerSelectCurseTechnique);
                press(change, false); out.append(' ').append((int) G.v(p).PlayerSelectCurseTechnique);
                press(change, false); out.append(' ').append((int) G.v(p).PlayerSelectCurseTechnique);
                // The reset key returns the slot to 0 on the server and in the client copy.
                press(reset, false);
            } catch (InterruptedException e) { throw new RuntimeException(e); }
            out.append(" | ").append(G.vars(p)).append(" | client ").append((int) G.v(Minecraft.m_91087_().f_91074_).PlayerSelectCurseTechnique);
            G.v(p).PlayerSelectCurseTechnique = 7; // a slot Ranta Zenin does not have
            return out.toString();
        }
    }

    @Test
    void j28SlotKeysCycleAndResetAndTheInterceptorKeepsTheSlotValid() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        assertEquals("0 4 0 1 | tech=2001 slot=0 name=jujutsu.technique.attack1 cost=0 orig=0 ce=0.0 | client 0",
            host.call(SlotKeys.class.getName()));
        // One tick lets the interceptor find slot 7 and put the slot back to 0, as the next call
        // reports.
        host.tick(1);
        assertEquals("tech=2001 slot=0 name=jujutsu.technique.attack1 cost=0 orig=0 ce=0.0", host.call(DevVarsDone.class.getName()));
    }

    // J29

    /** Divine Dog: Howl through the persistent PRESS_Z flag the other mod sets (ticked by CustomTechniqueZKeyHandler). */
    public static class DogHowl implements Runnable {
        @Override public void run() {
            ServerPlayer p = G.dev(9000);
            // Divine Dog (2000) on slot 4 with 1000 energy; Howl costs 250 (1000 to 750).
            G.give(p, 2000, 4, 1000);
            // Mobs 5 ahead, 5 behind and 2 to the side of a player facing +Z; Howl marks a, the
            // one ahead, and leaves b, the one behind, unmarked.
            G.a = G.mob(p, 0, 5);
            G.b = G.mob(p, 0, -5);
            G.c = G.mob(p, 2, 0);
            // Sets the flag the other mod sets on a Z press; the test ticks once so the handler
            // fires Howl.
            p.getPersistentData().m_128379_("PRESS_Z", true);
        }
    }

    /** Reads Howl's outcome, then Pounce through the other mod's use procedure (MixinAbilityExecution). */
    public static class DogPounce implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // After one tick the 500-tick cooldown shows 499 on the effect and 25 as text; across
            // the jobs the text is a twentieth of the ticks (300 gives 15, 100 gives 5).
            String out = "ce=" + G.v(p).PlayerCursePower + " marked=" + DivineDogTechnique.isFearMarkOwner(G.a, p) + "/" + DivineDogTechnique.hasFearMark(G.b)
                + " cd=" + G.cdt(p) + " effect=" + G.effect(p, G.cd())
                + " text=" + OCoolTimeProcedure.execute(p);
            // Slot 3 is Pounce: it costs 170 and hits a for 39 (200 to 161) with a 100-tick combat
            // cooldown.
            G.slot(p, 3);
            out += " | " + G.use(p) + " hp=" + G.a.m_21223_() + " combat=" + CustomTechniqueHelper.getRemainingCombatCooldownTicks(p)
                + " effect=" + G.effect(p, G.cdc()) + " text=" + OCoolTimeCombatProcedure.execute(p);
            // Slot 5 is Totality; the test waits 500 ticks before it so Howl's cooldown has run
            // out.
            G.slot(p, 5);
            return out;
        }
    }

    public static class DogTotality implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // Totality costs 500 (580 to 80), gives Dev 600/2, and affects the nearby mob c
            // (200/0) but not a.
            String out = G.use(p) + " speed=" + G.effect(p, MobEffects.f_19596_) + " near=" + G.effect(G.c, MobEffects.f_19610_)
                + " far=" + G.effect(G.a, MobEffects.f_19610_) + " aura=" + DivineDogNetwork.DivineDogClientData.isTotalityActive(p.m_20148_(), p.m_9236_().m_46467_());
            G.done(p);
            G.gone();
            return out;
        }
    }

    /** Ranta Zenin: Frame Collapse (another player), then Paralyzing Gaze held and broken by looking away (Dev). */
    public static class Ranta implements Supplier<String> {
        @Override public String get() {
            // Frame Collapse runs on a second player so Dev stays free for the gaze.
            ServerPlayer o = G.other(9000);
            // Ranta Zenin (2001) on slot 4 with 1000 energy; the use costs 150 (1000 to 850).
            G.give(o, 2001, 4, 1000);
            // One mob 6 ahead and 1 to the side, one 6 behind; only the mob ahead is hit.
            Monster ahead = G.mob(o, 1, 6), behind = G.mob(o, 0, -6);
            MobEffect stun = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", "stun"));
            String out = G.use(o) + " ahead=" + G.effect(ahead, MobEffects.f_19597_) + "," + G.effect(ahead, stun) + " behind=" + G.effect(behind, MobEffects.f_19597_)
                + " self=" + G.effect(o, MobEffects.f_216964_) + " cd=" + G.cdt(o) + " text=" + OCoolTimeProcedure.execute(o);
            G.gone();
            ServerPlayer p = G.dev(9000);
            // Slot 3 on Dev with 100 energy, and a mob 8 ahead for the gaze to hold.
            G.give(p, 2001, 3, 100);
            G.a = G.mob(p, 0, 8);
            return out + " | " + G.use(p) + " gaze=" + RantaZeninState.isGazeActive(p);
        }
    }

    public static class RantaLookAway implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // The gaze drains energy over the 10 ticks: 100 to 62.5 is 3.75 a tick.
            String out = "ce=" + G.v(p).PlayerCursePower + " target=slowness " + G.a.m_21124_(MobEffects.f_19597_).m_19564_();
            // Turns Dev to face away; the next tick ends the gaze and starts the 400-tick
            // cooldown.
            p.m_146922_(180);
            return out;
        }
    }

    public static class RantaStopped implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            String out = "gaze=" + RantaZeninState.isGazeActive(p) + " cd=" + G.cdt(p)
                + " effect=" + G.effect(p, G.cd());
            G.done(p);
            G.gone();
            return out;
        }
    }

    /** Panda: Core Rotation (slot 3) switches to Gorilla; its slot 4 (Drumming Beat) launches and leaves a resonance echo. */
    public static class PandaRotate implements Supplier<String> {
        @Override public String get() {
            ServerPlayer o = G.other(9100);
            // Kept in G.o so PandaBeat uses this same player.
            G.o = o;
            G.give(o, 2002, 3, 1000);
            // Core Rotation costs 10 (1000 to 990) and switches to GORILLA with a 40-tick
            // cooldown, which the test waits out before the beat.
            String out = G.use(o) + " core=" + PandaState.getCurrentCore(o) + " cd=" + G.cdt(o);
            // Slot 4 now names Drumming Beat with cost 120, taken from the Gorilla core.
            G.slot(o, 4);
            return out + " | " + G.vars(o);
        }
    }

    public static class PandaBeat implements Supplier<String> {
        @Override public String get() {
            // A mob 2 ahead of the Panda player; it replaces the earlier G.a.
            G.a = G.mob(G.o, 0, 2);
            // Drumming Beat costs 120 (990 to 870), deals 28 (200 to 172), lifts the mob by 0.9
            // and starts a 200-tick cooldown.
            return G.use(G.o) + " hp=" + G.a.m_21223_() + " up=" + G.a.m_20184_().f_82480_ + " cd=" + G.cdt(G.o);
        }
    }

    public static class PandaEcho implements Supplier<String> {
        @Override public String get() {
            // 40 ticks later the echo has struck: 172 to 162.2 is 9.8 more.
            String out = "hp=" + G.a.m_21223_();
            G.gone();
            return out;
        }
    }

    /** Charles Bernard: ten hits fill the blood bar, Blood Counter (slot 3) takes a hit back; HUD and preview reach the client. */
    public static class CharlesCounter implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = G.dev(9000);
            // Charles Bernard (2003) on slot 3, the Blood Counter, with 1000 energy.
            G.give(p, 2003, 3, 1000);
            G.a = G.mob(p, 0, 3);
            // Ten one-point hits from Dev take the mob to 190 and fill the blood bar to 10.
            for (int i = 0; i < 10; i++) G.a.m_6469_(p.m_9236_().m_269111_().m_269075_(p), 1);
            return "blood=" + CharlesBernardState.getBloodBar(p) + " " + G.use(p) + " stance=" + CharlesBernardState.isCounterStanceActive(p);
        }
    }

    public static class CharlesHit implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // The client's HUD copy two ticks later: blood 10 and the stance on.
            String out = "hud=" + CharlesBernardClientData.blood + "/" + CharlesBernardClientData.counterStanceActive;
            // The mob's 5-damage hit is countered: hurt is false, the mob drops 190 to 159 (31),
            // Dev moves 1.5 along z, and the charge and blood become 1.
            boolean hurt = p.m_6469_(new DamageSource("mob", G.a, G.a), 5);
            out += " hurt=" + hurt + " hp=" + G.a.m_21223_() + " z=" + (p.m_20189_() - 9000) + " charges=" + CharlesBernardState.getCounterCharges(p)
                + " blood=" + CharlesBernardState.getBloodBar(p) + " cd=" + G.cdt(p)
                + " effect=" + G.effect(p, G.cd());
            CharlesBernardState.setCounterCharges(p, 3); // as after three counters
            // Clears the cooldown so the slot 4 use in CharlesLock is not blocked.
            CustomTechniqueHelper.clearCustomCooldown(p);
            G.slot(p, 4);
            return out;
        }
    }

    public static class CharlesLock implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            // The preview points 8 ahead; the use costs 250 (800 to 550), puts the mob at z 8,
            // spends the charges to 0 and sets a 400-tick cooldown.
            String out = "preview=" + CharlesBernardClientData.previewActive + " dest=" + (CharlesBernardClientData.destZ - 9000) + " " + G.use(p)
                + " mobz=" + (G.a.m_20189_() - 9000) + " charges=" + CharlesBernardState.getCounterCharges(p) + " cd=" + G.cdt(p);
            G.done(p);
            G.gone();
            return out;
        }
    }

    @Test
    void j29AbilitiesOfAllFourTechniques() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        host.call(DogHowl.class.getName());
        host.tick(1);
        assertEquals("ce=750.0 marked=true/false cd=500 effect=499/0 text=25"
            + " | ran ce=580.0 hp=161.0 combat=100 effect=100/0 text=5", host.call(DogPounce.class.getName()));
        host.tick(500);
        assertEquals("ran ce=80.0 speed=600/2 near=200/0 far=- aura=true", host.call(DogTotality.class.getName()));

        assertEquals("ran ce=850.0 ahead=120/6,120/0 behind=- self=120/0 cd=300 text=15 | ran ce=100.0 gaze=true",
            host.call(Ranta.class.getName()));
        host.tick(10);
        assertEquals("ce=62.5 target=slowness 6", host.call(RantaLookAway.class.getName()));
        host.tick(1);
        assertEquals("gaze=false cd=400 effect=399/0", host.call(RantaStopped.class.getName()));

        assertEquals("ran ce=990.0 core=GORILLA cd=40 | tech=2002 slot=4 name=Drumming Beat cost=120 orig=0 ce=990.0",
            host.call(PandaRotate.class.getName()));
        host.tick(40);
        assertEquals("ran ce=870.0 hp=172.0 up=0.9 cd=200", host.call(PandaBeat.class.getName()));
        host.tick(40);
        assertEquals("hp=162.2", host.call(PandaEcho.class.getName()));

        assertEquals("blood=10 ran ce=800.0 stance=true", host.call(CharlesCounter.class.getName()));
        host.tick(2);
        assertEquals("hud=10/true hurt=false hp=159.0 z=1.5 charges=1 blood=1 cd=300 effect=300/0", host.call(CharlesHit.class.getName()));
        host.tick(2);
        assertEquals("preview=true dest=8.0 ran ce=550.0 mobz=8.0 charges=0 cd=400", host.call(CharlesLock.class.getName()));
    }

    // J30

    /** Calls each procedure of the other mod that a Mixin targets, as that mod would, for a Divine Dog player on a custom slot. */
    public static class Mixins implements Supplier<String> {
        static MobEffectInstance cd(RegistryObject<MobEffect> e, int ticks) { return new MobEffectInstance(e.get(), ticks, 0, false, false, true); }

        @Override public String get() {
            ServerPlayer o = G.other(9200);
            ServerLevel l = o.m_284548_();
            var v = G.v(o);
            // Divine Dog on slot 3 with no energy, so every Mixin below sees a custom slot.
            G.give(o, 2000, 3, 0);
            List<String> out = new ArrayList<>();
            // MixinStatusEffectHandler
            out.add("refused=" + !o.m_7292_(cd(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)) + " combat=" + o.m_7292_(cd(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT, 21)));
            // Between begin and end the same effect is accepted; end closes the window opened for
            // o.
            CustomTechniqueHelper.beginAllowJcCooldownApply(o);
            out.add("window=" + o.m_7292_(cd(JujutsucraftModMobEffects.COOLDOWN_TIME, 100)));
            CustomTechniqueHelper.endAllowJcCooldownApply(o);
            // MixinCooldownDisplay, MixinCombatCooldownDisplay
            out.add("text=" + OCoolTimeProcedure.execute(o) + "/" + OCoolTimeCombatProcedure.execute(o));
            // MixinEntityTickProcessor: no custom cooldown left, so the other mod's cooldown state is cleared
            o.getPersistentData().m_128379_("PRESS_Z", true);
            // Seeds the other mod's cooldown state that the tick Mixin clears when no custom
            // cooldown is left.
            o.getPersistentData().m_128347_("skill", 5);
            o.getPersistentData().m_128347_("COOLDOWN_TICKS", 40);
            o.getPersistentData().m_128347_("cnt_x", 3);
            CursedTechniqueOnPotionActiveTickProcedure.execute(l, 0, 0, 0, o);
            // Expected falsefalsefalse0.0: the three keys are gone and cnt_x reads 0.0, with no
            // effects left and an empty text.
            out.add("tick=" + o.getPersistentData().m_128441_("PRESS_Z") + o.getPersistentData().m_128441_("skill") + o.getPersistentData().m_128441_("COOLDOWN_TICKS")
                + o.getPersistentData().m_128459_("cnt_x") + " effects=" + o.m_21220_().size() + " text=" + OCoolTimeProcedure.execute(o));
            // MixinKeyBindHandler, MixinResetTechniqueKey (server side)
            G.slot(o, 5);
            // Reset-selection from slot 5 leaves slot 0.
            KeyResetTechniqueSelectionOnKeyPressedProcedure.execute(o);
            out.add("resetSelection=" + (int) v.PlayerSelectCurseTechnique);
            G.slot(o, 4);
            KeyResetTechniqueOnKeyPressedProcedure.execute(l, 0, 0, 0, o);
            out.add("reset=" + (int) v.PlayerSelectCurseTechnique);
            // MixinTechniqueSlotHandler (TAIL of the change key), MixinTechniqueStateSync (TAIL of the decide procedure)
            G.slot(o, 4);
            // Seeds a cost origin that the change-key Mixin zeroes, as change=0 shows; decide gets
            // the same treatment with 500.
            v.PlayerSelectCurseTechniqueCostOrgin = 250;
            KeyChangeTechniqueOnKeyPressedProcedure.execute(l, 0, 0, 0, o);
            out.add("change=" + (int) v.PlayerSelectCurseTechniqueCostOrgin);
            v.PlayerSelectCurseTechniqueCostOrgin = 500;
            TechniqueDecideProcedure.execute(o, false, false, 500, 2000, 5, "Divine Dog: Totality");
            out.add("decide=" + (int) v.PlayerSelectCurseTechniqueCostOrgin);
            // MixinResetTechniqueKey on the client: sends ResetKey for the client's player (Dev)
            ServerPlayer p = G.dev(9000);
            G.give(p, 2001, 4, 0);
            Minecraft mc = Minecraft.m_91087_();
            // Called with the client level and player, so the client path sends ResetKey for Dev
            // and the server slot then reads 0.
            KeyResetTechniqueOnKeyPressedProcedure.execute(mc.f_91073_, 0, 0, 0, mc.f_91074_);
            out.add("clientReset=" + (int) G.v(p).PlayerSelectCurseTechnique);
            G.done(p);
            G.gone();
            return String.join(" ", out);
        }
    }

    @Test
    void j30MixinsDoTheirJobsOnTheOtherModsProcedures() throws Exception {
        assertEquals("refused=true combat=true window=true text=5/2 tick=falsefalsefalse0.0 effects=0 text= resetSelection=0 reset=0"
            + " change=0 decide=0 clientReset=0", ClientLauncher.shared().call(Mixins.class.getName()));
    }

    // J31

    /** FenleNo.onPlayerTick (END of the player's tick) for a Divine Dog player chosen through the book's packet. */
    public static class SkillTick implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = G.dev(9000);
            // Chooses Divine Dog with the book's packet, as BookJob's click does.
            CustomTechniqueNetwork.sendSelectTechnique("Divine Dog");
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Removed before each tick so the printed value comes only from this tick; slots 0
                // to 2 print 0.0.
                p.getPersistentData().m_128473_("skill");
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
                out.append((int) G.v(p).PlayerSelectCurseTechnique).append('=').append(p.getPersistentData().m_128459_("skill")).append(' ');
                // Steps the slot forward for the next round, so the six rounds cover slots 0 to 5.
                CustomTechniqueNetwork.sendCycleAbility(false);
            }
            G.done(p);
            G.give(p, 2001, 3, 0); // another technique on slot 3
            p.getPersistentData().m_128473_("skill");
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            // false: a technique other than Divine Dog on slot 3 gets no skill from the tick.
            out.append("ranta=").append(p.getPersistentData().m_128441_("skill"));
            G.done(p);
            return out.toString();
        }
    }

    @Test
    void j31DivineDogOnSlotsThreeToFiveGetsSkill4000() throws Exception {
        assertEquals("0=0.0 1=0.0 2=0.0 3=4000.0 4=4000.0 5=4000.0 ranta=false", ClientLauncher.shared().call(SkillTick.class.getName()));
    }
}
