/*
 * On the start of each server-side player tick, checks for a pending Z-key flag in the player's
 * persistent data and, when the selected slot of the player's registered custom technique is a
 * custom ability, consumes the flag and runs that ability itself. The steps run in a fixed order:
 * consume the flag, check the helper's custom cooldown, check curse energy against the slot cost,
 * execute, deduct and sync energy, then apply cooldown. Cooldown is recorded twice, once through
 * the helper and once as a JC mob effect looked up by reflection, after any old JC cooldown
 * effects are removed.
 */
package com.renteren.fenleno.techniques.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 处理自定义术式的 Z 键释放
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class CustomTechniqueZKeyHandler {

    /**
     * HIGHEST priority lets this handler see the PRESS_Z flag before lower-priority subscribers to
     * the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // 仅在服务端处理
        if (event.phase != TickEvent.Phase.START) return;
        // Client-side tick events carry a non-ServerPlayer player and stop here.
        if (!(event.player instanceof ServerPlayer)) return;
        // Every later step reads or writes JC player variables through the helper, so nothing runs
        // when it reports JC unavailable.
        if (!CustomTechniqueHelper.isJCAvailable()) return;
        ServerPlayer player = (ServerPlayer) event.player;

        // Any return from here through the custom-ability check leaves the flag in place, so
        // presses that do not belong to a custom technique stay for other handling.
        if (!player.getPersistentData().m_128471_("PRESS_Z")) return;
        Object playerVars = CustomTechniqueHelper.getPlayerVars(player);
        if (playerVars == null) return;
        double techniqueId = CustomTechniqueHelper.getPlayerCurseTechnique(playerVars);
        // A technique id with no registered custom technique returns null and ends the handler.
        CustomTechnique technique = CustomTechniqueRegistry.getById(techniqueId);
        if (technique == null) return;
        int currentSlot = (int) CustomTechniqueHelper.getPlayerSelectCurseTechnique(playerVars);
        // Basic-attack slots and slots that are not custom abilities return before the flag is
        // consumed.
        if (technique.isBasicAttack(currentSlot)) return;
        if (!technique.isCustomAbility(currentSlot)) return;

        // 消耗按键标志，避免 JC 自身再处理
        player.getPersistentData().m_128473_("PRESS_Z");
        // Both keys are cleared before the cooldown and energy checks, so a press rejected by
        // those checks is still used up.
        player.getPersistentData().m_128473_("skill");

        if (CustomTechniqueHelper.isOnCustomCooldown(player)) return;

        double cost = technique.getSlotCost(currentSlot);
        double currentCE = CustomTechniqueHelper.getPlayerCursePower(playerVars);
        // For example, with cost 100 and 80 energy this returns with no ability run and nothing
        // deducted.
        if (currentCE < cost) return;
        ServerLevel world = player.m_284548_();
        boolean executed = technique.executeAbility(currentSlot, world, player);
        // Energy is only deducted and synced after executeAbility reports success.
        if (!executed) return;

        // 执行成功后扣除咒力并同步
        CustomTechniqueHelper.setPlayerCursePower(playerVars, currentCE - cost);
        // The sync runs after the new energy value is written, so the synced variables carry the
        // reduced amount.
        CustomTechniqueHelper.syncPlayerVariables(playerVars, player);

        int cooldownTicks = technique.getCooldownTicks(currentSlot);
        // A cooldown of zero or less skips the helper cooldown and both effect calls.
        if (cooldownTicks > 0) {
            CustomTechniqueHelper.applyCustomCooldown(player, cooldownTicks);

            // 先清除旧的 JC 冷却效果，再施加新的
            removeAllJcCooldownEffects(player);

            // Removing first means a longer leftover JC cooldown effect cannot outlast the new
            // duration.
            applyJcCooldownEffect(player, cooldownTicks);
        }
    }

    /**
     * Looks up the JC effects class by name and removes both COOLDOWN_TIME and
     * COOLDOWN_TIME_COMBAT; if the class cannot be found, the exception is swallowed and nothing
     * is removed.
     */
    private static void removeAllJcCooldownEffects(Player player) {

        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            removeEffect(player, effectsClass, "COOLDOWN_TIME");
            removeEffect(player, effectsClass, "COOLDOWN_TIME_COMBAT");
        } catch (Exception ignored) {}
    }

    /**
     * Reads the named static field, calls get() on the object it holds, and removes the result
     * from the player only if it is a MobEffect. A failure here is swallowed inside this call, so
     * the second field is still tried.
     */
    private static void removeEffect(Player player, Class<?> effectsClass, String fieldName) {

        try {
            Field field = effectsClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object registryObject = field.get(null);

            // RegistryObject#get()
            Method getMethod = registryObject.getClass().getMethod("get");
            Object mobEffect = getMethod.invoke(registryObject);

            if (mobEffect instanceof MobEffect) {
                player.m_21195_((MobEffect) mobEffect);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Applies only COOLDOWN_TIME, with amplifier 0, ambient and visible set to false and the icon
     * shown, for durationTicks. The helper's begin/end allow calls bracket the addition, and the
     * finally block ends the allowance even if adding the effect throws.
     */
    private static void applyJcCooldownEffect(Player player, int durationTicks) {
        try {
            Class<?> effectsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects");
            Field cooldownField = effectsClass.getDeclaredField("COOLDOWN_TIME");
            cooldownField.setAccessible(true);
            Object registryObject = cooldownField.get(null);
            Method getMethod = registryObject.getClass().getMethod("get");
            Object mobEffect = getMethod.invoke(registryObject);
            if (mobEffect instanceof MobEffect) {
                CustomTechniqueHelper.beginAllowJcCooldownApply(player);
                try { player.m_7292_(new MobEffectInstance((MobEffect) mobEffect, durationTicks, 0, false, false, true)); }
                finally { CustomTechniqueHelper.endAllowJcCooldownApply(player); }
            }
        } catch (Exception ignored) {}
    }
}
