// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root;
    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public RootCommandNode<S> getRoot() { return root; }
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) { LiteralCommandNode<S> node = command.build(); root.addChild(node); return node; }

    private static final class Failure extends RuntimeException {
        final CommandSyntaxException cause;
        Failure(CommandSyntaxException cause) { super(null, cause, false, false); this.cause = cause; }
    }

    /**
     * Commands run during the search: the first branch that reaches the end of the input runs its
     * command at once, and a syntax error from that command escapes through Failure without other
     * branches being tried. Brigadier's dispatcher parses first, ranks the candidate parses, and
     * only then executes.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        try { return run(root, reader, source, new LinkedHashMap<>()); } catch (Failure f) { throw f.cause; }
    }

    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        List<CommandNode<S>> args = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) {
            if (c instanceof LiteralCommandNode<S> l) { if (l.matches(reader)) return List.of(c); }
            else args.add(c);
        }
        return args;
    }

    private int run(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        String input = reader.getString();
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Map<String, ParsedArgument<S, ?>> next = new LinkedHashMap<>(args);
            try {
                child.parse(reader, next);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                error = e; reader.setCursor(start); continue;
            } catch (RuntimeException e) {
                // Brigadier turns a runtime failure while parsing into a parse exception carrying
                // that failure's message; this stub reports the incorrect-argument error.
                error = UNKNOWN_ARGUMENT.createWithContext(reader); reader.setCursor(start); continue;
            }
            CommandContext<S> context = new CommandContext<>(source, input, next, child.getCommand(), root, child.getRedirectModifier(), child.isFork());
            if (!reader.canRead()) {
                if (child.getCommand() == null) { error = UNKNOWN_COMMAND.createWithContext(reader); reader.setCursor(start); continue; }
                try { return child.getCommand().run(context); } catch (CommandSyntaxException e) { throw new Failure(e); }
            }
            reader.skip();
            CommandNode<S> target = child.getRedirect() != null ? child.getRedirect() : child;
            try {
                if (child.getRedirect() != null && child.getRedirectModifier() != null) {
                    int total = 0, cursor = reader.getCursor();
                    for (S s : child.getRedirectModifier().apply(context)) { reader.setCursor(cursor); total += run(target, reader, s, next); }
                    return total;
                }
                return run(target, reader, source, next);
            } catch (CommandSyntaxException e) { error = e; reader.setCursor(start); }
        }
        if (error != null) throw error;
        throw (reader.canRead() && node != root ? UNKNOWN_ARGUMENT : UNKNOWN_COMMAND).createWithContext(reader);
    }
}
