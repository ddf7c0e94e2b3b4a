/*
 * Holds the single Naoya player renderer, built on the mod bus when entity layers are added and
 * exposed through renderer(). It also clears NaoyaForm.CLIENT_FORMS on logout, delivered on
 * Forge's default game bus. If building the renderer throws, the field stays null, so callers of
 * renderer() must treat null as having no Naoya renderer.
 */
package com.obsadex.jujutsuslop.client.naoya;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.naoya.NaoyaForm;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NaoyaClient {
  private static NaoyaPlayerRenderer renderer;

  private NaoyaClient() {}

  public static NaoyaPlayerRenderer renderer() {
    return renderer;
  }

  @SubscribeEvent
  public static void renderers(EntityRenderersEvent.AddLayers event) {
    // Cleared before building, so a failed rebuild leaves null rather than the renderer from an
    // earlier load.
    renderer = null;
    try {
      renderer = new NaoyaPlayerRenderer(event.getContext());
    } catch (Exception failure) {
      JujutsuSlop.LOGGER.error("Naoya asset load failed; preserving vanilla player renderer", failure);
    }
  }

  @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
  public static final class Connection {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      NaoyaForm.CLIENT_FORMS.clear();
    }
  }
}
