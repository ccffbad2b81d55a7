// Stand-in for the jujutsucraft mod (its per-player variables capability, read by reflection): only the members the mod calls.
package net.mcreator.jujutsucraft.network;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/**
 * Gives each Player one PlayerVariables through a capability, which a respawned player keeps, and
 * lets a server-side copy push its fields onto the client player.
 */
public class JujutsucraftModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>();

    static {
        // Every player carries one PlayerVariables; other entities have none.
        PLAYER_VARIABLES_CAPABILITY.attach(holder -> holder instanceof Player ? new PlayerVariables() : null);
        // A respawned player keeps the old player's variables.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, PlayerEvent.Clone.class, e -> e.getOriginal()
                .getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(v -> PLAYER_VARIABLES_CAPABILITY.set(e.getEntity(), v)));
    }

    public static class PlayerVariables {
        public double PlayerCurseTechnique = 0;
        public double PlayerSelectCurseTechnique = 0;
        public String PlayerSelectCurseTechniqueName = "";
        public double PlayerSelectCurseTechniqueCost = 0;
        public double PlayerSelectCurseTechniqueCostOrgin = 0;
        public double PlayerCursePower = 0;
        public boolean PhysicalAttack = false;
        public boolean PassiveTechnique = false;
        public boolean noChangeTechnique = false;
        public String OverlayCost = "";
        public String OverlayCursePower = "";

        /** Sends the server's values to that player's client: here, copies them onto the client player of this process. */
        public void syncPlayerVariables(Entity entity) {
            Player client = Minecraft.m_91087_().f_91074_;
            // Nothing is copied unless the client player is a different object with the same UUID.
            if (client == null || client == entity || !client.m_20148_().equals(entity.m_20148_())) return;
            client.getCapability(PLAYER_VARIABLES_CAPABILITY, null).ifPresent(c -> {
                c.PlayerCurseTechnique = PlayerCurseTechnique;
                c.PlayerSelectCurseTechnique = PlayerSelectCurseTechnique;
                c.PlayerSelectCurseTechniqueName = PlayerSelectCurseTechniqueName;
                c.PlayerSelectCurseTechniqueCost = PlayerSelectCurseTechniqueCost;
                c.PlayerSelectCurseTechniqueCostOrgin = PlayerSelectCurseTechniqueCostOrgin;
                c.PlayerCursePower = PlayerCursePower;
                c.PhysicalAttack = PhysicalAttack;
                c.PassiveTechnique = PassiveTechnique;
                c.noChangeTechnique = noChangeTechnique;
                c.OverlayCost = OverlayCost;
                c.OverlayCursePower = OverlayCursePower;
            });
        }
    }
}
