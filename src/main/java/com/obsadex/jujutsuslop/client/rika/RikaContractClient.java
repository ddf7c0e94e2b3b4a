/*
 * Keeps the client's view of the contract timer: packets set a remaining tick count, render
 * extrapolates it from the game clock, ends it on expiry or after 3.5 seconds without a sync,
 * plays a 3.7 severing phase and fades the overlay. All state is static; drawSample feeds the same
 * drawer fixed values.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.obsadex.jujutsuslop.client.ActiveAbilityHud;
import com.obsadex.jujutsuslop.gui.HudLayoutScreen;
import com.obsadex.jujutsuslop.network.PacketRikaContract;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Tracks the Rika contract timer from server packets and renders its HUD overlay. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class RikaContractClient {
  private static boolean bound;
  private static double base, partialAtSync; private static long syncGameTime, syncNanos;
  /**
   * startedAt and severedAt use the ActiveAbilityHud.time() clock; severedAt is -1 when no
   * severing is playing.
   */
  private static int duration = 6000, recovery; private static double startedAt = -100, severedAt = -1, fade;
  private static long lastFrame = System.nanoTime();

  private RikaContractClient() {}

  public static void receive(PacketRikaContract packet) {
    final Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null) return; final double now = ActiveAbilityHud.time();
    duration = Math.max(1, packet.duration);
    switch (packet.kind) {
      // Kind 0 starts a contract and clears any severing; kind 1 is ignored while severing, and if
      // nothing was bound it binds with startedAt backdated by 1.2.
      case 0 -> { sync(mc, packet.remaining); bound = true; startedAt = now; severedAt = -1; recovery = 0; }
      case 1 -> {
        if (severedAt >= 0) return; if (!bound) { bound = true; startedAt = now - 1.2; } sync(mc, packet.remaining);
      }
      case 2, 3 -> {
        // recovery is stored before the guard, so it updates even when the packet is otherwise
        // ignored; severedAt is set only once per severing.
        recovery = packet.recovery; if (!bound && severedAt < 0) return; if (severedAt < 0) severedAt = now; bound = false;
      }
      default -> { }
    }
  }

  private static void sync(Minecraft mc, int remaining) { base = remaining; syncGameTime = mc.f_91073_.m_46467_(); partialAtSync = mc.getPartialTick(); syncNanos = System.nanoTime(); }
  private static double remaining(Minecraft mc, float partial) {
    // Elapsed ticks include partial ticks: synced at tick 500, partial 0.3, then read at tick 510,
    // partial 0.8, gives 10.5 elapsed, so base 100 leaves 89.5.
    if (mc.f_91073_ == null) return 0; final double elapsed = mc.f_91073_.m_46467_() - syncGameTime + partial - partialAtSync;
    return Math.max(0, base - Math.max(0, elapsed));
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { bound = false; severedAt = -1; fade = 0; }

  public static void render(GuiGraphics graphics, float partial) {
    final Minecraft mc = Minecraft.m_91087_(); final long nowNs = System.nanoTime();
    final double dt = Math.min(.1, (nowNs - lastFrame) / 1.0e9); lastFrame = nowNs; final double now = ActiveAbilityHud.time();
    // No sync for 3.5 seconds of wall time ends the bound state without starting a severing.
    if (bound && nowNs - syncNanos > 3_500_000_000L) bound = false;
    final double rem = bound ? remaining(mc, partial) : 0;
    if (bound && rem <= 0) { bound = false; severedAt = now; recovery = mc.f_91074_ != null && mc.f_91074_.m_7500_() ? 0 : duration * 2; }
    final boolean severing = severedAt >= 0 && now - severedAt < 3.7; if (severedAt >= 0 && !severing) severedAt = -1;
    // Exponential approach, faster in (rate 14) than out (rate 5); one 0.05 s frame from 0 while
    // visible gives 1 - e^-0.7 ≈ 0.50.
    final boolean visible = bound || severing; fade += ((visible ? 1 : 0) - fade) * (1 - Math.exp(-dt * (visible ? 14 : 5)));
    if (fade < .01 || mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) return;
    if (mc.f_91080_ instanceof HudLayoutScreen) return;
    // During severing the alpha passed is forced to 1 instead of the fade value.
    RikaContractHud.draw(graphics, graphics.m_280182_(), graphics.m_280206_(), RikaContractHudSettings.load(), rem, duration, now - startedAt, severing ? now - severedAt : -1, recovery, severing ? 1 : fade, now);
  }

  /** Layout preview uses the real renderer but never creates a running clientside contract. */
  public static void drawSample(GuiGraphics graphics, int width, int height, int mode, double time, RikaContractHudSettings settings) {
    switch (mode) {
      // Mode 0 cycles remaining from 5400 down toward 1400, mode 1 from 200 toward 1; other modes
      // replay a 3.7 severing every 4.6 with nothing drawn between.
      case 0 -> RikaContractHud.draw(graphics, width, height, settings, 5400 - (time * 20 % 4000), 6000.0, 10 + time, -1, 0, 1, time);
      case 1 -> RikaContractHud.draw(graphics, width, height, settings, 200 - (time * 20 % 199), 6000.0, 10 + time, -1, 0, 1, time);
      default -> { final double fs = time % 4.6; if (fs < 3.7) RikaContractHud.draw(graphics, width, height, settings, 0, 6000.0, 10 + time, fs, 12000, 1, time); }
    }
  }

  @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Registration {
    @SubscribeEvent public static void overlays(RegisterGuiOverlaysEvent event) {
      event.registerAboveAll("rika_contract", (gui, g, p, w, h) -> RikaContractClient.render(g, p));
    }
  }
}
