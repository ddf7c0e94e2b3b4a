/*
 * Holds the client's single PartialRikaMesh, rebuilding it on every client resource reload and
 * handing it bone draw calls. The outer class listens on the mod bus for reload registration,
 * while the nested Connection, with no bus given, listens on the default Forge bus and clears
 * client appearance state on logout.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoBone;

/** Owns the client-only Partial Rika mesh, reloaded with resources. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PartialRikaClient {
  /**
   * Volatile so a reload's result is visible to other threads reading it; null until a load
   * succeeds and again after any failed load.
   */
  private static volatile PartialRikaMesh mesh;

  private PartialRikaClient() {}

  @SubscribeEvent
  public static void reload(RegisterClientReloadListenersEvent event) {
    event.registerReloadListener(new SimplePreparableReloadListener<PartialRikaMesh>() {
      @Override protected PartialRikaMesh m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        // A failure is logged and becomes null, which the override below stores, so ready() turns
        // false and render returns false.
        try { return new PartialRikaMesh(manager); }
        catch (Exception e) {
          JujutsuSlop.LOGGER.error("Partial Rika mesh failed to load; retaining native visuals", e);
          return null;
        }
      }

      @Override protected void m_5787_(PartialRikaMesh value, ResourceManager manager, ProfilerFiller profiler) {
        mesh = value;
      }
    });
  }

  public static boolean ready() { return mesh != null; }

  public static boolean render(Entity entity, GeoBone bone, PoseStack pose, MultiBufferSource bufferSource, float partialTick,
      int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    // Read once so a concurrent reload cannot swap the mesh between the null check and the draw.
    final PartialRikaMesh current = mesh;
    if (current == null) return false;
    if (!bone.isHidden()) current.render(entity, bone, pose, bufferSource, partialTick, packedLight, packedOverlay,
        red, green, blue, alpha);
    // True whenever a mesh is loaded, even for a hidden bone that draws nothing; false only when
    // no mesh exists.
    return true;
  }

  @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
  public static final class Connection {
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
      PartialRikaAppearance.clearClient();
    }
  }
}
