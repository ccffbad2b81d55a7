/*
 * Client-only SafeRunnable that, when run, opens a new CustomTechniqueSelectionScreen through the
 * Minecraft client instance.
 */
package com.renteren.fenleno.techniques.core;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;

@OnlyIn(Dist.CLIENT)
public class OpenTechniqueSelectionRunnable implements DistExecutor.SafeRunnable {
    @Override
    public void run() {
        Minecraft.m_91087_().m_91152_(new CustomTechniqueSelectionScreen());
    }
}
