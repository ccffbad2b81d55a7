// Stand-in for Minecraft: net.minecraft.commands.arguments.UuidArgument (only the members the mod calls).
package net.minecraft.commands.arguments;

public class UuidArgument {
}
