// Stand-in for com.mojang.brigadier.suggestion: com.mojang.brigadier.suggestion.SuggestionProvider (only the members the mod calls).
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider {
}
