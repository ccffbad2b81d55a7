// Stand-in for Brigadier (builder of a literal word node): only the members the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) { this.literal = literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public CommandNode<S> build() { return build(literal, null); }
}
