// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class PostPass implements AutoCloseable {
    public final RenderTarget f_110061_, f_110062_;
    private final EffectInstance effect;
    public PostPass(String name, RenderTarget in, RenderTarget out) { this.effect = new EffectInstance(name); this.f_110061_ = in; this.f_110062_ = out; }
    public EffectInstance m_110074_() { return effect; }
    public EffectInstance getEffect() { return effect; }
    /**
     * Runs no shader, unlike the real pass.
     */
    public void m_110065_(float time) { }
    @Override public void close() { }
}
