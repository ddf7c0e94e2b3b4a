// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum, maximum;
    private IntegerArgumentType(int minimum, int maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }
    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }
    @Override public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        if (v < minimum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be less than " + minimum + ", found " + v)).createWithContext(reader); }
        if (v > maximum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Integer must not be more than " + maximum + ", found " + v)).createWithContext(reader); }
        return v;
    }
    /**
     * This stub always prints both bounds and gives no example values; Brigadier's version omits
     * default bounds, giving integer() or integer(0).
     */
    @Override public String toString() { return "integer(" + minimum + ", " + maximum + ")"; }
}
