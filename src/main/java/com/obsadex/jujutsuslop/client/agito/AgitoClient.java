/*
 * Registers AgitoRenderer as the renderer for the AGITO entity type when the mod event bus fires
 * the renderer registration event, on the client side only.
 */
package com.obsadex.jujutsuslop.client.agito;

import com.obsadex.jujutsuslop.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AgitoClient {
	@SubscribeEvent
	public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerEntityRenderer(ModEntities.AGITO.get(), AgitoRenderer::new);
	}
}
