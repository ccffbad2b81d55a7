// Stand-in for Minecraft: net.minecraft.nbt.NbtUtils (only the members the mod calls).
package net.minecraft.nbt;

public class NbtUtils {
}
