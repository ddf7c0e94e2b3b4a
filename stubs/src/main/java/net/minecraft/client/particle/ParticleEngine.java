// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.particle;

/**
 * A type with no provider, or whose provider returns null, still gets a stored particle that does
 * nothing here, where Minecraft adds none and returns null; sprite providers always get the
 * missing sprite.
 */
public class ParticleEngine {
    private final java.util.Map<net.minecraft.core.particles.ParticleType<?>, ParticleProvider<?>> providers = new java.util.HashMap<>();
    public final java.util.List<Particle> particles = new java.util.ArrayList<>();
    public <T extends net.minecraft.core.particles.ParticleOptions> void register(net.minecraft.core.particles.ParticleType<T> type, ParticleProvider<T> provider) { providers.put(type, provider); }
    public <T extends net.minecraft.core.particles.ParticleOptions> void register(net.minecraft.core.particles.ParticleType<T> type, SpriteParticleRegistration<T> reg) { providers.put(type, reg.m_107419_(SpriteSet.EMPTY)); }
    @SuppressWarnings("unchecked")
    public Particle m_107370_(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<net.minecraft.core.particles.ParticleOptions> p = (ParticleProvider<net.minecraft.core.particles.ParticleOptions>) providers.get(options.m_6012_());
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
        Particle particle = p == null ? null : p.m_6966_(options, level, x, y, z, dx, dy, dz);
        if (particle == null) particle = new Plain(level, x, y, z, dx, dy, dz);
        m_107344_(particle);
        return particle;
    }
    public void m_107344_(Particle p) { particles.add(p); }
    public void m_107388_() { particles.removeIf(p -> { p.m_5989_(); return !p.m_107276_(); }); }
    public void tick() { m_107388_(); }
    private static final class Plain extends Particle {
        Plain(net.minecraft.client.multiplayer.ClientLevel l, double x, double y, double z, double dx, double dy, double dz) { super(l, x, y, z, dx, dy, dz); }
        public void m_5744_(com.mojang.blaze3d.vertex.VertexConsumer c, net.minecraft.client.Camera cam, float pt) { }
        public ParticleRenderType m_7556_() { return ParticleRenderType.f_107434_; }
    }
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends net.minecraft.core.particles.ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }
}
