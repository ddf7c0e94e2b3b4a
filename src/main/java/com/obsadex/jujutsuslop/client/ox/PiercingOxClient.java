/*
 * Registers PiercingOxRenderer as the client-side renderer for the PIERCING_OX entity type when
 * the mod event bus fires renderer registration.
 */
package com.obsadex.jujutsuslop.client.ox;

import com.obsadex.jujutsuslop.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PiercingOxClient {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Each renderer built here loads the mesh in its constructor, so a bad mesh resource
        // surfaces as an IllegalStateException.
        e.registerEntityRenderer(ModEntities.PIERCING_OX.get(), PiercingOxRenderer::new);
    }
}
