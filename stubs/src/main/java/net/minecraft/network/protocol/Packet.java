// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /**
     * Writes nothing, unlike the game's packets.
     */
    default void m_5779_(FriendlyByteBuf buf) {}
    default void m_5797_(T listener) {}
}
