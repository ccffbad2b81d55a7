// Stand-in for Minecraft: net.minecraft.util.GsonHelper (only the members the mod calls).
package net.minecraft.util;

public class GsonHelper {
}
