/* Small working replacement for brigadier's LiteralArgumentBuilder, written from this mod's calls. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Brigadier builds a LiteralCommandNode here; in this stub a null argument type is what marks
     * the node as a literal.
     */
    @Override
    public CommandNode<S> build() { return withChildren(new CommandNode<>(literal, null, requirement, command)); }
}
