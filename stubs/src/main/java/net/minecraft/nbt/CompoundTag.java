// Stand-in for Minecraft: net.minecraft.nbt.CompoundTag (only the members the mod calls).
package net.minecraft.nbt;

public class CompoundTag {
}
