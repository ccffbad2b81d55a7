// Stand-in for Minecraft (block hit of a ray): built by the level's clip.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Stores direction and pos without getters, unlike Minecraft, whose BlockHitResult returns both.
 */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    // miss
    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(location, direction, pos, true); }

    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
