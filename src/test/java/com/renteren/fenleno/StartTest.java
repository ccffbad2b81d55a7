package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** J0: FenleNo's content registers, and the login sends the weather-profile table to the client. */
class StartTest {

    /** Runs inside the game's class loader. */
    public static class Loaded implements Supplier<String> {
        @Override public String get() {
            var items = net.minecraftforge.registries.ForgeRegistries.ITEMS;
            var blocks = net.minecraftforge.registries.ForgeRegistries.BLOCKS;
            return FenleNo.CUSTOM_TECHNIQUE_BOOK.get().getClass().getSimpleName()
                    + " " + items.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "bounty_board"))
                    + " " + items.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "hiten_cloud_bound_grip"))
                    + " " + blocks.containsKey(new net.minecraft.resources.ResourceLocation(FenleNo.MODID, "bounty_board_pad"))
                    + " " + com.renteren.fenleno.item.FenleNoCreativeTabs.MAIN_TAB.isPresent()
                    + " " + !com.renteren.fenleno.client.ClientInit.PROFILES.isEmpty();
        }
    }

    @Test
    void contentRegistersAndLoginSyncsProfiles() throws Exception {
        assertEquals("CustomTechniqueBook true true true true true",
                ClientLauncher.shared().call(Loaded.class.getName()));
    }
}
