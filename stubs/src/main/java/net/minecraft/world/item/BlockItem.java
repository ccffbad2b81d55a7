// Stand-in for Minecraft (item that stands for a block): only the members the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties p) { super(p); this.block = block; }

    /** getDescriptionId: the block's, as in Minecraft. */
    @Override public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.BLOCK.m_7981_(block);
        return "block." + id.m_135827_() + "." + id.m_135815_();
    }
}
