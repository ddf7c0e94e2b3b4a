// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Invalid entity selector"));
    private final boolean single, playersOnly;
    protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }
    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }
    public static EntityArgument entity() { return m_91449_(); }
    public static EntityArgument entities() { return m_91460_(); }
    public static EntityArgument player() { return m_91466_(); }
    public static EntityArgument players() { return m_91470_(); }
    public static Entity m_91452_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return c.getArgument(name, EntitySelector.class).m_121139_(c.getSource()); }
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { Collection<? extends Entity> l = m_91467_(c, name); if (l.isEmpty()) throw EntitySelector.NO_ENTITIES.create(); return l; }
    public static Collection<? extends Entity> m_91467_(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, EntitySelector.class).m_121160_(c.getSource()); }
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return c.getArgument(name, EntitySelector.class).m_121163_(c.getSource()); }
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { Collection<ServerPlayer> l = c.getArgument(name, EntitySelector.class).m_121166_(c.getSource()); if (l.isEmpty()) throw EntitySelector.NO_PLAYERS.create(); return l; }
    public static Entity getEntity(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return m_91452_(c, name); }
    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return m_91461_(c, name); }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return m_91474_(c, name); }
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException { return m_91477_(c, name); }
    @Override public EntitySelector parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            // An unknown selector letter throws this invalid-selector error here; Minecraft's
            // parser reports an unknown selector type instead.
            if (!r.canRead() || "pares".indexOf(r.peek()) < 0) { r.setCursor(start); throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(r); }
            r.skip();
            if (r.canRead() && r.peek() == '[') { int depth = 0; do { char ch = r.read(); if (ch == '[') depth++; else if (ch == ']') depth--; } while (r.canRead() && depth > 0); }
        } else while (r.canRead() && r.peek() != ' ') r.skip();
        String token = r.getString().substring(start, r.getCursor());
        if (token.isEmpty()) throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(r);
        boolean many = token.startsWith("@a") || token.startsWith("@e");
        // Any @a or @e is refused for a single-target argument, even with limit=1; Minecraft
        // refuses only when the selector's maximum result count exceeds one.
        if (single && many) { r.setCursor(start); throw (playersOnly ? EntitySelector.TOO_MANY_PLAYERS : EntitySelector.TOO_MANY_ENTITIES).createWithContext(r); }
        // This stub never checks that a players-only selector can match only players; Minecraft
        // rejects, for example, @e without type=player while parsing.
        return new EntitySelector(token, single, playersOnly);
    }
}
