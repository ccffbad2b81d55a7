// Stand-in for com.mojang.brigadier.arguments: com.mojang.brigadier.arguments.DoubleArgumentType (only the members the mod calls).
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
