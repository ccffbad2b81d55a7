/*
 * Registers sixteen weapon-part items, in six weapon lines, into one DeferredRegister under the
 * fenleno namespace. Each field pairs a registry name with a supplier that builds a PartItem
 * through part(), passing that same name as the lore key that PartLore switches on. The suppliers
 * run when Forge fires item registration, not when this class loads, and the RegistryObject fields
 * resolve only after that. FenleNoCreativeTabs reads each field with .get() to fill its tab.
 */
package com.renteren.fenleno.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Every weapon-part item is registered under the fenleno namespace. ITEMS must be attached
 * to the mod event bus before registration runs.
 */
public final class FenleNoItems {

    /**
     * Items are registered as fenleno:<name>, so HITEN_CLOUD_BOUND_GRIP becomes
     * fenleno:hiten_cloud_bound_grip.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "fenleno");

    /**
     * Builds a new Properties object on each call, so no two parts share one instance, while any
     * change to this chain applies to all sixteen parts.
     */
    private static Item.Properties props() {
        return new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON);
    }

    /**
     * The key is stored in the PartItem and later matched against PartLore's cases, so each call
     * site below passes its registry name twice; if the two strings differ, that item gets no
     * lore.
     */
    private static Item part(String key) {
        return new PartItem(props(), key);
    }

    // =========================
    // INVERTED SPEAR LINE
    // =========================
    public static final RegistryObject<Item> INVERTED_SPEAR_NULLPOINT_SPEARHEAD =
            ITEMS.register("inverted_spear_nullpoint_spearhead", () -> part("inverted_spear_nullpoint_spearhead"));

    /**
     * Within one DeferredRegister each name may be used once; Forge rejects a duplicate
     * registration name.
     */
    public static final RegistryObject<Item> INVERTED_SPEAR_VOID_CORE_CHAMBER =
            ITEMS.register("inverted_spear_void_core_chamber", () -> part("inverted_spear_void_core_chamber"));

    public static final RegistryObject<Item> INVERTED_SPEAR_BINDING_GRIP_WRAP =
            ITEMS.register("inverted_spear_binding_grip_wrap", () -> part("inverted_spear_binding_grip_wrap"));

    // =========================
    // SPLIT SOUL LINE
    // =========================
    public static final RegistryObject<Item> SPLIT_SOUL_SOUL_SEVER_EDGE =
            ITEMS.register("split_soul_soul_sever_edge", () -> part("split_soul_soul_sever_edge"));

    public static final RegistryObject<Item> SPLIT_SOUL_SPIRIT_THREAD_GUARD =
            ITEMS.register("split_soul_spirit_thread_guard", () -> part("split_soul_spirit_thread_guard"));

    public static final RegistryObject<Item> SPLIT_SOUL_WARDING_TWINE_HANDLE =
            ITEMS.register("split_soul_warding_twine_handle", () -> part("split_soul_warding_twine_handle"));

    // =========================
    // BLACK ROPE LINE
    // =========================
    public static final RegistryObject<Item> BLACK_ROPE_CURSE_WOVEN_STRAND =
            ITEMS.register("black_rope_curse_woven_strand", () -> part("black_rope_curse_woven_strand"));

    public static final RegistryObject<Item> BLACK_ROPE_ANCHOR_KNOT_CORE =
            ITEMS.register("black_rope_anchor_knot_core", () -> part("black_rope_anchor_knot_core"));

    public static final RegistryObject<Item> BLACK_ROPE_IRON_WEIGHTED_END =
            ITEMS.register("black_rope_iron_weighted_end", () -> part("black_rope_iron_weighted_end"));

    // =========================
    // PLAYFUL CLOUD LINE
    // =========================
    public static final RegistryObject<Item> PLAYFUL_CLOUD_HEAD_ROD_SEGMENT =
            ITEMS.register("playful_cloud_head_rod_segment", () -> part("playful_cloud_head_rod_segment"));

    public static final RegistryObject<Item> PLAYFUL_CLOUD_MID_ROD_SEGMENT =
            ITEMS.register("playful_cloud_mid_rod_segment", () -> part("playful_cloud_mid_rod_segment"));

    public static final RegistryObject<Item> PLAYFUL_CLOUD_TAIL_ROD_SEGMENT =
            ITEMS.register("playful_cloud_tail_rod_segment", () -> part("playful_cloud_tail_rod_segment"));

    // =========================
    // HITEN LINE
    // =========================
    public static final RegistryObject<Item> HITEN_SKY_PIERCING_EDGE =
            ITEMS.register("hiten_sky_piercing_edge", () -> part("hiten_sky_piercing_edge"));

    /**
     * Hiten, like Supreme below, has two parts, while the other four lines have three.
     */
    public static final RegistryObject<Item> HITEN_CLOUD_BOUND_GRIP =
            ITEMS.register("hiten_cloud_bound_grip", () -> part("hiten_cloud_bound_grip"));

    // =========================
    // SUPREME LINE
    // =========================
    public static final RegistryObject<Item> SUPREME_MARTIAL_CORE_BLADE =
            ITEMS.register("supreme_martial_core_blade", () -> part("supreme_martial_core_blade"));

    /**
     * Adding a part takes a new field here, a matching PartLore case and an entry in
     * FenleNoCreativeTabs.
     */
    public static final RegistryObject<Item> SUPREME_DOCTRINE_WRAPPED_TSUKA =
            ITEMS.register("supreme_doctrine_wrapped_tsuka", () -> part("supreme_doctrine_wrapped_tsuka"));
}
