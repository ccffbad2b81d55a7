/*
 * Guards LivingEntity.addEffect for players whose selected slot is a custom ability of a
 * registered technique. For them the JC non-combat cooldown effect is refused unless
 * CustomTechniqueHelper reports that the mod is applying it. MixinAbilityExecution opens that
 * allowance with beginAllowJcCooldownApply around its own m_7292_ call. The effect is recognised
 * by its registry path, or by class name when no registry id is found.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class MixinStatusEffectHandler {

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true)
    private void fenleno$preventCooldown(MobEffectInstance pEffectInstance, Entity pEntity,
            CallbackInfoReturnable<Boolean> cir) {
        // Returning false through the callback skips the rest of addEffect, so the entity does not
        // get the effect and the caller sees a failed add.
        if (fenleno$shouldBlock(pEffectInstance)) {
            cir.setReturnValue(false);
        }
    }

    private boolean fenleno$shouldBlock(MobEffectInstance pEffectInstance) {
        // The double cast lets the mixin class, which is not a LivingEntity at compile time, refer
        // to the instance it is merged into.
        LivingEntity entity = (LivingEntity) (Object) this;

        if (entity instanceof Player player) {
            if (!CustomTechniqueHelper.isJCAvailable())
                return false;

            Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
            if (playerVars == null)
                return false;

            double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
            CustomTechnique customTech = CustomTechniqueRegistry.getById(techniqueId);
            if (customTech == null)
                return false;

            int slot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);

            // No basic-attack check is made here; isCustomAbility alone decides whether blocking
            // applies.
            if (!customTech.isCustomAbility(slot)) {
                return false;
            }

            MobEffect incoming = pEffectInstance.m_19544_();
            if (incoming == null)
                return false;

            if (!fenleno$isJcHudCooldown(incoming))
                return false;

            // Block JC's own cooldown effect unless it is being applied by this mod
            return !CustomTechniqueHelper.isAllowingJcCooldownApply(player);
        }

        return false;
    }

    private static boolean fenleno$isJcHudCooldown(MobEffect eff) {
        ResourceLocation id = fenleno$effectId(eff);
        if (id != null) {
            // With a registry id only the path is compared, so a cooldown_time path in any
            // namespace matches; the class-name check runs only when the id is null.
            return "cooldown_time".equals(id.m_135815_());
        }
        String cn = eff.getClass().getName();
        // Example: a class name containing jujutsucraft and CooldownTime matches unless it also
        // contains Combat, so a CooldownTimeCombat class is excluded.
        return cn.contains("jujutsucraft") && cn.contains("CooldownTime") && !cn.contains("Combat");
    }

    /**
     * Any throwable from the registry lookup is caught and turned into null, which sends the
     * caller to the class-name check.
     */
    private static ResourceLocation fenleno$effectId(MobEffect eff) {
        try {
            return BuiltInRegistries.f_256974_.m_7981_(eff);
        } catch (Throwable t) {
            return null;
        }
    }
}
