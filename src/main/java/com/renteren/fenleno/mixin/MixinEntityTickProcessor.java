/*
 * Runs at the head of the targeted CursedTechniqueOnPotionActiveTickProcedure with mixin priority
 * 2000. For players whose selected slot is a custom, non-basic ability of a registered technique,
 * it cancels that procedure outright. Each such call passes PRESS_Z and skill to m_128473_. Once
 * getRemainingCustomCooldownTicks reaches zero, it also cleans up what earlier activations left
 * behind: both JC cooldown effects, the COOLDOWN_TICKS, skill and PRESS_Z tags, and a positive
 * cnt_x value. While that cooldown is still running, only the cancel and the two m_128473_ calls
 * happen.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure", remap = false, priority = 2000)
public class MixinEntityTickProcessor {

    /**
     * Matches the key MixinAbilityExecution writes, so the cleanup below acts on that same value.
     */
    @Unique
    private static final String JC_COOLDOWN_TICKS_TAG = "COOLDOWN_TICKS";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;

        // Returns before any lookup when world.m_5776_() is true, so in that case the original
        // procedure is not cancelled.
        if (world.m_5776_())
            return;

        if (!CustomTechniqueHelper.isJCAvailable())
            return;

        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null)
            return;

        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(vars);
        CustomTechnique customTech = CustomTechniqueRegistry.getById(techniqueId);

        if (customTech == null)
            return;

        int slot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(vars);

        if (customTech.isBasicAttack(slot)) {
            return;
        }

        if (!customTech.isCustomAbility(slot)) {
            return;
        }

        // The cancel comes before the cooldown check, so the original tick procedure is suppressed
        // for custom slots even while their cooldown is running.
        ci.cancel();

        player.getPersistentData().m_128473_("PRESS_Z");
        player.getPersistentData().m_128473_("skill");

        // This single value decides the cleanup; zero or negative counts as ended.
        int internalRemaining = CustomTechniqueHelper.getRemainingCustomCooldownTicks(player);

        // Only cleanup tags if internal cooldown is actually gone.
        if (internalRemaining <= 0) {
            MobEffect cd = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME");
            // Each effect is resolved and checked with m_21023_ before m_21195_, so an unresolved
            // or absent effect is skipped.
            if (cd != null && player.m_21023_(cd)) {
                player.m_21195_(cd);
            }
            MobEffect combat = CustomTechniqueHelper.getJcMobEffect("COOLDOWN_TIME_COMBAT");
            if (combat != null && player.m_21023_(combat)) {
                player.m_21195_(combat);
            }

            // Only acted on when m_128441_ reports the key, so players who never had the tag are
            // left as they are.
            if (player.getPersistentData().m_128441_(JC_COOLDOWN_TICKS_TAG)) {
                player.getPersistentData().m_128347_(JC_COOLDOWN_TICKS_TAG, 0);
                player.getPersistentData().m_128473_(JC_COOLDOWN_TICKS_TAG);
            }

            if (player.getPersistentData().m_128441_("skill")) {
                player.getPersistentData().m_128347_("skill", 0);
                player.getPersistentData().m_128473_("skill");
            }
            if (player.getPersistentData().m_128441_("PRESS_Z")) {
                player.getPersistentData().m_128473_("PRESS_Z");
            }
            if (player.getPersistentData().m_128441_("cnt_x")) {
                double cx = player.getPersistentData().m_128459_("cnt_x");
                // cnt_x is set to 0 only when positive; zero or negative values are left
                // unchanged.
                if (cx > 0) {
                    player.getPersistentData().m_128347_("cnt_x", 0);
                }
            }
        }
    }
}
