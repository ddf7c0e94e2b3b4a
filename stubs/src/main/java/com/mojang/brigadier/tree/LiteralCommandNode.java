// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks) { super(command, requirement, redirect, modifier, forks); this.literal = literal; }
    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }
    @Override public String getUsageText() { return literal; }
    public boolean matches(StringReader reader) {
        int end = reader.getCursor() + literal.length();
        return reader.canRead(literal.length()) && reader.getString().startsWith(literal, reader.getCursor()) && (end == reader.getTotalLength() || reader.getString().charAt(end) == ' ');
    }
    @Override public void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> arguments) throws CommandSyntaxException {
        // Each failure makes a new exception type here, so getType() is never Brigadier's shared
        // built-in literal-incorrect type.
        if (!matches(reader)) throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).createWithContext(reader);
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
