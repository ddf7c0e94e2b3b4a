// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    /**
     * Extra to Minecraft: a process-wide log of every success text and every failure text, the
     * latter prefixed with [failure].
     */
    public static final List<String> FEEDBACK = Collections.synchronizedList(new ArrayList<>());
    public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    public static final SimpleCommandExceptionType f_81288_ = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
    public final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;
    private final List<Component> feedback;
    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, pos, rot, level, permission, textName, displayName, server, entity, false, new ArrayList<>());
    }
    private CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rot, ServerLevel level, int permission, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent, List<Component> feedback) {
        // Every stack made by the with-methods gets this same list, so feedback from any derived
        // stack lands in the original's list.
        this.feedback = feedback;
        this.source = source; this.worldPosition = pos; this.rotation = rot; this.level = level; this.permissionLevel = permission; this.textName = textName; this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
    }
    public CommandSourceStack m_81329_(Entity e) { return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, e.m_7755_().getString(), e.m_5446_(), server, e, silent, feedback); }
    public CommandSourceStack withEntity(Entity e) { return m_81329_(e); }
    public CommandSourceStack m_81348_(Vec3 pos) { return new CommandSourceStack(source, pos, rotation, level, permissionLevel, textName, displayName, server, entity, silent, feedback); }
    public CommandSourceStack withPosition(Vec3 pos) { return m_81348_(pos); }
    public CommandSourceStack m_81327_(ServerLevel l) { return new CommandSourceStack(source, worldPosition, rotation, l, permissionLevel, textName, displayName, server, entity, silent, feedback); }
    public CommandSourceStack m_81325_(int permission) { return new CommandSourceStack(source, worldPosition, rotation, level, permission, textName, displayName, server, entity, silent, feedback); }
    public CommandSourceStack withPermission(int permission) { return m_81325_(permission); }
    public CommandSourceStack m_81324_() { return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity, true, feedback); }
    public CommandSourceStack withSuppressedOutput() { return m_81324_(); }
    public boolean m_6761_(int level) { return permissionLevel >= level; }
    public boolean hasPermission(int level) { return m_6761_(level); }
    public Vec3 m_81371_() { return worldPosition; }
    public Vec3 getPosition() { return worldPosition; }
    public Vec2 m_81376_() { return rotation; }
    public ServerLevel m_81372_() { return level; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public MinecraftServer getServer() { return server; }
    public Entity m_81373_() { return entity; }
    public Entity getEntity() { return entity; }
    public Entity m_81374_() throws CommandSyntaxException { if (entity == null) throw f_81288_.create(); return entity; }
    public Entity getEntityOrException() throws CommandSyntaxException { return m_81374_(); }
    public ServerPlayer m_81375_() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw f_81287_.create(); }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { return m_81375_(); }
    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayer() { return m_230896_(); }
    public boolean m_230897_() { return entity instanceof ServerPlayer; }
    public String m_81368_() { return textName; }
    public String getTextName() { return textName; }
    public Component m_81357_() { return displayName; }
    public Component getDisplayName() { return displayName; }
    public int permissionLevel() { return permissionLevel; }
    public List<Component> feedback() { return feedback; }
    /**
     * Ignores broadcast; Minecraft also informs operators when broadcast is true and the source
     * allows it.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component c = message.get();
        FEEDBACK.add(c.getString());
        feedback.add(c);
        if (!silent && source.m_6999_()) source.m_213846_(c);
    }
    public void sendSuccess(Supplier<Component> message, boolean broadcast) { m_288197_(message, broadcast); }
    /**
     * The message goes to the source unstyled; Minecraft colours failure text red.
     */
    public void m_81352_(Component message) {
        FEEDBACK.add("[failure] " + message.getString());
        feedback.add(message);
        if (!silent && source.m_7028_()) source.m_213846_(message);
    }
    public void sendFailure(Component message) { m_81352_(message); }
    public void m_243053_(Component message) { if (!silent && source.m_6999_()) source.m_213846_(message); }
    public void sendSystemMessage(Component message) { m_243053_(message); }
    @Override public java.util.Collection<String> m_5982_() { return server == null ? List.of() : List.of(server.m_6846_().m_11307_()); }
}
