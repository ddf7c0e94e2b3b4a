// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum, maximum;
    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }
    public double getMinimum() { return minimum; }
    public double getMaximum() { return maximum; }
    @Override public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double v = reader.readDouble();
        if (v < minimum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be less than " + minimum + ", found " + v)).createWithContext(reader); }
        if (v > maximum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be more than " + maximum + ", found " + v)).createWithContext(reader); }
        return v;
    }
    /**
     * This stub always prints both bounds and gives no example values; Brigadier's version omits
     * default bounds, giving doubleArg() or doubleArg(0.0).
     */
    @Override public String toString() { return "doubleArg(" + minimum + ", " + maximum + ")"; }
}
