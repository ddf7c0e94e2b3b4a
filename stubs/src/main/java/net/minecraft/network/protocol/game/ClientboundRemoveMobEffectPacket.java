// Stand-in for the host (Minecraft): the packet that takes an effect off an entity on the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffect;

public class ClientboundRemoveMobEffectPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final MobEffect effect;
    public ClientboundRemoveMobEffectPacket(int id, MobEffect effect) { this.id = id; this.effect = effect; }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleRemoveMobEffect(this); }
}
