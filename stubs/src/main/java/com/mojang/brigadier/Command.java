// Stand-in for com.mojang.brigadier: com.mojang.brigadier.Command (only the members the mod calls).
package com.mojang.brigadier;

public interface Command {
}
