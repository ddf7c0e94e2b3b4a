// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.network.protocol.Packet;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final MobEffectInstance effect;
    /** The packet holds the effect as it is when sent, as the host's written packet does. */
    public ClientboundUpdateMobEffectPacket(int id, MobEffectInstance effect) { this.id = id; this.effect = new MobEffectInstance(effect); }
    @Override public void m_5797_(ClientGamePacketListener listener) { listener.handleUpdateMobEffect(this); }
}
