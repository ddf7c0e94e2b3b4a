/*
 * Client-only event hooks: on the mod bus it registers GarudaCompanionRenderer for the
 * GARUDA_COMPANION entity type and sets the shared renderer reference to null when layers are
 * added, and a nested subscriber empties YukiForm.CLIENT_FORMS when the client logs out.
 */
package com.obsadex.jujutsuslop.client.yuki;

import com.obsadex.jujutsuslop.ModEntities;
import com.obsadex.jujutsuslop.yuki.YukiForm;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side registration for the Garuda entity renderer and Yuki form state. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YukiClient {
    private static YukiPlayerRenderer renderer;

    private YukiClient() {}

    public static YukiPlayerRenderer renderer() { return renderer; }

    @SubscribeEvent
    public static void entities(final EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the constructor reference fit registerEntityRenderer's
        // generic signature.
        event.registerEntityRenderer((EntityType) ModEntities.GARUDA_COMPANION.get(), GarudaCompanionRenderer::new);
    }

    @SubscribeEvent
    public static void renderers(final EntityRenderersEvent.AddLayers event) {
        renderer = null;
    }

    /**
     * With no bus argument this nested class subscribes on the Forge event bus, not the mod bus
     * the outer class uses.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
    public static final class Connection {
        @SubscribeEvent
        public static void logout(final ClientPlayerNetworkEvent.LoggingOut event) {
            YukiForm.CLIENT_FORMS.clear();
        }
    }
}
