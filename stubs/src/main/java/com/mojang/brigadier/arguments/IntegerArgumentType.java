// Stand-in for com.mojang.brigadier.arguments: com.mojang.brigadier.arguments.IntegerArgumentType (only the members the mod calls).
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
