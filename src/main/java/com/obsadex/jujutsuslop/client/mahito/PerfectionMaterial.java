/*
 * Frees the renderer, rig and per-scene state built on the old shaders, then loads the scene,
 * boundary and haze shaders. Each is stored in its static field by its callback. An IOException
 * from any of them clears all three and is logged.
 */
package com.obsadex.jujutsuslop.client.mahito;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the three Perfection shaders. If loading fails they are left null.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PerfectionMaterial {
    /**
     * Set only through the registration callbacks below.
     */
    static ShaderInstance scene;
    static ShaderInstance boundary;
    static ShaderInstance haze;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        // Shaders are re-registered on every resource reload; drop render state built against the old ones.
        PerfectionRenderer.release();
        PerfectionRig.reset();
        for (PerfectionScene.Scene scene : PerfectionScene.SCENES.values()) {
            scene.pose = null;
            // Closing releases the field's vertex buffer; dropping the reference alone would leave
            // it open.
            if (scene.field != null) scene.field.close();
            scene.field = null;
        }
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "perfection_scene"), DefaultVertexFormat.f_85818_), s -> scene = s);
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "perfection_boundary"), DefaultVertexFormat.f_85818_), s -> boundary = s);
            // Haze uses a different vertex format from the other two.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "perfection_haze"), DefaultVertexFormat.f_85814_), s -> haze = s);
        } catch (IOException e) {
            // Clearing all three means one failure leaves no mix of old and new shaders.
            scene = null;
            boundary = null;
            haze = null;
            JujutsuSlop.LOGGER.error("Perfection scene shaders unavailable", e);
        }
    }
}
