// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final Vec3 motion;
    public ClientboundSetEntityMotionPacket(Entity e) { this(e.m_19879_(), e.m_20184_()); }
    /**
     * No ±3.9 motion clamp here, unlike the real packet.
     */
    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) { this.id = id; this.motion = motion; }
}
