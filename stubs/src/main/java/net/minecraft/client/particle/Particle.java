// Stand-in for the host (Minecraft): only what the mod calls; particles move and age, drawing does nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected final ClientLevel f_107208_;
    protected double f_107209_, f_107210_, f_107211_, f_107212_, f_107213_, f_107214_, f_107215_, f_107216_, f_107217_;
    protected boolean f_107218_, f_107219_ = true, f_107205_, f_107220_, f_172259_;
    protected float f_107221_ = 0.6F, f_107222_ = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_, f_107225_;
    protected float f_107226_, f_107227_ = 1.0F, f_107228_ = 1.0F, f_107229_ = 1.0F, f_107230_ = 1.0F, f_107231_, f_107204_, f_172258_ = 0.98F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level; m_107264_(x, y, z);
        f_107209_ = x; f_107210_ = y; f_107211_ = z;
        f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }
    public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        f_107215_ = dx; f_107216_ = dy; f_107217_ = dz;
    }
    public Particle m_107268_(float f) { f_107215_ *= f; f_107216_ = (f_107216_ - 0.1) * f + 0.1; f_107217_ *= f; return this; }
    public void m_172260_(double dx, double dy, double dz) { f_107215_ = dx; f_107216_ = dy; f_107217_ = dz; }
    public Particle m_6569_(float scale) { m_107250_(0.2F * scale, 0.2F * scale); return this; }
    public void m_107253_(float r, float g, float b) { f_107227_ = r; f_107228_ = g; f_107229_ = b; }
    protected void m_107271_(float a) { f_107230_ = a; }
    public void m_107257_(int lifetime) { f_107225_ = lifetime; }
    public int m_107273_() { return f_107225_; }
    public void m_5989_() {
        f_107209_ = f_107212_; f_107210_ = f_107213_; f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) { m_107274_(); return; }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
    }
    public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTick);
    public abstract ParticleRenderType m_7556_();
    public void m_107274_() { f_107220_ = true; }
    protected void m_107250_(float w, float h) { f_107221_ = w; f_107222_ = h; }
    public void m_107264_(double x, double y, double z) { f_107212_ = x; f_107213_ = y; f_107214_ = z; }
    /**
     * Moves by the full delta with no collision against the level, unlike Minecraft, whose move
     * stops at blocks for a particle with physics.
     */
    public void m_6257_(double dx, double dy, double dz) { f_107212_ += dx; f_107213_ += dy; f_107214_ += dz; }
    /**
     * Always returns one fixed light value, whereas Minecraft reads the light at the particle's
     * position.
     */
    protected int m_6355_(float partialTick) { return 15728880; }
    public boolean m_107276_() { return !f_107220_; }
    private AABB bb;
    public void m_107259_(AABB box) { bb = box; }
    public AABB m_107277_() { return bb != null ? bb : new AABB(f_107212_ - f_107221_ / 2, f_107213_, f_107214_ - f_107221_ / 2, f_107212_ + f_107221_ / 2, f_107213_ + f_107222_, f_107214_ + f_107221_ / 2); }
}
