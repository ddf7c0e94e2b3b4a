/*
 * Registers SukunaRenderer for the RYOMEN_SUKUNA entity type on the MOD bus, where
 * RegisterRenderers is posted; the constructor reference means the mesh loads only when the
 * renderer is built.
 */
package com.obsadex.jujutsuslop.client.sukuna;

import com.obsadex.jujutsuslop.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the Ryomen Sukuna renderer. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SukunaClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.RYOMEN_SUKUNA.get(), SukunaRenderer::new);
    }
}
