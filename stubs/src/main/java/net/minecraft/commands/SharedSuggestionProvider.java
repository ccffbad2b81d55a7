// Stand-in for Minecraft: net.minecraft.commands.SharedSuggestionProvider (only the members the mod calls).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
