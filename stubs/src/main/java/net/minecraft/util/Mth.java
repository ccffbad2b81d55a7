// Stand-in for Minecraft: net.minecraft.util.Mth (only the members the mod calls).
package net.minecraft.util;

public class Mth {
}
