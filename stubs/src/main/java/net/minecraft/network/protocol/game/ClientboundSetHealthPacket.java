// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;


import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    public final float health, saturation;
    public final int food;
    public ClientboundSetHealthPacket(float health, int food, float saturation) { this.health = health; this.food = food; this.saturation = saturation; }
}
