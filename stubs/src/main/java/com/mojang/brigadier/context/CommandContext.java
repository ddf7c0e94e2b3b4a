// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

public class CommandContext<S> {
    private static final Map<Class<?>, Class<?>> BOXES = Map.of(int.class, Integer.class, long.class, Long.class, double.class, Double.class, float.class, Float.class, boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class, char.class, Character.class);
    private final S source;
    private final String input;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;
    private final CommandNode<S> rootNode;
    private final RedirectModifier<S> modifier;
    private final boolean forks;
    public CommandContext(S source, String input, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command, CommandNode<S> rootNode, RedirectModifier<S> modifier, boolean forks) {
        this.source = source; this.input = input; this.arguments = arguments; this.command = command; this.rootNode = rootNode; this.modifier = modifier; this.forks = forks;
    }
    public CommandContext<S> copyFor(S source) { return source == this.source ? this : new CommandContext<>(source, input, arguments, command, rootNode, modifier, forks); }
    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getRootNode() { return rootNode; }
    public RedirectModifier<S> getRedirectModifier() { return modifier; }
    public boolean isForked() { return forks; }
    /**
     * Always true in this stub, which keeps no node list; Brigadier returns true only when its
     * list of parsed nodes is non-empty.
     */
    public boolean hasNodes() { return true; }
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> arg = arguments.get(name);
        if (arg == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = arg.getResult();
        if (BOXES.getOrDefault(clazz, clazz).isAssignableFrom(result.getClass())) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
    }
}
