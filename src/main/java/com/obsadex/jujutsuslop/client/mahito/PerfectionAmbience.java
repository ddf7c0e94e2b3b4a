package com.obsadex.jujutsuslop.client.mahito;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * <b>Mahito's Self‑Embodiment of Perfection — ambience.</b>
 *
 * <p>While the camera is inside a fresh scene, a few drifting dust motes and an occasional extra
 * particle are spawned around it, only at points that are themselves inside the scene.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class PerfectionAmbience {

  // Gentle cotton-candy dust, nudged slowly upward.
  private static final DustColorTransitionOptions[] MOTES = {
      new DustColorTransitionOptions(new Vector3f(0.55f, 0.24f, 0.95f), new Vector3f(0.95f, 0.45f, 0.85f), 0.45f),
      new DustColorTransitionOptions(new Vector3f(0.36f, 0.14f, 0.72f), new Vector3f(0.70f, 0.40f, 1.00f), 0.60f),
      new DustColorTransitionOptions(new Vector3f(0.80f, 0.60f, 1.00f), new Vector3f(0.45f, 0.18f, 0.80f), 0.30f),
  };

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent e) {
    Minecraft mc = Minecraft.m_91087_();
    // Runs once per client tick, only at END, with a loaded level, while not paused and while at
    // least one scene exists; otherwise it returns before touching the camera.
    if (e.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.m_91104_() || PerfectionScene.SCENES.isEmpty()) return;
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    for (PerfectionScene.Scene s : PerfectionScene.SCENES.values()) {
      // Stale scenes and scenes with an empty boundary are skipped, so a scene spawns nothing once
      // it is no longer fresh.
      if (!PerfectionScene.fresh(s) || s.boundary.isEmpty()) continue;
      if (!s.inside(cam)) continue;
      double age = s.age(0);
      if (age < 1.5) continue;       // nothing appears while the scene is still young
      RandomSource r = mc.f_91073_.f_46441_;
      int burst = age < 4.0 ? 1 : 3; // a gentle handful of motes per tick at most
      for (int i = 0; i < burst; i++) {
        // Candidate points fill a box 28 by 16 by 28 blocks centred on the camera, so each axis
        // offset is within ±14, ±8 and ±14; points outside the scene are dropped, not retried.
        Vec3 p = cam.m_82520_((r.m_188500_() - 0.5) * 28, (r.m_188500_() - 0.5) * 16, (r.m_188500_() - 0.5) * 28);
        if (!s.inside(p)) continue;
        // Upward speed ranges from 0.012 to just under 0.032 per tick.
        mc.f_91073_.m_7106_(MOTES[r.m_188503_(MOTES.length)], p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.012 + r.m_188500_() * 0.020, 0);
      }
      // Occasionally one extra stationary particle a little closer to the camera.
      if (r.m_188503_(3) == 0) {
        Vec3 p = cam.m_82520_((r.m_188500_() - 0.5) * 20, (r.m_188500_() - 0.5) * 10, (r.m_188500_() - 0.5) * 20);
        if (s.inside(p)) mc.f_91073_.m_7106_(ParticleTypes.f_123771_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
      }
      // Only the first scene containing the camera produces particles, even when scenes overlap.
      break; // one scene at a time
    }
  }

  private PerfectionAmbience() {
  }
}
