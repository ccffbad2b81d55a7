// Stand-in for Minecraft (completion helpers for commands): only the members the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /** True when the typed text starts the candidate, or starts a part of it after '_', ':', '/' or '.'. */
    static boolean m_82949_(String typed, String candidate) {
        for (int i = 0; i >= 0; ) {
            if (candidate.startsWith(typed, i)) return true;
            int next = -1;
            for (char sep : new char[]{'_', ':', '/', '.'}) {
                int j = candidate.indexOf(sep, i);
                if (j >= 0 && (next < 0 || j < next)) next = j;
            }
            i = next < 0 ? -1 : next + 1;
        }
        return false;
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String s : candidates) if (m_82949_(typed, s.toLowerCase(java.util.Locale.ROOT))) builder.suggest(s);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82981_(Stream<String> candidates, SuggestionsBuilder builder) {
        return m_82970_(candidates::iterator, builder);
    }

    static CompletableFuture<Suggestions> m_82967_(String[] candidates, SuggestionsBuilder builder) {
        return m_82970_(Arrays.asList(candidates), builder);
    }

    /** Ids match on the full "namespace:path" or, for any namespace, on the path alone. */
    static CompletableFuture<Suggestions> m_82926_(Iterable<ResourceLocation> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (ResourceLocation id : ids)
            if (m_82949_(typed, id.toString()) || m_82949_(typed, id.m_135815_())) builder.suggest(id.toString());
        return builder.buildFuture();
    }
}
