/*
 * Spawns black dust plus two other particle types at the entity's position, raised by half of
 * m_20206_() above m_20186_(). The counts scale with CSM_PARTICLE_DENSITY, and the death burst
 * uses larger counts, spreads and speeds than the manifestation burst.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.ModConfigs;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/** Burst particles for spirit manifestation and death, scaled by the configured density. */
public final class CsmSpiritParticles {
    private CsmSpiritParticles() {}

    /** Black dust burst when a spirit is manifested. */
    public static void manifestationBurst(ServerLevel level, Entity entity) {
        double density = ModConfigs.CSM_PARTICLE_DENSITY.get();
        // A density of zero or less skips the burst entirely, so scaled is only reached with a
        // positive density.
        if (density <= 0.0D) return;
        double x = entity.m_20185_();
        double y = entity.m_20186_() + entity.m_20206_() * 0.5D;
        double z = entity.m_20189_();
        // The all-zero colour vector gives black dust, with size 3 here against 4 for the death
        // burst.
        level.m_8767_(new DustParticleOptions(new Vector3f(0, 0, 0), 3.0F),
            x, y, z, scaled(35, density), 0.35D, 0.45D, 0.35D, 0.12D);
        level.m_8767_(ParticleTypes.f_123746_, x, y, z,
            scaled(12, density), 0.25D, 0.35D, 0.25D, 0.07D);
    }

    /** Larger black dust burst when a spirit dies. */
    public static void deathReleaseBurst(ServerLevel level, Entity entity) {
        double density = ModConfigs.CSM_PARTICLE_DENSITY.get();
        if (density <= 0.0D) return;
        double x = entity.m_20185_();
        double y = entity.m_20186_() + entity.m_20206_() * 0.5D;
        double z = entity.m_20189_();
        level.m_8767_(new DustParticleOptions(new Vector3f(0, 0, 0), 4.0F),
            x, y, z, scaled(180, density), 1.8D, 2.1D, 1.8D, 0.32D);
        level.m_8767_(ParticleTypes.f_123746_, x, y, z,
            scaled(75, density), 1.5D, 1.8D, 1.5D, 0.22D);
        level.m_8767_(ParticleTypes.f_123745_, x, y, z,
            scaled(35, density), 1.1D, 1.4D, 1.1D, 0.16D);
    }

    private static int scaled(int full, double density) {
        // Rounds full times density but never returns less than 1: 35 at density 0.5 gives 18
        // (17.5 rounded up), and at 0.01 it gives 1.
        return Math.max(1, (int)Math.round(full * density));
    }
}
