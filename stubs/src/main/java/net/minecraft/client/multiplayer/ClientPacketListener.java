// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.entity.LivingEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    public PlayerInfo m_104949_(UUID id) { return players.get(id); }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo m_104938_(String name) { for (PlayerInfo p : players.values()) if (p.m_105312_().getName().equals(name)) return p; return null; }
    public Collection<PlayerInfo> m_105142_() { return players.values(); }
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
    /** The client's half of an effect packet: the entity with that id in the client level gets or loses the effect. */
    @Override public void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet) {
        // Runs on the calling thread; Minecraft first moves the packet onto the client thread.
        if (Minecraft.getInstance().f_91073_.m_6815_(packet.id) instanceof LivingEntity e) e.m_147215_(packet.effect, null);
    }
    @Override public void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet) {
        if (Minecraft.getInstance().f_91073_.m_6815_(packet.id) instanceof LivingEntity e) e.m_6234_(packet.effect);
    }
}
