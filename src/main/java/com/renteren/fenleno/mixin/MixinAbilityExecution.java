/*
 * Takes over the targeted StartCursedTechniqueProcedure for players whose current technique is
 * registered in CustomTechniqueRegistry and whose selected slot is a custom, non-basic ability,
 * and runs that ability itself. It cancels the original and passes the PRESS_Z and skill keys to
 * m_128473_. It then drops repeat triggers per player UUID and zeroes the cost-origin variable. It
 * then checks cooldown and curse power, and only after executeAbility succeeds does it deduct the
 * cost, sync and apply the cooldown. Every other case returns early and leaves the original
 * procedure to run.
 */
package com.renteren.fenleno.mixin;

import com.renteren.fenleno.techniques.core.CustomTechnique;
import com.renteren.fenleno.techniques.core.CustomTechniqueHelper;
import com.renteren.fenleno.techniques.core.CustomTechniqueRegistry;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure", remap = false)
public class MixinAbilityExecution {

    /**
     * Last accepted trigger time in milliseconds per player UUID, shared by all calls; this class
     * only puts and gets, so each player that has triggered keeps one entry.
     */
    @Unique
    private static final java.util.concurrent.ConcurrentHashMap<UUID, Long> fenleno$recentlyProcessed = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Persistent-data key that receives the cooldown tick count; MixinEntityTickProcessor uses the
     * same string for its cleanup.
     */
    @Unique
    private static final String JC_COOLDOWN_TICKS_TAG = "COOLDOWN_TICKS";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Each early return here comes before ci.cancel(), so the original procedure still runs
        // for non-players, unavailable JC, missing vars or an unregistered technique.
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

        // The cast truncates the stored double, so a slot value of 2.9 is treated as slot 2.
        int currentSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);

        // Basic attacks are tested first and go to the original procedure even if isCustomAbility
        // would also accept the slot.
        if (customTechnique.isBasicAttack(currentSlot)) {
            return;
        }

        if (!customTechnique.isCustomAbility(currentSlot)) {
            return;
        }

        // The cancel and the two m_128473_ calls happen before the m_5776_ check, so they apply
        // whichever way that check goes.
        ci.cancel();

        player.getPersistentData().m_128473_("PRESS_Z");
        player.getPersistentData().m_128473_("skill");

        // When world.m_5776_() is true nothing past the cancel and tag calls runs.
        if (world.m_5776_()) {
            return;
        }

        // Ignore repeated triggers within 100 ms
        long now = System.currentTimeMillis();
        Long lastProcessed = fenleno$recentlyProcessed.get(player.m_20148_());
        // Example: a trigger stored at 1000 ms makes one at 1060 ms fail (60 < 100) without
        // updating the stored time, while one at 1100 ms passes and replaces it.
        if (lastProcessed != null && now - lastProcessed < 100) {
            return;
        }
        // The time is stored before the cooldown and power checks, so a rejected attempt still
        // starts a new 100 ms window.
        fenleno$recentlyProcessed.put(player.m_20148_(), now);

        // Zeroed before the cooldown and power checks, so it is reset even when the ability ends
        // up not running.
        CustomTechniqueHelper.setPlayerSelectCurseTechniqueCostOrgin(playerVars, 0);

        // Use centralized check for cooldown status
        boolean isCombat = customTechnique.isCombatAbility(currentSlot);
        // While on cooldown the remaining ticks go into the tag, and the ability is neither run
        // nor charged.
        if (CustomTechniqueHelper.isOnCooldown(player, isCombat)) {
            int remaining = CustomTechniqueHelper.getRemainingCooldownTicks(player, isCombat);
            player.getPersistentData().m_128347_(JC_COOLDOWN_TICKS_TAG, remaining);
            return;
        }

        double cost = customTechnique.getSlotCost(currentSlot);

        double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);
        // Equal power passes: with 50 power and a cost of 50 the ability runs and leaves 0.
        if (currentCE < cost) {
            return;
        }

        if (world instanceof ServerLevel serverLevel) {
            boolean executed = customTechnique.executeAbility(currentSlot, serverLevel, player);

            // A false result leaves power and cooldown untouched, so a failed ability costs
            // nothing.
            if (!executed) {
                return;
            }

            // A zero or negative cost skips both the write and the sync.
            if (cost > 0) {
                CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
                CustomTechniqueHelper.syncPlayerVariables(playerVars, player);
            }

            int cooldownTicks = customTechnique.getCooldownTicks(currentSlot);

            // A cooldown of zero or less applies no internal cooldown, no tag and no HUD effect.
            if (cooldownTicks > 0) {
                // Use centralized apply method
                CustomTechniqueHelper.applyCooldown(player, cooldownTicks, isCombat);

                player.getPersistentData().m_128347_(JC_COOLDOWN_TICKS_TAG, cooldownTicks);
                fenleno$applyHudCooldown(player, cooldownTicks, isCombat);
            }
        }
    }

    /**
     * Picks the combat or non-combat JC effect, returning silently if it cannot be resolved. The
     * begin/end pair brackets the m_7292_ call so MixinStatusEffectHandler lets this one
     * application through, and the finally ends the allowance even if applying throws.
     */
    @Unique
    private static void fenleno$applyHudCooldown(Player player, int cooldownTicks, boolean isCombat) {
        String effectName = isCombat ? "COOLDOWN_TIME_COMBAT" : "COOLDOWN_TIME";

        MobEffect cd = CustomTechniqueHelper.getJcMobEffect(effectName);
        if (cd == null) {
            return;
        }

        CustomTechniqueHelper.beginAllowJcCooldownApply(player);
        try {
            // No particles, but show the HUD icon.
            player.m_7292_(new MobEffectInstance(cd, cooldownTicks, 0, false, false, true));
        } finally {
            CustomTechniqueHelper.endAllowJcCooldownApply(player);
        }
    }
}
