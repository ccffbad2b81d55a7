// Stand-in for Minecraft (player inventory: 36 main slots (0-8 hotbar), 4 armour, 1 offhand): only the members the mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int OFFHAND_SLOT = 40;
    private final ItemStack[] slots = new ItemStack[41];
    public final Player f_35978_;
    /** selected hotbar slot */
    public int f_35977_;

    public Inventory(Player player) { f_35978_ = player; Arrays.fill(slots, ItemStack.f_41583_); }

    public int m_6643_() { return slots.length; }
    public ItemStack m_8020_(int i) { return i >= 0 && i < slots.length ? slots[i] : ItemStack.f_41583_; }
    public void m_6836_(int i, ItemStack s) { if (i >= 0 && i < slots.length) slots[i] = s; }

    /**
     * add: moves the stack into the main slots, first onto equal stacks with room, then into empty slots; the given
     * stack shrinks by what was taken (to empty when all fits). True if anything was taken.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            ItemStack s = slots[i];
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack) && s.m_41613_() < s.m_41741_()) {
                int n = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                s.m_41769_(n); stack.m_41774_(n);
            }
        }
        for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
            if (slots[i].m_41619_()) {
                int n = Math.min(stack.m_41613_(), stack.m_41741_());
                slots[i] = stack.m_255036_(n); stack.m_41774_(n);
            }
        }
        if (stack.m_41619_()) stack.m_41764_(0);
        return stack.m_41613_() < before;
    }

    /** replaceWith: copies every slot and the selected slot of another inventory. */
    public void m_36006_(Inventory o) {
        for (int i = 0; i < slots.length; i++) slots[i] = o.slots[i].m_41777_();
        f_35977_ = o.f_35977_;
    }

    /** Death drops: every non-empty slot becomes an item entity at the player (added to the list) and the slot is emptied. */
    public void dropAllInto(List<ItemEntity> drops) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].m_41619_()) continue;
            drops.add(new ItemEntity(f_35978_.m_9236_(), f_35978_.m_20185_(), f_35978_.m_20186_(), f_35978_.m_20189_(), slots[i]));
            slots[i] = ItemStack.f_41583_;
        }
    }
}
