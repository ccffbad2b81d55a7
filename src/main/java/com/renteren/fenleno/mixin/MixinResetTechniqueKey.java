/*
 * Takes over the targeted KeyResetTechniqueOnKeyPressedProcedure for players whose current
 * technique is registered as a custom technique, cancelling the original handler. When
 * world.m_5776_() is true it calls CustomTechniqueNetwork.sendResetKey. Otherwise, for a
 * ServerPlayer, it sets the ability back to the technique's minimum slot through
 * CustomTechniqueHelper.setAbility. Unregistered techniques fall through to the original reset.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueNetwork;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure", remap = false)
public class MixinResetTechniqueKey {

  /**
   * The full descriptor selects the execute overload that takes a LevelAccessor, three doubles and
   * an Entity.
   */
  @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
  private static void fenleno$onExecute(LevelAccessor world, double x, double y, double z, Entity entity,
      CallbackInfo ci) {
    if (!(entity instanceof Player player))
      return;

    if (!CustomTechniqueHelper.isJCAvailable())
      return;

    Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
    if (playerVars == null)
      return;

    double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
    CustomTechnique ct = CustomTechniqueRegistry.getById(techniqueId);

    if (ct == null)
      return; // Fail-safe fallthrough

    // We are handling this custom technique
    ci.cancel();

    // The original is already cancelled, so in this branch the network call is the only effect and
    // no local state changes.
    if (world.m_5776_()) {
      com.renteren.fenleno.techniques.core.CustomTechniqueNetwork.sendResetKey();
      return;
    }

    // A Player that is not a ServerPlayer gets no reset here, although the original procedure has
    // still been cancelled.
    if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
      CustomTechniqueHelper.setAbility(playerVars, ct, ct.getMinSlot(), sp);
    }
  }
}
