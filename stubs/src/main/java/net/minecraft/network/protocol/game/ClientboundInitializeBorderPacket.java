// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.network.protocol.Packet;

public class ClientboundInitializeBorderPacket implements Packet<ClientGamePacketListener> {
    public final WorldBorder border;
    /**
     * Keeps the live border; the game copies its values.
     */
    public ClientboundInitializeBorderPacket(WorldBorder border) { this.border = border; }
}
