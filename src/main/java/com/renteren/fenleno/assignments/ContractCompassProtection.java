package com.renteren.fenleno.assignments;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prevents players from using the contract compass.
 * Cancels right-click events with items tagged as contract compasses.
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractCompassProtection {

    /**
     * Cancel right-click use on contract compass items.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        ItemStack stack = event.getItemStack();
        if (isContractCompass(stack)) {
            // Both item use and block use are cancelled, because right-clicking a block fires its
            // own event with the held stack.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Cancel right-click on blocks while holding contract compass.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        if (isContractCompass(stack)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Check if an item stack is a contract compass by checking for the "ContractCompass" NBT flag.
     */
    private static boolean isContractCompass(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Only this one item type counts, so the flag on any other item is ignored.
        if (stack.m_41720_() != Items.f_42522_) return false;
        // The tag is checked before it is read. A missing tag or a false flag means an ordinary
        // item.
        if (!stack.m_41782_()) return false;
        
        // Contract compasses are tagged with "ContractCompass": true
        return stack.m_41783_() != null && stack.m_41783_().m_128471_("ContractCompass");
    }
}
