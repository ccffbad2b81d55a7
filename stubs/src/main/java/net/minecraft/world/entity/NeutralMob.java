// Stand-in for Minecraft (mobs that anger): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void m_7870_(int ticks);
    void m_6925_(UUID target);
}
