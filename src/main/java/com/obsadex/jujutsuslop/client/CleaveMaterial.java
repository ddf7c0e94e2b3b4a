/*
 * Loads the "cleave_cut" shader during shader registration and hands it out through get. get
 * withholds the shader while a shader pack is active or a JVM system property is set, and callers
 * then draw textured animated cuts on the null result.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cleave material: the "cleave_cut" shader. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CleaveMaterial {
    /**
     * Only read through get; the registration callback is its only writer besides the reset below.
     */
    private static ShaderInstance shader;

    private CleaveMaterial() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Cleared first, so a load that throws leaves null rather than the instance from an
        // earlier load.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "cleave_cut"),
                            DefaultVertexFormat.f_85819_),
                    instance -> shader = instance);
        } catch (IOException exception) {
            JujutsuSlop.LOGGER.error("Cleave material unavailable; using textured animated cuts", exception);
        }
    }

    static ShaderInstance get() {
        // No shader while a shader pack is active or the fallback review property is set.
        return !OculusCompat.isShadersActive() && !Boolean.getBoolean("jujutsuslop.cleaveFallbackReview")
                ? shader : null;
    }
}
