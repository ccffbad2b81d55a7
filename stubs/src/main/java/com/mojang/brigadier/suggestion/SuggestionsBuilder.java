// Stand-in for com.mojang.brigadier.suggestion: com.mojang.brigadier.suggestion.SuggestionsBuilder (only the members the mod calls).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
