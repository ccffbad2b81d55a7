// Stand-in for Minecraft (item type: properties, name, use hooks): only the members the mod calls.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item {
    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;
        String englishName;

        public Properties m_41487_(int n) { maxStackSize = n; return this; }
        public Properties m_41497_(Rarity r) { rarity = r; return this; }
    }

    private final int maxStackSize;
    private final Rarity rarity;
    /** Vanilla items carry their English name (no vanilla language file here); others are named by translation key. */
    private final String englishName;

    public Item(Properties p) { maxStackSize = p.maxStackSize; rarity = p.rarity; englishName = p.englishName; }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_();
    }
    /** getDescription: the item's name. */
    public Component m_41466_() { return englishName != null ? Component.m_237113_(englishName) : Component.m_237115_(m_5524_()); }
    /** getName(stack) */
    public Component m_7626_(ItemStack stack) { return m_41466_(); }
    public int m_41459_() { return maxStackSize; }

    /** use: right click in the air. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
    /** useOn: right click on a block. */
    public InteractionResult m_6225_(UseOnContext ctx) { return InteractionResult.PASS; }
    /** appendHoverText */
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() { ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this); return id == null ? "item" : id.m_135815_(); }
}
