/*
 * Runs at the start of the handler that resets technique selection. When the player's curse
 * technique id matches a registered custom technique, it stops the original reset and selects that
 * technique's lowest slot. In every other case the original procedure runs unchanged.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyResetTechniqueSelectionOnKeyPressedProcedure", remap = false)
public class MixinKeyBindHandler {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(Entity entity, CallbackInfo ci) {
        // Each early return leaves ci uncancelled, so non-players fall through to the default
        // reset.
        if (!(entity instanceof Player player)) return;
        if (!CustomTechniqueHelper.isJCAvailable()) return;
        Object vars = CustomTechniqueHelper.getPlayerVars(player);
        if (vars == null) return;
        double curseTechnique = CustomTechniqueHelper.getPlayerCurseTechnique(vars);
        // A null result means the id is not registered, which keeps the built-in behavior.
        CustomTechnique technique = CustomTechniqueRegistry.getById(curseTechnique);
        if (technique == null) return;
        // Custom techniques skip the original reset and jump back to their own first slot
        ci.cancel();
        CustomTechniqueHelper.setAbility(vars, technique, technique.getMinSlot(), player);
    }
}
