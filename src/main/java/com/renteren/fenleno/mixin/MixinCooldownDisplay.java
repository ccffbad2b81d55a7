/*
 * Overrides the targeted OCoolTimeProcedure for players holding a registered custom technique so
 * it reports the remaining COOLDOWN_TIME duration in seconds as a string. That is the effect
 * MixinAbilityExecution applies for non-combat abilities. If the vars are missing, the technique
 * is unregistered or the effect is unresolved, it returns early and the original result stays in
 * place.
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

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.OCoolTimeProcedure", remap = false)
public class MixinCooldownDisplay {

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

        MobEffect cooldownEffect = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME");
        if (cooldownEffect == null)
            return;

        if (entity instanceof LivingEntity living) {
            if (!living.m_21023_(cooldownEffect)) {
                // With no effect present there is no cooldown to show, so an empty string is
                // returned in place of the original procedure's text.
                cir.setReturnValue("");
                return;
            }

            int ticks = living.m_21124_(cooldownEffect).m_19557_();
            // Rounding up keeps a partial second visible: 1 tick shows 1, and 41 ticks (2.05 s)
            // shows 3.
            int seconds = (int) Math.ceil(ticks / 20.0);

            cir.setReturnValue(seconds > 0 ? String.valueOf(seconds) : "");
        }
    }
}
