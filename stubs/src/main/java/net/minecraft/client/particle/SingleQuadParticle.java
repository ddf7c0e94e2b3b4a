// Stand-in for the host (Minecraft): only what the mod calls; particles move and age, drawing does nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Drawing does nothing here; Minecraft's version draws a quad facing the camera, sized by this
 * quad size.
 */
public abstract class SingleQuadParticle extends Particle {
    protected float f_107663_;
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F; }
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { super(level, x, y, z, dx, dy, dz); f_107663_ = 0.1F * (f_107223_.m_188501_() * 0.5F + 0.5F) * 2.0F; }
    @Override public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) { }
    public float m_5902_(float partialTick) { return f_107663_; }
    @Override public Particle m_6569_(float scale) { f_107663_ *= scale; return super.m_6569_(scale); }
    protected abstract float m_5970_();
    protected abstract float m_5952_();
    protected abstract float m_5951_();
    protected abstract float m_5950_();
}
