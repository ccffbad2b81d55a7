// Stand-in for Minecraft: net.minecraft.commands.arguments.ResourceLocationArgument (only the members the mod calls).
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
