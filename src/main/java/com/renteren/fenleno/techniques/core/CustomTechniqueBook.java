/*
 * An item that, when used, asks DistExecutor to run OpenTechniqueSelectionRunnable on the client,
 * and in every case hands back the held stack unchanged.
 */
package com.renteren.fenleno.techniques.core;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Universal Custom Technique Book
 * Opens the technique selection screen on the client.
 */
public class CustomTechniqueBook extends Item {

    public CustomTechniqueBook() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        if (world.m_5776_()) {
            // safeRunWhenOn with Dist.CLIENT calls the supplier only in a client distribution, so
            // the runnable is never constructed on a dedicated server.
            DistExecutor.safeRunWhenOn(Dist.CLIENT, () -> new OpenTechniqueSelectionRunnable());
        }

        // Returns the same held stack, passing the same world.m_5776_() flag that decided whether
        // the runnable was started.
        return InteractionResultHolder.m_19092_(stack, world.m_5776_());
    }
}
