package hostlaunch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Starts the host's part (Mixin, mod loading, server, login) in process and drives it as typed input would. */
class HostStartTest {
    @Test
    void typedCommandsReachTheMod() throws Exception {
        ClientLauncher.Handle host = ClientLauncher.shared();
        String out = host.runCommand("/district new hoststart Host Start District");
        assertTrue(out.contains("[to Dev] Created & selected: hoststart"), out);
        out = host.runCommand("district list");
        assertTrue(out.contains("hoststart (Host Start District)"), out);
        host.tick(20);
    }

    @Test
    void modLoadsAsForgeLoadsIt() throws Exception {
        String out = ClientLauncher.shared().output();
        assertTrue(out.contains("[host] constructing mod fenleno (com.renteren.fenleno.FenleNo)"), out);
        assertTrue(out.contains("[host] @Mod.EventBusSubscriber com.renteren.fenleno.client.ClientInit registered on the FORGE bus"), out);
        assertTrue(out.contains("[host] level fenleno:jjk_heaven"), out);
        assertTrue(out.contains("[host] Dev joined the game (permission level 4)"), out);
    }

    @Test
    void allSevenChannelsRegister() throws Exception {
        assertEquals("fenleno:assignments fenleno:bounty_net fenleno:charles_hud fenleno:custom_techniques fenleno:divinedog_fx fenleno:main fenleno:night",
            ClientLauncher.shared().call("hostgame.ChannelProbe"));
    }

    @Test
    void allNineMixinsApply() throws Exception {
        assertEquals("StartCursedTechniqueProcedure=1 CursedTechniqueOnPotionActiveTickProcedure=1 KeyChangeTechniqueOnKeyPressedProcedure=1 "
            + "KeyResetTechniqueOnKeyPressedProcedure=1 KeyResetTechniqueSelectionOnKeyPressedProcedure=1 OCoolTimeProcedure=1 "
            + "OCoolTimeCombatProcedure=1 TechniqueDecideProcedure=1 LivingEntity=1",
            ClientLauncher.shared().call("hostgame.ProcedureProbe"));
    }

    @Test
    void mixinHandlersRunInsideTheGame() throws Exception {
        assertEquals("costOrgin=0.0 cooldownAdded=false", ClientLauncher.shared().call("hostgame.MixinProbe"));
    }
}
