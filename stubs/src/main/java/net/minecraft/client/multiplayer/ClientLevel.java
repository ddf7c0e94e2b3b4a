// Stand-in for the host (Minecraft): the client-side level (isClientSide true).
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.List;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
    public ClientLevel() { this(Level.f_46428_); }
    public Iterable<Entity> m_104735_() { return getAllEntities(); }
    public Iterable<Entity> entitiesForRendering() { return m_104735_(); }
    @Override public List<AbstractClientPlayer> m_6907_() { List<AbstractClientPlayer> l = new ArrayList<>(); for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) l.add(p); return l; }
    @Override public List<AbstractClientPlayer> players() { return m_6907_(); }
    public void m_104739_(int id, Entity e) { m_7967_(e); }
    /** The clock the host's time packets keep in step with the server's. */
    public void setGameTime(long t) { gameTime = t; }
    public void m_104627_(int id, Entity.RemovalReason reason) { Entity e = m_6815_(id); if (e != null) e.m_142687_(reason); }
}
