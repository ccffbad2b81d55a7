// Stand-in for Forge: net.minecraftforge.fml.ModList (only the members the mod calls).
package net.minecraftforge.fml;

public class ModList {
}
