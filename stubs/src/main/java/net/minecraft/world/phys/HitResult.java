// Stand-in for Minecraft (ray hit result): only the members the mod calls.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    // getType
    public abstract Type m_6662_();

    public enum Type { MISS, BLOCK, ENTITY }
}
