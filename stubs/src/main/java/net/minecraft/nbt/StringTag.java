// Stand-in for Minecraft: net.minecraft.nbt.StringTag (only the members the mod calls).
package net.minecraft.nbt;

public class StringTag {
}
