package com.obsadex.jujutsuslop.client.remnant;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A soft rising mote of cursed energy: it drifts, grows briefly, then dissolves. Its colour is
 * set per-particle by the caller tinting the sprite.
 */
public final class CursedMoteParticle extends TextureSheetParticle {
    /**
     * Per-tick angle added in m_5989_; drawn in -0.125 to 0.125.
     */
    private final float spin;
    /**
     * Starting offset, 0 to about 2π, so neighbouring motes sway out of step.
     */
    private final float phase;
    /**
     * Base value kept so the swell in m_5989_ always scales from the start size, never
     * compounding.
     */
    private final float size;

    private CursedMoteParticle(ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ, SpriteSet sprites) {
        super(level, x, y, z, motionX, motionY, motionZ);
        m_108335_(sprites);
        // Random value from 22 up to 43.
        f_107225_ = 22 + f_107223_.m_188503_(22);
        f_107219_ = false;
        f_107226_ = -0.006F;     // weightless, if anything it floats
        f_172258_ = 0.92F;
        f_107215_ = motionX;
        f_107216_ = motionY;
        f_107217_ = motionZ;
        // Random start size from 0.035 to 0.085; copied into size below.
        f_107663_ = 0.035F + f_107223_.m_188501_() * 0.050F;
        size = f_107663_;
        spin = (f_107223_.m_188501_() - 0.5F) * 0.25F;
        phase = f_107223_.m_188501_() * 6.283F;
        // Both start at the same random angle, so the first frame turns by spin alone, not from
        // zero.
        f_107231_ = f_107204_ = f_107223_.m_188501_() * 6.283F;
        f_107230_ = 0;
    }

    @Override
    public int m_6355_(float partialTick) {
        return 0xF000F0;   // full bright: they read as glowing, not as patches of ground
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Stop once the particle has been removed this tick, so a dead mote is not reshaped.
        if (f_107220_) return;
        float life = (float) f_107224_ / (float) f_107225_;
        // Fades in over the first sixth of life (capped at 1) and out as 1 - life². At life 0.5
        // that is 1 × 0.75 × 0.9 = 0.675; at life 1 it is 0.
        f_107230_ = Math.min(1.0F, life * 6.0F) * (1.0F - life * life) * 0.9F;
        // Size is 1× at birth and death and 1.5× at mid-life.
        f_107663_ = size * (1.0F + 0.5F * (float) Math.sin(life * Math.PI));   // gentle swell
        // Keep the previous angle before spinning, so rendering between ticks interpolates
        // smoothly.
        f_107204_ = f_107231_;
        f_107231_ += spin;
        // a slow lazy sway so a cloud of them reads as drifting energy, not falling sand
        float wobble = phase + f_107224_ * 0.25F;
        // The sway nudges motion only in x and z, so it adds no vertical drift.
        f_107215_ += Math.cos(wobble) * 0.0016;
        f_107217_ += Math.sin(wobble) * 0.0016;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double motionX, double motionY, double motionZ) {
            return new CursedMoteParticle(level, x, y, z, motionX, motionY, motionZ, sprites);
        }
    }
}
