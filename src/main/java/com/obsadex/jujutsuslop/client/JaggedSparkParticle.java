/*
 * A texture-sheet particle for lightning sparks that Provider builds with the registered sprite
 * set. The constructor sets its fields and gives it the motion it was spawned with. Each m_5989_
 * call first runs the superclass step, then adds a random kick to each motion component and lowers
 * f_107230_ in proportion to f_107224_ over f_107225_.
 */
package com.obsadex.jujutsuslop.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** A short-lived spark that jumps sideways at random each tick, so a stream of them reads as a jagged arc. */
public final class JaggedSparkParticle extends TextureSheetParticle {
    private JaggedSparkParticle(ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ, SpriteSet sprites) {
        super(level, x, y, z, motionX, motionY, motionZ);
        m_108335_(sprites);
        // f_107225_ is 4 plus a random draw from f_107223_.
        f_107225_ = 4 + f_107223_.m_188503_(4);
        f_107219_ = false;
        f_107226_ = 0F;
        f_172258_ = 0.7F;
        // The three motion fields are assigned straight from the arguments. HitenLightningManager
        // spawns with zero motion, so sparks start still until the per-tick kicks begin.
        f_107215_ = motionX;
        f_107216_ = motionY;
        f_107217_ = motionZ;
        f_107663_ = 0.04F + f_107223_.m_188501_() * 0.04F;
        f_107230_ = 1F;
    }

    @Override
    public int m_6355_(float partialTick) { return 0xF000F0; }

    @Override
    public ParticleRenderType m_7556_() { return ParticleRenderType.f_107431_; }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // When f_107220_ is set after the superclass step, the kicks and fade are skipped.
        if (f_107220_) return;
        // Each component changes by a uniform amount in [-0.06, 0.06) per tick, which is what
        // bends the spark's path.
        f_107215_ += (f_107223_.m_188501_() - 0.5F) * 0.12F;
        f_107216_ += (f_107223_.m_188501_() - 0.5F) * 0.12F;
        f_107217_ += (f_107223_.m_188501_() - 0.5F) * 0.12F;
        // The drop is linear: with f_107225_ at 6 and f_107224_ at 3, f_107230_ becomes 0.5.
        f_107230_ = 1F - (float) f_107224_ / (float) f_107225_;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ) {
            // Every particle shares the provider's single sprite set.
            return new JaggedSparkParticle(level, x, y, z, motionX, motionY, motionZ, sprites);
        }
    }
}
