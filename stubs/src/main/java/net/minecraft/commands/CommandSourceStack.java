// Stand-in for Minecraft: net.minecraft.commands.CommandSourceStack (only the members the mod calls).
package net.minecraft.commands;

public class CommandSourceStack {
}
