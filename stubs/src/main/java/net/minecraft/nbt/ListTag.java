// Stand-in for Minecraft: net.minecraft.nbt.ListTag (only the members the mod calls).
package net.minecraft.nbt;

public class ListTag {
}
