// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final java.util.Map<UUID, net.minecraft.server.PlayerAdvancements> advancements = new java.util.HashMap<>();
    /** A player's advancements, kept by their id across respawns, as the host keeps them. */
    public net.minecraft.server.PlayerAdvancements m_11296_(ServerPlayer player) {
        // Kept only in memory in this stub, while Minecraft loads and saves advancements from the
        // player's file.
        net.minecraft.server.PlayerAdvancements a = advancements.computeIfAbsent(player.m_20148_(), id -> new net.minecraft.server.PlayerAdvancements(player));
        a.m_135979_(player);
        return a;
    }
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer m_7873_() { return server; }
    /**
     * Here joining only adds the player to the list, applies the op level and adds them to their
     * level; Minecraft also sets up the connection and sends the world state to the client.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        if (ops.contains(player.m_20148_())) player.setPermissionLevel(server.m_7022_());
        ServerLevel level = player.m_284548_();
        if (level != null && level.getEntity(player.m_20148_()) == null) level.m_7967_(player);
    }
    public void m_11286_(ServerPlayer player) { players.remove(player); player.disconnect(); player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER); }
    public void remove(ServerPlayer player) { m_11286_(player); }
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(old.m_8963_());
        if (level == null) level = server.m_129783_();
        // The new player starts at the default position and gets only the id, permission level,
        // persisted data and respawn point of the old one; Minecraft also copies inventory and
        // stats and finds a respawn position.
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        p.m_20234_(old.m_19879_());
        p.setPermissionLevel(old.m_8088_());
        net.minecraft.nbt.CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) p.getPersistentData().m_128365_("PlayerPersisted", oldData.m_128423_("PlayerPersisted").m_6426_());
        if (old.m_8961_() != null) p.m_9158_(old.m_8963_(), old.m_8961_(), old.m_8962_(), old.m_8964_(), false);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.Clone(p, old, !keepEverything));
        placeNewPlayer(p);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(p, keepEverything));
        return p;
    }
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) { return m_11236_(old, keepEverything); }
    public List<ServerPlayer> m_11314_() { return players; }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer m_11259_(UUID id) { for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p; return null; }
    public ServerPlayer getPlayer(UUID id) { return m_11259_(id); }
    public ServerPlayer m_11255_(String name) { for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { return m_11255_(name); }
    public int m_11309_() { return players.size(); }
    public int getPlayerCount() { return players.size(); }
    public String[] m_11307_() { return players.stream().map(p -> p.m_36316_().getName()).toArray(String[]::new); }
    public void m_5749_(GameProfile profile) { ops.add(profile.getId()); ServerPlayer p = m_11259_(profile.getId()); if (p != null) p.setPermissionLevel(server.m_7022_()); }
    public void op(GameProfile profile) { m_5749_(profile); }
    public void m_5750_(GameProfile profile) { ops.remove(profile.getId()); ServerPlayer p = m_11259_(profile.getId()); if (p != null) p.setPermissionLevel(0); }
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile.getId()); }
    public void m_11268_(Packet<?> packet) { for (ServerPlayer p : players) p.f_8906_.m_9829_(packet); }
    public void broadcastAll(Packet<?> packet) { m_11268_(packet); }
    public void m_11270_(Packet<?> packet, ResourceKey<Level> dim) { for (ServerPlayer p : players) if (p.m_9236_().m_46472_() == dim) p.f_8906_.m_9829_(packet); }
    public void m_240416_(Component message, boolean actionBar) { server.m_213846_(message); for (ServerPlayer p : players) p.m_5661_(message, actionBar); }
    public void broadcastSystemMessage(Component message, boolean actionBar) { m_240416_(message, actionBar); }
}
