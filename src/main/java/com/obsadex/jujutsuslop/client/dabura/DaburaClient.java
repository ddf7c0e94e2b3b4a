/*
 * Connects the Dabura client parts to the game and the player animation library. At setup it
 * registers factories for the two per-player animation layers. When renderer layers are added, it
 * reloads both layers' JSON data and builds the custom player renderer. Each of those three steps
 * has its own try block, so one failure is logged without stopping the others. At the start of
 * every client tick it refreshes both layers for each player in the level, and on logout it clears
 * all client-side Dabura maps.
 */
package com.obsadex.jujutsuslop.client.dabura;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.dabura.DaburaAnimations;
import com.obsadex.jujutsuslop.dabura.DaburaBarrage;
import com.obsadex.jujutsuslop.dabura.DaburaFlight;
import com.obsadex.jujutsuslop.dabura.DaburaForm;
import com.obsadex.jujutsuslop.dabura.DaburaPhotonCast;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only setup for Dabura's animations and renderer. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DaburaClient {
    /**
     * Stays null until construction succeeds, and again after a failed rebuild, so callers of
     * renderer() must handle null.
     */
    private static DaburaPlayerRenderer renderer;

    public static DaburaPlayerRenderer renderer() {
        return renderer;
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread rather than during parallel mod
        // setup.
        event.enqueueWork(() -> {
            // The ability layer is registered at priority 2500 and the flight layer at 900, so
            // each player has both layers at distinct priorities.
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    DaburaAnimationLayer.ID, 2500, DaburaAnimationLayer::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                    DaburaFlightAnimation.ID, 900, DaburaFlightAnimation::new);
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.AddLayers event) {
        // Cleared first so that a failed rebuild leaves no renderer from an earlier resource load.
        renderer = null;
        try {
            DaburaAnimationLayer.reload(event.getContext().m_174026_());
        } catch (Exception error) {
            JujutsuSlop.LOGGER.error("Dabura animation reload failed", error);
        }
        try {
            DaburaFlightAnimation.reload(event.getContext().m_174026_());
        } catch (Exception error) {
            JujutsuSlop.LOGGER.error("Dabura flight pose reload failed", error);
        }
        try {
            // A failed load disables only the Dabura renderer.
            renderer = new DaburaPlayerRenderer(event.getContext());
        } catch (Exception error) {
            JujutsuSlop.LOGGER.error("Dabura asset load failed; preserving vanilla player renderer", error);
        }
    }

    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
    public static final class Connection {
        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            // The tick event fires in two phases, so filtering on START refreshes each layer once
            // per tick.
            if (event.phase != TickEvent.Phase.START) return;
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            for (AbstractClientPlayer player : level.m_6907_()) {
                // The instanceof checks also skip players whose associated data holds no layer
                // under the ID.
                IAnimation layer = PlayerAnimationAccess.getPlayerAssociatedData(player).get(DaburaAnimationLayer.ID);
                if (layer instanceof DaburaAnimationLayer dabura) dabura.refresh();
                IAnimation flight = PlayerAnimationAccess.getPlayerAssociatedData(player).get(DaburaFlightAnimation.ID);
                if (flight instanceof DaburaFlightAnimation animation) animation.refresh();
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Drops every client copy of Dabura state so nothing from one connection leaks into
            // the next.
            DaburaForm.CLIENT_FORMS.clear();
            DaburaAnimations.CLIENT.clear();
            DaburaFlight.clearClient();
            DaburaPhotonCast.CLIENT.clear();
            DaburaPhotonCast.CLIENT_PLANS.clear();
            DaburaBarrage.CLIENT.clear();
            DaburaBarrage.CLIENT_RAYS.clear();
        }
    }
}
