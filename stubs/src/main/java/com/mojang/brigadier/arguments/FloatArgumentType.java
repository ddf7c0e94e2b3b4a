// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum, maximum;
    private FloatArgumentType(float minimum, float maximum) { this.minimum = minimum; this.maximum = maximum; }
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }
    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }
    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }
    @Override public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        if (v < minimum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be less than " + minimum + ", found " + v)).createWithContext(reader); }
        if (v > maximum) { reader.setCursor(start); throw new SimpleCommandExceptionType(new LiteralMessage("Float must not be more than " + maximum + ", found " + v)).createWithContext(reader); }
        return v;
    }
    /**
     * This stub always prints both bounds and gives no example values; Brigadier's version omits
     * default bounds, giving floatArg() or floatArg(0.0).
     */
    @Override public String toString() { return "floatArg(" + minimum + ", " + maximum + ")"; }
}
