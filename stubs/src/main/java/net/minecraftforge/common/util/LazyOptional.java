// Stand-in for Forge: net.minecraftforge.common.util.LazyOptional (only the members the mod calls).
package net.minecraftforge.common.util;

public class LazyOptional {
}
