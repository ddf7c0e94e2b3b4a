// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(UUID.randomUUID(), name, color, overlay); }
    /**
     * Only tracks the list; the real event also sends boss-bar packets to the player.
     */
    public void m_6543_(ServerPlayer player) { if (!players.contains(player)) players.add(player); }
    public void m_6539_(ServerPlayer player) { players.remove(player); }
    public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return List.copyOf(players); }
    public boolean m_8323_() { return visible; }
    public void m_8321_(boolean v) { visible = v; }
}
