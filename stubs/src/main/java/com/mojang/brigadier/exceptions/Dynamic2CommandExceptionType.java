// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class Dynamic2CommandExceptionType implements CommandExceptionType {
    public interface Function { Message apply(Object a, Object b); }
    private final Function function;
    public Dynamic2CommandExceptionType(Function function) { this.function = function; }
    public CommandSyntaxException create(Object a, Object b) { return new CommandSyntaxException(this, function.apply(a, b)); }
    public CommandSyntaxException createWithContext(StringReader r, Object a, Object b) { return new CommandSyntaxException(this, function.apply(a, b), r.getString(), r.getCursor()); }
}
