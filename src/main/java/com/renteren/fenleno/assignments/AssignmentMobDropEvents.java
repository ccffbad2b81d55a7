/*
 * Two Forge event handlers share one tag test, isAssignmentMob, to strip items and experience from
 * dying mobs that carry the tag. Every other entity keeps its normal drops.
 */
package com.renteren.fenleno.assignments;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Suppresses item and experience drops for mobs carrying the "assignment_mob" entity tag.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class AssignmentMobDropEvents {

    private static final String ASSIGNMENT_MOB_TAG = "assignment_mob";

    private static boolean isAssignmentMob(LivingEntity entity) {
        // Only Mob instances qualify, so a tagged living entity that is not a Mob, such as a
        // player, keeps its drops.
        if (!(entity instanceof Mob)) return false;
        Set<String> tags = entity.m_19880_();
        return tags.contains(ASSIGNMENT_MOB_TAG);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isAssignmentMob(entity)) return;

        // For assignment mobs, we never use vanilla drops.
        event.getDrops().clear();
    }

    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        LivingEntity entity = event.getEntity();
        if (!isAssignmentMob(entity)) return;

        // assignment mobs never drop experience
        event.setDroppedExperience(0);
    }
}
