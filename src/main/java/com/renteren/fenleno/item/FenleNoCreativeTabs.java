package com.renteren.fenleno.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * TABS has to be attached to the mod event bus, or MAIN_TAB never gets registered.
 */
public final class FenleNoCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "fenleno");

    /**
     * Registered as district_parts, with its title from the itemGroup.fenleno.district_parts
     * lang key. The icon and contents lambdas run only when the tab is built. That is after items
     * are registered, so the .get() calls on the RegistryObjects resolve; calling them earlier
     * would throw.
     */
    public static final RegistryObject<CreativeModeTab> MAIN_TAB =
            TABS.register("district_parts", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.fenleno.district_parts"))
                    .m_257737_(() -> new ItemStack(FenleNoItems.INVERTED_SPEAR_NULLPOINT_SPEARHEAD.get()))
                    .m_257501_((params, out) -> {
                        // Inverted Spear
                        out.m_246326_(FenleNoItems.INVERTED_SPEAR_NULLPOINT_SPEARHEAD.get());
                        // Items appear in call order, grouped by weapon line. A part added to
                        // FenleNoItems shows in this tab only if it is also added here.
                        out.m_246326_(FenleNoItems.INVERTED_SPEAR_VOID_CORE_CHAMBER.get());
                        out.m_246326_(FenleNoItems.INVERTED_SPEAR_BINDING_GRIP_WRAP.get());

                        // Split Soul
                        out.m_246326_(FenleNoItems.SPLIT_SOUL_SOUL_SEVER_EDGE.get());
                        out.m_246326_(FenleNoItems.SPLIT_SOUL_SPIRIT_THREAD_GUARD.get());
                        out.m_246326_(FenleNoItems.SPLIT_SOUL_WARDING_TWINE_HANDLE.get());

                        // Black Rope
                        out.m_246326_(FenleNoItems.BLACK_ROPE_CURSE_WOVEN_STRAND.get());
                        out.m_246326_(FenleNoItems.BLACK_ROPE_ANCHOR_KNOT_CORE.get());
                        out.m_246326_(FenleNoItems.BLACK_ROPE_IRON_WEIGHTED_END.get());

                        // Playful Cloud
                        out.m_246326_(FenleNoItems.PLAYFUL_CLOUD_HEAD_ROD_SEGMENT.get());
                        out.m_246326_(FenleNoItems.PLAYFUL_CLOUD_MID_ROD_SEGMENT.get());
                        out.m_246326_(FenleNoItems.PLAYFUL_CLOUD_TAIL_ROD_SEGMENT.get());

                        // Hiten
                        out.m_246326_(FenleNoItems.HITEN_SKY_PIERCING_EDGE.get());
                        out.m_246326_(FenleNoItems.HITEN_CLOUD_BOUND_GRIP.get());

                        // Supreme
                        out.m_246326_(FenleNoItems.SUPREME_MARTIAL_CORE_BLADE.get());
                        out.m_246326_(FenleNoItems.SUPREME_DOCTRINE_WRAPPED_TSUKA.get());
                    })
                    .m_257652_()
            );
}
