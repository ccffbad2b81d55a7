/*
 * Gives a server player a compass that points at a contract target, and takes it away again.
 * setWaypoint retargets the first tagged compass in the inventory, or adds a new one, and then
 * sends a chat line. clearWaypoint removes every tagged compass. The "ContractCompass" boolean
 * that giveOrUpdateContractCompass writes is the marker isContractCompass checks, so both paths
 * depend on that tag.
 */
package com.renteren.fenleno.assignments;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ContractWaypointHandler {

    /**
     * The compass is changed before the chat line is sent. The message shows the label and then
     * the three coordinates of pos, so a label "North" with components 10, 64 and -5 reads
     * "Contract target set: North (10, 64, -5)".
     */
    public static void setWaypoint(ServerPlayer player, BlockPos pos, String districtDisplay) {
        giveOrUpdateContractCompass(player, pos, districtDisplay);
        player.m_213846_(Component.m_237113_("Contract target set: " + districtDisplay + " (" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ")")
            .m_130938_(s -> s.m_178520_(0x55FFFF).m_131136_(true)));
    }

    /**
     * Visits every slot index and swaps each marked stack for the empty stack, so duplicate
     * contract compasses are all removed. Unmarked stacks of the same item stay where they are.
     */
    public static void clearWaypoint(ServerPlayer player) {
        if (player == null) return;
        boolean removedAny = false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (isContractCompass(s)) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                removedAny = true;
            }
        }
        // The action bar is reset only if at least one stack was removed, so a player who has no
        // contract compass keeps their current action bar text.
        if (removedAny) {
            player.m_5661_(Component.m_237113_(""), true); // clear action bar text
        }
    }

    /**
     * Only the first marked stack counts, because the loop breaks on it. If the inventory holds
     * several, only that one is retargeted and the others keep their old target.
     */
    private static void giveOrUpdateContractCompass(ServerPlayer player, BlockPos pos, String label) {
        ItemStack existing = ItemStack.f_41583_;
        int existingSlot = -1;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (isContractCompass(s)) {
                existing = s; existingSlot = i; break;
            }
        }
        // If no slot matched, existing is still ItemStack.f_41583_ and a new stack is built.
        // Otherwise the found stack itself is edited in place.
        ItemStack compass = existing.m_41619_() ? new ItemStack(Items.f_42522_) : existing;
        CompoundTag tag = compass.m_41784_();
        tag.m_128379_("ContractCompass", true);
        tag.m_128365_("LodestonePos", NbtUtils.m_129224_(pos));
        // The dimension comes from the player's level at the moment of the call, so pos is
        // recorded against the level the player is in then.
        tag.m_128359_("LodestoneDimension", player.m_9236_().m_46472_().m_135782_().toString());
        // With tracking off, the compass points at the stored position directly and does not need
        // a lodestone block to exist there.
        tag.m_128379_("LodestoneTracked", false);
        compass.m_41714_(Component.m_237113_("Contract Compass").m_130938_(s -> s.m_178520_(0x55FFFF).m_131136_(true)));

        // A new compass goes into the selected hotbar slot only if that slot is empty. Otherwise
        // it is added to the inventory through m_36054_.
        if (existing.m_41619_()) {
            // no existing compass; try the selected hotbar slot first, otherwise add to inventory
            int hotbarSlot = player.m_150109_().f_35977_;
            ItemStack held = player.m_150109_().m_8020_(hotbarSlot);
            if (held.m_41619_()) {
                player.m_150109_().m_6836_(hotbarSlot, compass);
            } else {
                player.m_150109_().m_36054_(compass);
            }
        } else {
            // The tag edits above already changed this stack. Writing it back to the same slot
            // keeps the compass where it was.
            player.m_150109_().m_6836_(existingSlot, compass);
        }
    }

    /**
     * Matches only a non-empty stack of the compass item that carries a tag whose ContractCompass
     * flag reads true. Plain compasses with no tag never match, so clearWaypoint leaves them
     * alone.
     */
    private static boolean isContractCompass(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41720_() == Items.f_42522_ && stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128471_("ContractCompass");
    }
}
