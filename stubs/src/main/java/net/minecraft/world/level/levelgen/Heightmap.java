// Stand-in for Minecraft (height maps): only the members the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR;

        /** Whether this map stops at the given state. */
        public boolean counts(BlockState s) {
            return switch (this) {
                case WORLD_SURFACE -> !s.m_60795_();
                case MOTION_BLOCKING, OCEAN_FLOOR -> s.m_280555_();
                case MOTION_BLOCKING_NO_LEAVES -> s.m_280555_() && !(s.m_60734_() instanceof LeavesBlock);
            };
        }
    }
}
