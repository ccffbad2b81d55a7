// Stand-in for Forge: net.minecraftforge.fml.common.Mod (only the members the mod calls).
package net.minecraftforge.fml.common;

public @interface Mod {
}
