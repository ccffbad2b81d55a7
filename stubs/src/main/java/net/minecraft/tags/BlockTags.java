// Stand-in for Minecraft: net.minecraft.tags.BlockTags (only the members the mod calls).
package net.minecraft.tags;

public class BlockTags {
}
