package com.renteren.fenleno.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Tooltip text comes from PartLore by key. A short sound also plays on the client when the
 * tooltip starts being shown.
 */
public class PartItem extends Item {

    private final String key;

    private static ItemStack lastTooltipStack;
    private static long lastTooltipTick;

    public PartItem(Properties props, String key) {
        super(props);
        this.key = key;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        PartLore.addLore(key, tooltip);

        // Client-only local sound when inspecting part items (tooltip refresh happens often).
        if (level != null && level.f_46443_) {
            Minecraft mc = Minecraft.m_91087_();
            long now = level.m_46467_();
            boolean fresh = stack != lastTooltipStack || now - lastTooltipTick > 1;
            lastTooltipStack = stack;
            lastTooltipTick = now;
            // With no local player there is no world or position to play at, so nothing plays.
            if (fresh && mc.f_91074_ != null) {
                // Plays at the player's own position with volume 0.25 and pitch 1.2. It plays once
                // while the same stack's tooltip keeps being rebuilt.
                mc.f_91074_.m_9236_().m_7785_(
                        mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_(),
                        SoundEvents.f_144052_,
                        SoundSource.PLAYERS,
                        0.25f,
                        1.2f,
                        false
                );
            }
        }

        // The lore lines are added before anything the superclass appends.
        super.m_7373_(stack, level, tooltip, flag);
    }
}
