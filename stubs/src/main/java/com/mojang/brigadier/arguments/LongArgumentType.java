// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum, maximum;
    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }
    public long getMinimum() { return minimum; }
    public long getMaximum() { return maximum; }
    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long v = reader.readLong();
        if (v < minimum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Long must not be less than " + minimum + ", found " + v)).createWithContext(reader); }
        if (v > maximum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Long must not be more than " + maximum + ", found " + v)).createWithContext(reader); }
        return v;
    }
    /**
     * This stub always prints both bounds and gives no example values; Brigadier's version omits
     * default bounds, giving longArg() or longArg(0).
     */
    @Override public String toString() { return "longArg(" + minimum + ", " + maximum + ")"; }
}
