// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;
    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) { super(message.getString(), null, false, false); this.type = type; this.message = message; this.input = input; this.cursor = cursor; }
    /**
     * Brigadier puts "..." before this context when the cursor is past 10 characters; this stub
     * never adds it.
     */
    @Override public String getMessage() { String m = message.getString(); return input == null || cursor < 0 ? m : m + " at position " + cursor + ": " + input.substring(Math.max(0, cursor - 10), Math.min(input.length(), cursor)) + "<--[HERE]"; }
    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
