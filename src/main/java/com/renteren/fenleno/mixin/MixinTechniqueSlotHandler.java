/*
 * Runs after the targeted KeyChangeTechniqueOnKeyPressedProcedure finishes, without cancelling it,
 * and reacts to the slot that procedure has just selected. When the new slot is a custom,
 * non-basic ability of a registered technique, it sets the cost-origin variable to 0 and syncs the
 * player variables, overwriting whatever value was stored.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure", remap = false)
public class MixinTechniqueSlotHandler {

    /**
     * Because this injects at TAIL, the slot read below is the one after the key handler has run,
     * not the one before it.
     */
    @Inject(method = "execute", at = @At("TAIL"))
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player))
            return;

        // Returns when world.m_5776_() is true, so the write and sync happen only in the other
        // case.
        if (world.m_5776_())
            return;

        if (!CustomTechniqueHelper.isJCAvailable())
            return;

        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null)
            return;

        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
        CustomTechnique customTech = CustomTechniqueRegistry.getById(techniqueId);

        if (customTech == null)
            return;

        int newSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);

        if (customTech.isBasicAttack(newSlot)) {
            return;
        }

        // Basic attacks and non-custom slots keep the cost-origin value as it is.
        if (!customTech.isCustomAbility(newSlot)) {
            return;
        }

        CustomTechniqueHelper.setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0);
        // Syncing right after the write includes the zero without waiting for a later sync call.
        CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
    }
}
