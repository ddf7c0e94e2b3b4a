/*
 * Registers TigerFuneralRenderer, on the client side only, as the renderer for the TIGER_FUNERAL
 * entity type when the mod event bus fires the renderer registration event.
 */
package com.obsadex.jujutsuslop.client.tiger;

import com.obsadex.jujutsuslop.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TigerClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.TIGER_FUNERAL.get(), TigerFuneralRenderer::new);
    }
}
