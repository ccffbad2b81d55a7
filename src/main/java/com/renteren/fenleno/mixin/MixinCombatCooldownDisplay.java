/*
 * Replaces the result of the targeted OCoolTimeCombatProcedure for players holding a registered
 * custom technique with the remaining COOLDOWN_TIME_COMBAT duration in whole seconds as text. If
 * the player vars are missing, the technique is unregistered or the effect cannot be resolved, it
 * returns early and the original procedure supplies the text.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.OCoolTimeCombatProcedure", remap = false)
public class MixinCombatCooldownDisplay {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(Entity entity, CallbackInfoReturnable<String> cir) {
        if (!(entity instanceof Player player))
            return;

        if (!CustomTechniqueHelper.isJCAvailable())
            return;

        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null)
            return;

        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
        CustomTechnique customTechnique = CustomTechniqueRegistry.getById(techniqueId);

        if (customTechnique == null)
            return;

        MobEffect combatEffect = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME_COMBAT");
        if (combatEffect == null)
            return;

        if (entity instanceof LivingEntity living) {
            if (!living.m_21023_(combatEffect)) {
                // Setting a return value on this cancellable callback skips the original
                // procedure, so an empty string replaces its output while the effect is absent.
                cir.setReturnValue("");
                return;
            }

            int ticks = living.m_21124_(combatEffect).m_19557_();
            // Ticks are divided by 20 and rounded up: 21 ticks gives 1.05 and shows 2, 20 ticks
            // shows 1, and 0 ticks gives 0, which becomes an empty string.
            int seconds = (int) Math.ceil(ticks / 20.0);
            cir.setReturnValue(seconds > 0 ? String.valueOf(seconds) : "");
        }
    }
}
