package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueNetwork;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import hostgame.GameMain;
import hostlaunch.ClientLauncher;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

/** J27-J31: technique book, slots, abilities, the Mixins on the other mod, and FenleNo.onPlayerTick; then their rules. */
class TechniqueJobsTest {

    /** Helpers for the nested classes below (all run inside the game's class loader). */
    public static class G {
        static JujutsucraftModVariables.PlayerVariables v(Player p) {
            return p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        }

        static String vars(Player p) {
            var v = v(p);
            return "tech=" + (int) v.PlayerCurseTechnique + " slot=" + (int) v.PlayerSelectCurseTechnique + " name=" + v.PlayerSelectCurseTechniqueName
                + " cost=" + (int) v.PlayerSelectCurseTechniqueCost + " orig=" + (int) v.PlayerSelectCurseTechniqueCostOrgin + " ce=" + v.PlayerCursePower;
        }

        static String labels(Screen s) {
            if (s == null) return "no screen";
            TreeSet<String> out = new TreeSet<>();
            for (AbstractWidget w : s.m_6702_()) out.add(w.m_6035_().getString());
            return s.getClass().getSimpleName() + out;
        }

        /** Left-clicks the middle of the button labelled text, as the mouse would. */
        static void click(Screen s, String text) {
            for (AbstractWidget w : s.m_6702_()) {
                if (w.m_6035_().getString().equals(text)) {
                    s.m_6375_(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0);
                    return;
                }
            }
            throw new AssertionError("no button " + text + " in " + labels(s));
        }

        /** The Dev player (the one client's player), moved to a clear spot facing +Z. */
        static ServerPlayer dev(double x) {
            ServerPlayer p = GameMain.player();
            p.m_7678_(x, p.m_284548_().m_220360_().m_123342_(), 9000, 0, 0);
            return p;
        }

        /** Another player in a clear spot of the overworld (not in the player list, so nobody ticks it). */
        static ServerPlayer other(double x) {
            ServerLevel l = GameMain.server().m_129783_();
            ServerPlayer p = new ServerPlayer(GameMain.server(), l, new GameProfile(UUID.randomUUID(), "T9"));
            p.m_7678_(x, l.m_220360_().m_123342_(), -9000, 0, 0);
            l.m_7967_(p);
            return p;
        }

        /** Gives the technique by id at a slot with some cursed energy, as the book and the keys would. */
        static void give(Player p, double id, int slot, double ce) {
            var t = CustomTechniqueRegistry.getById(id);
            CustomTechniqueHelper.giveTechnique(p, t);
            CustomTechniqueHelper.setAbility(v(p), t, slot, p);
            v(p).PlayerCursePower = ce;
        }

        static Monster mob(Player near, double dx, double dz) {
            Monster m = new Monster(EntityType.f_20509_, near.m_9236_());
            m.m_6034_(near.m_20185_() + dx, near.m_20186_(), near.m_20189_() + dz);
            near.m_9236_().m_7967_(m);
            return m;
        }

        static MobEffect jc(RegistryObject<MobEffect> e) { return e.get(); }

        static String effect(LivingEntity e, MobEffect m) {
            MobEffectInstance i = e.m_21124_(m);
            return i == null ? "-" : i.m_19557_() + "/" + i.m_19564_();
        }

        static void done(ServerPlayer p) {
            CustomTechniqueHelper.resetTechnique(p);
            p.getPersistentData().m_128473_("fenleno:custom_technique");
            for (MobEffectInstance i : p.m_21220_()) p.m_21195_(i.m_19544_());
        }
    }

    // ---------------------------------------------------------------- J27

    public static class BookJob implements Supplier<String> {
        @Override public String get() {
            ServerPlayer p = GameMain.player();
            G.done(p);
            Minecraft mc = Minecraft.m_91087_();
            List<String> out = new ArrayList<>();
            ItemStack book = new ItemStack(FenleNo.CUSTOM_TECHNIQUE_BOOK.get());
            mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, book);
            out.add("" + book.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND).m_19089_());
            out.add(G.labels(mc.f_91080_));
            G.click(mc.f_91080_, "Panda");
            out.add(G.labels(mc.f_91080_) + " " + G.vars(p) + " tag=" + p.getPersistentData().m_128461_("fenleno:custom_technique")
                + " client=" + G.vars(mc.f_91074_));
            book.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
            out.add(G.labels(mc.f_91080_));
            G.click(mc.f_91080_, "Remove Technique");
            out.add(G.labels(mc.f_91080_) + " " + G.vars(p) + " tag=" + p.getPersistentData().m_128441_("fenleno:custom_technique"));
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
}
