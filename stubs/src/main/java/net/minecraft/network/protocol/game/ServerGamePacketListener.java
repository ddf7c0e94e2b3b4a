// Stand-in for the host (Minecraft): the server's side of a player's connection, for the packets its client sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void m_7185_(ServerboundMovePlayerPacket packet);
    void m_5964_(ServerboundPlayerCommandPacket packet);
}
