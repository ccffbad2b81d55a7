// Stand-in for Minecraft (map colours): only the members the mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283825_ = new MapColor();
}
