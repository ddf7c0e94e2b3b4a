// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.network.protocol.Packet;

public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    /**
     * The attributes are dropped; the game's packet copies them.
     */
    public ClientboundUpdateAttributesPacket(int id, Collection<AttributeInstance> attributes) { this.id = id; }
}
