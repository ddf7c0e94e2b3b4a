// Stand-in for the host (the portal mod): only what the mod calls.
package qouteall.imm_ptl.core.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

public class PacketRedirection {
    /**
     * Nothing is sent in this stub, while the portal mod delivers the packet tagged with the given
     * dimension.
     */
    public static void sendRedirectedPacket(ServerGamePacketListenerImpl connection, Packet<?> packet, ResourceKey<Level> dimension) {}
}
