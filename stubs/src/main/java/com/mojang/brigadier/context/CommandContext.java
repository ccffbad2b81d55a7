// Stand-in for com.mojang.brigadier.context: com.mojang.brigadier.context.CommandContext (only the members the mod calls).
package com.mojang.brigadier.context;

public class CommandContext {
}
