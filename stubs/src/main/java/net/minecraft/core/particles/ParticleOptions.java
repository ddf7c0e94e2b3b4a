// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
    default ParticleType<?> getType() { return m_6012_(); }
    /**
     * This writes nothing here; in Minecraft each options type writes its own data.
     */
    default void m_7711_(FriendlyByteBuf buf) {}
    default String m_5942_() { return String.valueOf(m_6012_()); }
}
