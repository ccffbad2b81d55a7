// Stand-in for Minecraft (an item lying in the level): only the members the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        item = stack;
    }

    public ItemStack m_32055_() { return item; }
    public void m_32010_(int ticks) { pickupDelay = ticks; }

    /** tick: ages; removed after 6000 ticks or when its stack is empty. */
    @Override public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) pickupDelay--;
        if (++age >= 6000 || item.m_41619_()) m_146870_();
    }
}
