/*
 * Checks, through the shared launcher handle, that the host started the mod: log lines from mod
 * construction, from the client subscriber, from the custom level and from Dev's login, then the
 * channel and Mixin probe replies, then the registry contents. Loaded runs inside the game by
 * class name and joins six checks into one space-separated string, so the expected value lists
 * them in the order they are built.
 */
package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** J0: the host loads the mod as Forge does with its channels and Mixins, FenleNo's content registers, and the login sends the weather-profile table to the client. */
class StartTest {

    /** Runs inside the game's class loader. */
    public static class Loaded implements Supplier<String> {
        @Override public String get() {
            var items = net.minecraftforge.registries.ForgeRegistries.ITEMS;
            var blocks = net.minecraftforge.registries.ForgeRegistries.BLOCKS;
            // The book item's class name comes first, then five booleans: the bounty_board item,
            // the hiten_cloud_bound_grip item, the bounty_board_pad block, the tab being present,
            // and a non-empty profile table on the client.
            return FenleNo.CUSTOM_TECHNIQUE_BOOK.get().getClass().getSimpleName()
                    + " " + items.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "bounty_board"))
                    + " " + items.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "hiten_cloud_bound_grip"))
                    + " " + blocks.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "bounty_board_pad"))
                    + " " + com.renteren.fenleno.item.FenleNoCreativeTabs.MAIN_TAB.isPresent()
                    + " " + !com.renteren.fenleno.client.ClientInit.PROFILES.isEmpty();
        }
    }

    @Test
    void modLoadsAsForgeLoadsIt() throws Exception {
        String out = ClientLauncher.shared().output();
        assertTrue(out.contains("[host] constructing mod fenleno (com.renteren.fenleno.FenleNo)"), out);
        assertTrue(out.contains("[host] @Mod.EventBusSubscriber com.renteren.fenleno.client.ClientInit registered on the FORGE bus"), out);
        assertTrue(out.contains("[host] level fenleno:jjk_heaven"), out);
        // Dev needs permission level 4 because the spawn tests send op-only commands as Dev.
        assertTrue(out.contains("[host] Dev joined the game (permission level 4)"), out);
    }

    @Test
    void allSevenChannelsRegister() throws Exception {
        // The probe's reply must list these seven ids in this order.
        assertEquals("fenleno:assignments fenleno:bounty_net fenleno:charles_hud fenleno:custom_techniques fenleno:divinedog_fx fenleno:main fenleno:night",
            ClientLauncher.shared().call("hostgame.ChannelProbe"));
    }

    @Test
    void allNineMixinsApply() throws Exception {
        // Each count must be 1, so a Mixin missing from its target or applied twice changes the
        // string.
        assertEquals("StartCursedTechniqueProcedure=1 CursedTechniqueOnPotionActiveTickProcedure=1 KeyChangeTechniqueOnKeyPressedProcedure=1 "
            + "KeyResetTechniqueOnKeyPressedProcedure=1 KeyResetTechniqueSelectionOnKeyPressedProcedure=1 OCoolTimeProcedure=1 "
            + "OCoolTimeCombatProcedure=1 TechniqueDecideProcedure=1 LivingEntity=1",
            ClientLauncher.shared().call("hostgame.ProcedureProbe"));
    }

    @Test
    void contentRegistersAndLoginSyncsProfiles() throws Exception {
        assertEquals("CustomTechniqueBook true true true true true",
                ClientLauncher.shared().call(Loaded.class.getName()));
    }
}
