// Stand-in for Minecraft: net.minecraft.nbt.Tag (only the members the mod calls).
package net.minecraft.nbt;

public interface Tag {
}
