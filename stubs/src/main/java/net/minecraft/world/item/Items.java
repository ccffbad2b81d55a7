// Stand-in for Minecraft (vanilla items used by the mod, registered by id): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only five items get fields; Minecraft's class has one per item, but those registered below exist
 * here only in the registry.
 */
public class Items {
    public static final Item f_41852_ = reg("air", "Air", 64);
    public static final Item f_42413_ = reg("coal", "Coal", 64);
    public static final Item f_42522_ = reg("compass", "Compass", 64);
    public static final Item f_42616_ = reg("emerald", "Emerald", 64);
    public static final Item f_42680_ = reg("player_head", "Player Head", 64);
    static {
        reg("diamond", "Diamond", 64);
        reg("iron_ingot", "Iron Ingot", 64);
        reg("gold_ingot", "Gold Ingot", 64);
        reg("netherite_ingot", "Netherite Ingot", 64);
        reg("experience_bottle", "Bottle o' Enchanting", 64);
        reg("golden_apple", "Golden Apple", 64);
        reg("ender_pearl", "Ender Pearl", 16);
        reg("bread", "Bread", 64);
        reg("book", "Book", 64);
        reg("paper", "Paper", 64);
        reg("stick", "Stick", 64);
        reg("iron_sword", "Iron Sword", 1);
        reg("diamond_sword", "Diamond Sword", 1);
    }

    private static Item reg(String path, String name, int stack) {
        Item.Properties p = new Item.Properties().m_41487_(stack);
        p.englishName = name;
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", path), new Item(p));
    }
}
