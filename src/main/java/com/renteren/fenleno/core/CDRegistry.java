/*
 * Declares the blocks and items in the "fenleno" namespace through two Forge DeferredRegisters.
 * The board item, the pad block and its item, and six sheet blocks are kept as RegistryObject
 * fields. The sheet items are registered in the static block without keeping references. init
 * attaches both registers to an event bus, and onBuildCreative adds entries to two creative tabs.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.core.blocks.BountyBoardPadBlock;
import com.renteren.fenleno.core.blocks.OverlaySheetBlock;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CDRegistry {
    private CDRegistry() {
    }

    /**
     * Blocks and items share the "fenleno" namespace, and each sheet block's item uses the
     * same path as the block.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "fenleno");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "fenleno");

    /**
     * The board is an item with no block of its own; using it builds the structure from existing
     * blocks.
     */
    public static final RegistryObject<Item> BOUNTY_BOARD = ITEMS.register("bounty_board",
            () -> new BountyBoardPlacerItem(new Item.Properties()));
    public static final RegistryObject<Block> BOUNTY_BOARD_PAD = BLOCKS.register("bounty_board_pad",
            () -> new BountyBoardPadBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60978_(1.0f).m_60955_().m_60910_()));
    /**
     * The supplier calls BOUNTY_BOARD_PAD.get() only when it runs, and that call needs the block
     * to be registered already.
     */
    public static final RegistryObject<Item> BOUNTY_BOARD_PAD_ITEM = ITEMS.register("bounty_board_pad",
            () -> new BlockItem(BOUNTY_BOARD_PAD.get(), new Item.Properties()));
    /**
     * The six sheets differ only in the values passed to m_60978_, m_60918_, m_60911_ and
     * m_60956_. ICE_SHEET's 1.02 for m_60956_ is the only value above 1.
     */
    public static final RegistryObject<Block> SAND_SHEET = BLOCKS.register("sand_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.2f).m_60955_().m_60918_(SoundType.f_56746_).m_60911_(0.86f).m_60956_(0.98f)));
    public static final RegistryObject<Block> ASH_SHEET = BLOCKS.register("ash_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.2f).m_60955_().m_60918_(SoundType.f_56746_).m_60911_(0.88f).m_60956_(0.98f)));
    public static final RegistryObject<Block> PUDDLE_SHEET = BLOCKS.register("puddle_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.1f).m_60955_().m_60918_(SoundType.f_154654_).m_60911_(0.9f).m_60956_(0.98f)));
    public static final RegistryObject<Block> PETAL_SHEET = BLOCKS.register("petal_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.1f).m_60955_().m_60918_(SoundType.f_56740_).m_60911_(0.92f).m_60956_(1.0f)));
    public static final RegistryObject<Block> ICE_SHEET = BLOCKS.register("ice_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.1f).m_60955_().m_60918_(SoundType.f_56744_).m_60911_(0.98f).m_60956_(1.02f)));
    public static final RegistryObject<Block> MUD_SHEET = BLOCKS.register("mud_sheet",
            () -> new OverlaySheetBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(0.2f).m_60955_().m_60918_(SoundType.f_222469_).m_60911_(0.8f).m_60956_(0.85f)));

    static {
        // Static initializers run in textual order, so the sheet fields are already assigned here.
        // Each get() is deferred inside its supplier until registration.
        ITEMS.register("sand_sheet", () -> new BlockItem(SAND_SHEET.get(), new Item.Properties()));
        ITEMS.register("ash_sheet", () -> new BlockItem(ASH_SHEET.get(), new Item.Properties()));
        ITEMS.register("puddle_sheet", () -> new BlockItem(PUDDLE_SHEET.get(), new Item.Properties()));
        ITEMS.register("petal_sheet", () -> new BlockItem(PETAL_SHEET.get(), new Item.Properties()));
        ITEMS.register("ice_sheet", () -> new BlockItem(ICE_SHEET.get(), new Item.Properties()));
        ITEMS.register("mud_sheet", () -> new BlockItem(MUD_SHEET.get(), new Item.Properties()));
    }

    /**
     * Nothing in BLOCKS or ITEMS is registered until this attaches them to the bus.
     */
    public static void init(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    /**
     * The sheets are added by their blocks, which resolve through the BlockItems from the static
     * block. The board and pad entries use their item fields.
     */
    public static void onBuildCreative(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey().equals(CreativeModeTabs.f_256788_)) {
            e.m_246326_(SAND_SHEET.get());
            e.m_246326_(ASH_SHEET.get());
            e.m_246326_(PUDDLE_SHEET.get());
            e.m_246326_(PETAL_SHEET.get());
            e.m_246326_(ICE_SHEET.get());
            e.m_246326_(MUD_SHEET.get());
        }
        if (e.getTabKey().equals(CreativeModeTabs.f_256791_)) {
            e.m_246326_(BOUNTY_BOARD.get());
            e.m_246326_(BOUNTY_BOARD_PAD_ITEM.get());
        }
    }
}
