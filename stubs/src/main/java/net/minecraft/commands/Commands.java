// Stand-in for Minecraft: net.minecraft.commands.Commands (only the members the mod calls).
package net.minecraft.commands;

public class Commands {
}
