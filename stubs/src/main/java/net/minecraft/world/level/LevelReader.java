// Stand-in for Minecraft (level reading): only the members the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean m_5776_();

    int m_6924_(Heightmap.Types type, int x, int z);

    int m_141937_();

    int m_151558_();
}
