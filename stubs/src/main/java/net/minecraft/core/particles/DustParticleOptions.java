// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final Vector3f f_175787_ = new Vector3f(1, 0, 0);
    public static final DustParticleOptions f_123656_ = new DustParticleOptions(f_175787_, 1.0F);
    protected final Vector3f color;
    protected final float scale;
    /**
     * Scale is stored as given, while the game clamps it to 0.01–4.0.
     */
    public DustParticleOptions(Vector3f color, float scale) { this.color = color; this.scale = scale; }
    public Vector3f m_252837_() { return color; }
    public float m_175813_() { return scale; }
    @Override public ParticleType<?> m_6012_() { return ParticleTypes.f_123811_; }
}
