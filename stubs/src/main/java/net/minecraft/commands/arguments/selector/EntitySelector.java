// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    public static final SimpleCommandExceptionType NO_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    public static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private final String token;
    private final boolean single, playersOnly;
    public EntitySelector(String token, boolean single, boolean playersOnly) { this.token = token; this.single = single; this.playersOnly = playersOnly; }
    public String token() { return token; }
    public boolean m_121138_() { return single; }
    /**
     * Resolves with no permission check; Minecraft refuses @ selectors from a source lacking the
     * needed permission level before resolving them.
     */
    private List<Entity> resolve(CommandSourceStack src) {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> players = src.m_81377_().m_6846_().m_11314_();
        String kind = token.startsWith("@") ? token.substring(0, 2) : null;
        if (kind == null) {
            ServerPlayer p = src.m_81377_().m_6846_().m_11255_(token);
            if (p != null) out.add(p);
            else try { UUID id = UUID.fromString(token); for (ServerLevel l : src.m_81377_().m_129785_()) { Entity e = l.m_8791_(id); if (e != null) out.add(e); } } catch (IllegalArgumentException ignored) {}
        } else switch (kind) {
            case "@s" -> { if (src.m_81373_() != null) out.add(src.m_81373_()); }
            case "@a" -> out.addAll(players);
            case "@r" -> { if (!players.isEmpty()) out.add(players.get(new java.util.Random().nextInt(players.size()))); }
            case "@p" -> { Vec3 at = src.m_81371_(); players.stream().filter(p -> p.m_9236_() == src.m_81372_()).min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(at))).ifPresent(out::add); }
            case "@e" -> { for (ServerLevel l : src.m_81377_().m_129785_()) for (Entity e : l.m_8583_()) if (e.m_6084_()) out.add(e); }
            default -> {}
        }
        if (playersOnly) out.removeIf(e -> !(e instanceof ServerPlayer));
        // Only the type option is applied here; limit, sort, distance, name, tag and the other
        // selector options are ignored, unlike Minecraft.
        String type = option("type");
        if (type != null) {
            boolean not = type.startsWith("!");
            // A type tag such as #minecraft:skeletons is not treated as a tag here, unlike
            // Minecraft, which matches every entity type in the tag.
            ResourceLocation id = ResourceLocation.m_135820_(not ? type.substring(1) : type);
            out.removeIf(e -> java.util.Objects.equals(EntityType.m_20613_(e.m_6095_()), id) == not);
        }
        return out;
    }
    /** The value of a selector option (@e[name=value,...]), or null. */
    private String option(String name) {
        int open = token.indexOf('[');
        if (open < 0) return null;
        for (String pair : token.substring(open + 1, token.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(name)) return kv[1].trim();
        }
        return null;
    }
    public Entity m_121139_(CommandSourceStack src) throws CommandSyntaxException {
        List<Entity> l = resolve(src);
        if (l.isEmpty()) throw NO_ENTITIES.create();
        if (l.size() > 1) throw TOO_MANY_ENTITIES.create();
        return l.get(0);
    }
    public List<? extends Entity> m_121160_(CommandSourceStack src) { return resolve(src); }
    public ServerPlayer m_121163_(CommandSourceStack src) throws CommandSyntaxException {
        List<ServerPlayer> l = m_121166_(src);
        if (l.size() != 1) throw NO_PLAYERS.create();
        return l.get(0);
    }
    public List<ServerPlayer> m_121166_(CommandSourceStack src) { List<ServerPlayer> l = new ArrayList<>(); for (Entity e : resolve(src)) if (e instanceof ServerPlayer p) l.add(p); return l; }
}
