// Stand-in for Minecraft (context of placing a block): only the members the mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext ctx) { super(ctx); }

    /** getClickedPos: where the block goes, next to the clicked block on the clicked face. */
    @Override public BlockPos m_8083_() { return super.m_8083_().m_121945_(m_43719_()); }
}
