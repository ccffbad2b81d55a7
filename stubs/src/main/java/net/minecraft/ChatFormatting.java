// Stand-in for Minecraft: net.minecraft.ChatFormatting (only the members the mod calls).
package net.minecraft;

public enum ChatFormatting {
}
