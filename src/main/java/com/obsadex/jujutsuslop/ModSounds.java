/*
 * Registers four sound events whose ResourceLocation matches their registry name. It also offers
 * playShrineHit, so server code can play one of them at a point without repeating the full call.
 */
package com.obsadex.jujutsuslop;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Sound events registered under the jujutsuslop namespace.
 */
public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "jujutsuslop");

    /**
     * Each supplier builds its event from a ResourceLocation with the same namespace and path as
     * the registration name, so the two never diverge.
     */
    public static final RegistryObject<SoundEvent> WORLD_CUT =
            SOUNDS.register("world_cut", () -> SoundEvent.m_262824_(
                    new ResourceLocation("jujutsuslop", "world_cut")));

    public static final RegistryObject<SoundEvent> HITEN_WIND =
            SOUNDS.register("hiten_wind", () -> SoundEvent.m_262824_(
                    new ResourceLocation("jujutsuslop", "hiten_wind")));

    public static final RegistryObject<SoundEvent> SMS_SPARK =
            SOUNDS.register("sms_spark", () -> SoundEvent.m_262824_(
                    new ResourceLocation("jujutsuslop", "sms_spark")));

    public static final RegistryObject<SoundEvent> SHRINE_HIT =
            SOUNDS.register("shrine_hit", () -> SoundEvent.m_262824_(
                    new ResourceLocation("jujutsuslop", "shrine_hit")));

    /** Plays the shrine hit sound at the given position (0.8 volume). */
    public static void playShrineHit(ServerLevel level, Vec3 center) {
        // The first argument is null, and the coordinates are center's three components.
        // SHRINE_HIT.get() only works once the register has fired, and SoundSource.PLAYERS files
        // the sound under the players volume category.
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SHRINE_HIT.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    private ModSounds() {}
}
