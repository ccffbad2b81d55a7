// Stand-in for Brigadier (builder of an argument node): only the members the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The provider is dropped here, so this argument has no custom completions; Brigadier keeps
     * the provider for them.
     */
    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    @Override
    public CommandNode<S> build() { return build(name, type); }
}
