package com.renteren.fenleno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import hostlaunch.ClientLauncher;

/** J0: the host constructs FenleNo, registers its content, networks and commands, and syncs on login. */
class StartTest {

    /** Runs inside the game's class loader. */
    public static class Loaded implements Supplier<String> {
        @Override public String get() {
            return net.minecraftforge.network.NetworkRegistry.CHANNELS.keySet().toString()
                    + "|" + FenleNo.CUSTOM_TECHNIQUE_BOOK.get()
                    + "|" + net.minecraftforge.registries.ForgeRegistries.ITEMS.containsKey(
                            new net.minecraft.resources.ResourceLocation("fenleno", "bounty_board"));
        }
    }

    @Test
    void hostLoadsTheModAndTakesCommands() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        assertTrue(host.output().contains("Dev joined the game"), host.output());
        String loaded = (String) host.call(Loaded.class.getName());
        for (String ch : new String[] {"fenleno:main", "fenleno:night", "fenleno:bounty_net", "fenleno:assignments",
                "fenleno:custom_techniques", "fenleno:charles_hud", "fenleno:divinedog_fx"}) {
            assertTrue(loaded.contains(ch), ch + " in " + loaded);
        }
        assertTrue(loaded.endsWith("|true"), loaded);
        String out = host.runCommand("/district new starttest Start Test");
        assertTrue(out.contains("Created & selected: starttest"), out);
    }
}
