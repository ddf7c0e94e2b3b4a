/*
 * Registers three particle types on a deferred register under the jujutsuslop namespace; each
 * field is a handle whose get() works only after registration has run.
 */
package com.obsadex.jujutsuslop;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Custom particle types:
 *   • SOLID_SQUARE
 *   • JAGGED_SPARK
 *   • CURSED_MOTE
 */
public class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "jujutsuslop");

    /**
     * All three pass false to SimpleParticleType, so they share one setting, and each carries no
     * data beyond its type.
     */
    public static final RegistryObject<SimpleParticleType> SOLID_SQUARE =
            PARTICLES.register("solid_square", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> JAGGED_SPARK =
            PARTICLES.register("jagged_spark", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CURSED_MOTE =
            PARTICLES.register("cursed_mote", () -> new SimpleParticleType(false));
}
