// Stand-in for com.mojang.brigadier.builder: com.mojang.brigadier.builder.LiteralArgumentBuilder (only the members the mod calls).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
