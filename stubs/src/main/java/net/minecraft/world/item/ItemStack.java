// Stand-in for Minecraft (a stack: item, count, NBT tag; saved by item registry id): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int n) { count = n; }
    public void m_41769_(int n) { count += n; }
    public void m_41774_(int n) { count -= n; }
    public int m_41741_() { return m_41720_().m_41459_(); }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public ItemStack m_255036_(int n) { ItemStack c = m_41777_(); if (!c.m_41619_()) c.m_41764_(n); return c; }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); }
    public static boolean m_150942_(ItemStack a, ItemStack b) { return m_41656_(a, b) && java.util.Objects.equals(a.tag, b.tag); }

    /** getHoverName: the custom name in tag display.Name, else the item's name. */
    public Component m_41786_() {
        CompoundTag d = tag != null && tag.m_128441_("display") ? tag.m_128469_("display") : null;
        // The name is read as plain text here; Minecraft stores it as a JSON text component and
        // parses it.
        if (d != null && d.m_128441_("Name")) return Component.m_237113_(d.m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }
    public ItemStack m_41714_(Component name) {
        CompoundTag d = m_41784_().m_128469_("display");
        // Stores the plain string of the name, where Minecraft writes the component as JSON.
        if (name == null) d.m_128473_("Name"); else d.m_128359_("Name", name.getString());
        tag.m_128365_("display", d);
        return this;
    }

    /** save: id (item registry id), Count, tag. */
    public CompoundTag m_41739_(CompoundTag t) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        t.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // Count is written as an int here, where Minecraft writes a byte.
        t.m_128405_("Count", m_41613_());
        if (tag != null) t.m_128365_("tag", tag.m_6426_());
        return t;
    }
    /** of: loads a stack saved by m_41739_; unknown ids give the empty stack. */
    public static ItemStack m_41712_(CompoundTag t) {
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack s = new ItemStack(item, t.m_128451_("Count"));
        if (t.m_128441_("tag")) s.tag = t.m_128469_("tag").m_6426_();
        return s;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
