// Stand-in for com.mojang.brigadier.exceptions: com.mojang.brigadier.exceptions.CommandSyntaxException (only the members the mod calls).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
