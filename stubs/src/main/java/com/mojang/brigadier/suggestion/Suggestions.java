// Stand-in for com.mojang.brigadier.suggestion: com.mojang.brigadier.suggestion.Suggestions (only the members the mod calls).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
