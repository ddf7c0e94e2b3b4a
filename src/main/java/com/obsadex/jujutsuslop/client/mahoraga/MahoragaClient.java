/*
 * Registers the Mahoraga entity renderer on the client-only mod event bus, so the renderer is
 * created when renderer registration fires.
 */
package com.obsadex.jujutsuslop.client.mahoraga;

import com.obsadex.jujutsuslop.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="jujutsuslop",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
public final class MahoragaClient {
    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // The constructor reference is the renderer factory; each renderer it builds loads the
        // mesh through its context.
        e.registerEntityRenderer(ModEntities.MAHORAGA.get(),MahoragaRenderer::new);
    }
}
