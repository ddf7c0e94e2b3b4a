/*
 * Registers the sms_lightning_3d shader with vertex format f_85819_ during RegisterShadersEvent on
 * the mod bus, and stores the loaded instance in SHADER through the registration callback.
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

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SmsLightningShader {
    /**
     * Set by the callback passed to registerShader. It stays null if construction throws an
     * IOException, which is logged instead.
     */
    public static ShaderInstance SHADER;

    private SmsLightningShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(
                            event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "sms_lightning_3d"),
                            DefaultVertexFormat.f_85819_
                    ),
                    shader -> SHADER = shader
            );
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register 3D SMS lightning shader", e);
        }
    }
}
