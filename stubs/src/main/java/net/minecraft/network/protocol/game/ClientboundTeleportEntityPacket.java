// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.network.protocol.Packet;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final double x, y, z;
    /**
     * No facing or ground flag, which the game's packet carries.
     */
    public ClientboundTeleportEntityPacket(Entity e) { this.id = e.m_19879_(); this.x = e.m_20185_(); this.y = e.m_20186_(); this.z = e.m_20189_(); }
}
