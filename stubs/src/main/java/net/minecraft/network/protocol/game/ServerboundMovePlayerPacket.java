// Stand-in for the host (Minecraft): a client's movement of its own player (the PosRot form: place, facing, on the ground).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    public final double x, y, z;
    public final float yRot, xRot;
    public final boolean onGround;
    public ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot; this.onGround = onGround;
    }
    @Override public void m_5797_(ServerGamePacketListener listener) { listener.m_7185_(this); }
}
