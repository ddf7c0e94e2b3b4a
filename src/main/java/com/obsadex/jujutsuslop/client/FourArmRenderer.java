/*
 * Registers the four-arm layer on every player renderer and clears the synced flag map on logout,
 * so flags from one session never reach the next.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.PerfectBodySync;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public class FourArmRenderer {

    /**
     * This nested class has no bus argument, so it listens on the game event bus rather than the
     * mod bus the outer class uses.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
    public static final class Connection {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
            PerfectBodySync.MAP.clear();
        }
    }

    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            // Renderers that are not player renderers are skipped, and the Object cast lets the
            // pattern test compile.
            if ((Object) event.getSkin(skin) instanceof PlayerRenderer pr) {
                pr.m_115326_(new FourArmLayer(pr));
            }
        }
    }
}
