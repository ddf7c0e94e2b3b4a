// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }
    public static ResourceLocationArgument id() { return m_106984_(); }
    public static ResourceLocation m_107011_(CommandContext<?> c, String name) { return c.getArgument(name, ResourceLocation.class); }
    public static ResourceLocation getId(CommandContext<?> c, String name) { return m_107011_(c, name); }
    @Override public ResourceLocation parse(StringReader r) throws CommandSyntaxException {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        ResourceLocation id = ResourceLocation.m_135820_(r.getString().substring(start, r.getCursor()));
        if (id == null) { r.setCursor(start); throw INVALID.createWithContext(r); }
        return id;
    }
}
