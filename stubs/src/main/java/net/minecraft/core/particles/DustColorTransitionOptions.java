// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions extends DustParticleOptions {
    private final Vector3f toColor;
    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) { super(from, scale); this.toColor = to; }
    public Vector3f m_252746_() { return toColor; }
    @Override public ParticleType<?> m_6012_() { return ParticleTypes.f_175836_; }
}
