// Stand-in for com.mojang.brigadier: com.mojang.brigadier.CommandDispatcher (only the members the mod calls).
package com.mojang.brigadier;

public class CommandDispatcher {
}
