package com.renteren.fenleno.assignments;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Dimension keys used by assignments.
 */
public class AssignmentDimensions {
    /** Heaven Dimension ResourceKey */
    public static final ResourceKey<Level> HEAVEN =
            ResourceKey.m_135785_(
                Registries.f_256858_,  // Registries.DIMENSION
                new ResourceLocation("fenleno", "jjk_heaven"));
}
