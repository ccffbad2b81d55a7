package hostgame;

import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Runs inside the game (ClientLauncher.Handle.call): calls Mixin targets and reports what the mod's handlers did. */
public class MixinProbe implements Supplier<String> {
    @Override
    public String get() {
        ServerPlayer player = GameMain.player();
        JujutsucraftModVariables.PlayerVariables vars =
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        double technique = vars.PlayerCurseTechnique;
        double slot = vars.PlayerSelectCurseTechnique;
        try {
            // Panda (2002), slot 3: a custom ability slot.
            vars.PlayerCurseTechnique = 2002;
            vars.PlayerSelectCurseTechnique = 3;
            vars.PlayerSelectCurseTechniqueCostOrgin = 50;
            // MixinTechniqueStateSync (TAIL) zeroes the cost origin; the stand-in body does nothing.
            TechniqueDecideProcedure.execute(player, false, false, 50, 2002, 3, "Core Rotation");
            double costOrgin = vars.PlayerSelectCurseTechniqueCostOrgin;
            // MixinStatusEffectHandler refuses the cooldown effect the mod did not apply itself.
            boolean added = player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 100, 0, false, false));
            return "costOrgin=" + costOrgin + " cooldownAdded=" + added;
        } finally {
            vars.PlayerCurseTechnique = technique;
            vars.PlayerSelectCurseTechnique = slot;
        }
    }
}
