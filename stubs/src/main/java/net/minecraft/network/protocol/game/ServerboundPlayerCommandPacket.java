// Stand-in for the host (Minecraft): a client's player command (only the shift key's).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    public enum Action { PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY }
    public final int id;
    public final Action action;
    public ServerboundPlayerCommandPacket(Entity entity, Action action) { this.id = entity.m_19879_(); this.action = action; }
    @Override public void m_5797_(ServerGamePacketListener listener) { listener.m_5964_(this); }
}
