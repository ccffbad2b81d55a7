// Stand-in for Minecraft (item that stands for a block): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties p) { super(p); this.block = block; }

    public Block m_40614_() { return block; }
}
