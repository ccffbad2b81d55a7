// Stand-in for Minecraft: net.minecraft.commands.arguments.GameProfileArgument (only the members the mod calls).
package net.minecraft.commands.arguments;

public class GameProfileArgument {
}
