// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, Message> function;
    public DynamicCommandExceptionType(Function<Object, Message> function) { this.function = function; }
    public CommandSyntaxException create(Object arg) { return new CommandSyntaxException(this, function.apply(arg)); }
    public CommandSyntaxException createWithContext(StringReader r, Object arg) { return new CommandSyntaxException(this, function.apply(arg), r.getString(), r.getCursor()); }
}
