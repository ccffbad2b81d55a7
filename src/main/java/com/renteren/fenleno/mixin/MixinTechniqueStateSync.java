/*
 * Hooks the tail of the targeted TechniqueDecideProcedure. When the technique id and slot it was
 * called with name a custom, non-basic ability of a registered technique, it forces the
 * cost-origin player variable to 0, syncs the variables and logs the value before and after. The
 * technique and slot come from the playerCT and playerSelect arguments, not from the player's
 * stored variables.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.FenleNo;
import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure", remap = false)
public class MixinTechniqueStateSync {

    @Inject(method = "execute", at = @At("TAIL"))
    private static void onExecute(Entity entity, boolean passive, boolean physical, double cost, double playerCT,
            double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;

        // There is no world parameter, so the check goes through entity.m_9236_().m_5776_(); when
        // it is true nothing is done.
        if (entity.m_9236_().m_5776_())
            return;

        if (!CustomTechniqueHelper.isJCAvailable())
            return;

        CustomTechnique technique = CustomTechniqueRegistry.getById(playerCT);
        if (technique == null)
            return;

        // The cast truncates toward zero, so a playerSelect of 2.9 becomes slot 2.
        int slot = (int) playerSelect;

        if (technique.isBasicAttack(slot)) {
            return;
        }

        if (!technique.isCustomAbility(slot)) {
            return;
        }

        // The vars are fetched only after the technique and slot checks pass, since they are
        // needed just for the write and the log.
        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null)
            return;

        double beforeValue = CustomTechniqueHelper.getPlayerSelectCurseTechniqueCostOrgin(playerVars);

        CustomTechniqueHelper.setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0);
        CustomTechniqueHelper.syncPlayerVariables(playerVars, player);

        // Reading the value back after the sync makes the log show what is stored, for example
        // "[CD][STATESYNC] Slot=3 CostOrgin: 40.0 -> 0.0".
        double afterValue = CustomTechniqueHelper.getPlayerSelectCurseTechniqueCostOrgin(playerVars);
        FenleNo.LOGGER.info("[CD][STATESYNC] Slot=" + slot + " CostOrgin: " + beforeValue + " -> " + afterValue);
    }
}
