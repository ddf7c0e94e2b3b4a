// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer f_9743_, player;
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.f_9743_ = this.player = player; }
    /** send: the packet is handled by this player's client when it is the running one; a packet for a client that is not running is dropped. */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_())) ((Packet<ClientGamePacketListener>) packet).m_5797_(mc.m_91403_());
    }
    public void send(Packet<?> packet) { m_9829_(packet); }
    public void m_9774_(double x, double y, double z, float yRot, float xRot) { m_9780_(x, y, z, yRot, xRot, Set.of()); }
    public void teleport(double x, double y, double z, float yRot, float xRot) { m_9774_(x, y, z, yRot, xRot); }
    /**
     * Moves the player at once; the host sends a position packet and waits for the client to
     * confirm it.
     */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> rel) {
        float ry = rel.contains(RelativeMovement.Y_ROT) ? player.m_146908_() + yRot : yRot;
        float rx = rel.contains(RelativeMovement.X_ROT) ? player.m_146909_() + xRot : xRot;
        double nx = rel.contains(RelativeMovement.X) ? player.m_20185_() + x : x, ny = rel.contains(RelativeMovement.Y) ? player.m_20186_() + y : y, nz = rel.contains(RelativeMovement.Z) ? player.m_20189_() + z : z;
        player.m_7678_(nx, ny, nz, ry, rx);
    }
    /** handleMovePlayer: the player goes where its client moved it; leaving the ground upward from standing on it is a jump. */
    @Override public void m_7185_(ServerboundMovePlayerPacket p) {
        if (player.m_20096_() && !p.onGround && p.y > player.m_20186_()) player.m_6135_();
        player.m_6034_(p.x, p.y, p.z);
        player.m_146922_(p.yRot);
        player.m_146926_(p.xRot);
        player.m_6853_(p.onGround);
    }
    /** handlePlayerCommand: the shift key held down or let go on the client crouches the player or stands it up. */
    @Override public void m_5964_(ServerboundPlayerCommandPacket p) { player.m_20260_(p.action == ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY); }
    /**
     * The reason is ignored here; the host sends it to the client.
     */
    public void m_9942_(net.minecraft.network.chat.Component reason) { player.disconnect(); }
    public MinecraftServer server() { return server; }
}
