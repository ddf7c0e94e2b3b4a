// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    void handleUpdateMobEffect(ClientboundUpdateMobEffectPacket packet);
    void handleRemoveMobEffect(ClientboundRemoveMobEffectPacket packet);
}
