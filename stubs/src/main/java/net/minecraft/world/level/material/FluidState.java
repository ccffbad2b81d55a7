// Stand-in for Minecraft (fluid state): only the members the mod calls. The flat world holds no fluids.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean m_76178_() { return true; }
}
