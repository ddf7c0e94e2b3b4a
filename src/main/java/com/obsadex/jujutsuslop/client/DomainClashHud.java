/*
 * Shows the domain clash panel on the client. receive keeps the latest packet, records sharp
 * stability drops as impacts and estimates per-second rates from a rolling window of samples.
 * render runs after the GUI each frame, updates the smoothed display values from the packet, and
 * hands everything to draw with settings freshly loaded from config. drawSample pushes synthetic
 * animated values through the same draw path. logout clears the packet so nothing is drawn
 * afterwards.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.client.hud.HudWidgets;
import com.obsadex.jujutsuslop.gui.HudLayoutScreen;
import com.obsadex.jujutsuslop.network.PacketDomainClash;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class DomainClashHud {
  private static PacketDomainClash state = PacketDomainClash.EMPTY;
  /**
   * These are nanosecond timestamps: the last packet arrival (used for the four-second staleness
   * cut-off), the last rendered frame, and the last impact.
   */
  private static long received, frame, impactAt;
  private static float impactStrength;
  /**
   * Display values that trail the packet values between frames. They are snapped to the packet
   * values at the start of each clash.
   */
  private static float own, other, shell, pressure = .5F, momentum;
  // Recent samples (time, stability, opposing, pressure) used to estimate rates of change.
  private static final ArrayDeque<double[]> history = new ArrayDeque<>();
  private static double ownRate, otherRate, pull;

  private DomainClashHud() {}

  public static void receive(PacketDomainClash next) {
    // An impact needs two active packets in a row with stability falling by at least 4. A fall of
    // 10 gives strength 0.5, and a fall of 20 or more gives 1.
    if (state.active() && next.active() && state.stability() - next.stability() >= 4) {
      impactAt = System.nanoTime();
      impactStrength = Math.min(1F, (state.stability() - next.stability()) / 20F);
    }
    // The first packet after an inactive state starts a fresh clash, so stale samples and rates
    // are discarded.
    if (!state.active()) {
      own = next.stability();
      other = next.opposing();
      shell = next.shell();
      pressure = next.pressure();
      momentum = next.momentum();
      history.clear();
      pull = ownRate = otherRate = 0;
    }
    state = next;
    received = System.nanoTime();
    double now = received / 1_000_000_000.0;
    history.addLast(new double[] { now, next.stability(), next.opposing(), next.pressure() });
    while (history.size() > 2 && now - history.peekFirst()[0] > 1.5) history.pollFirst();
    double[] first = history.peekFirst();
    double span = now - first[0];
    // Rates are only refreshed once the window spans more than a quarter second; until then the
    // previous rates stay. Stability going from 60 to 54 over 0.5 s gives an ownRate of -12 per
    // second.
    if (span > 0.25) {
      ownRate = (next.stability() - first[1]) / span;
      otherRate = (next.opposing() - first[2]) / span;
      pull = (next.pressure() - first[3]) / span;
    }
  }

  @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) { state = PacketDomainClash.EMPTY; frame = 0; history.clear(); }

  @SubscribeEvent public static void render(RenderGuiEvent.Post e) {
    Minecraft mc = Minecraft.m_91087_();
    long now = System.nanoTime();
    if (!state.active() || mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
        || mc.f_91074_.m_5833_() || now - received > 4_000_000_000L) return;
    if (mc.f_91080_ instanceof HudLayoutScreen) return;
    // Frame-rate independent smoothing factor, with the frame gap capped at 0.1 s. A 16 ms gap
    // gives about 0.148, and the cap (also hit when frame is 0 after logout) gives at most about
    // 0.632.
    float step = (float) (1 - Math.exp(-Math.min(0.1, (now - frame) / 1e9) * 10));
    frame = now;
    own = net.minecraft.util.Mth.m_14179_(step, own, state.stability());
    other = net.minecraft.util.Mth.m_14179_(step, other, state.opposing());
    shell = net.minecraft.util.Mth.m_14179_(step, shell, state.shell());
    pressure = net.minecraft.util.Mth.m_14179_(step, pressure, state.pressure());
    momentum = net.minecraft.util.Mth.m_14179_(step, momentum, state.momentum());
    // Shake strength falls linearly to zero over 650 ms. At 325 ms after an impact of strength 0.5
    // it is 0.25.
    double impact = Math.max(0, 1 - (now - impactAt) / 650_000_000.0) * impactStrength;
    Window w = mc.m_91268_();
    draw(e.getGuiGraphics(), w.m_85445_(), w.m_85446_(), now / 1e9,
        own, other, state.shell() < 0 ? -1 : shell,
        pressure, momentum, pull,
        state.opponent(), state.count(), impact, ownRate, otherRate,
        com.obsadex.jujutsuslop.client.DomainClashHudSettings.load());
  }

  public static void draw(GuiGraphics g, int sw, int sh, double t, double own, double other,
      double shell, double pressure, double momentum, double pull, String opponent, int count,
      double impact, double ownRate, double otherRate, DomainClashHudSettings settings) {
    if (settings.opacity() <= 0) return;
    com.obsadex.jujutsuslop.client.DomainClashHudSettings.Bounds b = settings.bounds(sw, sh);
    g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc();
    RenderSystem.setShaderColor(1F,1F,1F,(float)settings.opacity());
    g.m_280168_().m_85836_();
    g.m_280168_().m_85837_(b.x(), b.y(), 0); g.m_280168_().m_85841_((float)b.scale(), (float)b.scale(), 1);
    if (impact > 0) g.m_280168_().m_85837_(Math.sin(t * 105) * impact * 2.2, Math.cos(t * 87) * impact * 1.1, 0);
    HudWidgets.clash(g, t, own, other, shell, net.minecraft.util.Mth.m_14008_(pressure, 0, 1), net.minecraft.util.Mth.m_14008_(momentum,0,1), pull, opponent, count, impact, ownRate, otherRate);
    // Resets the shader colour so the opacity tint does not carry into later GUI drawing.
    g.m_280262_(); g.m_280168_().m_85849_(); RenderSystem.setShaderColor(1F,1F,1F,1F); RenderSystem.enableDepthTest();
  }

  public static void drawSample(GuiGraphics g, int sw, int sh, double t, com.obsadex.jujutsuslop.client.DomainClashHudSettings settings) {
    double p = .5 + .11 * Math.sin(t * .8) + .03 * Math.sin(t * 2.3);
    // pull is the exact time derivative of p, matching how receive computes pull as the rate of
    // change of pressure.
    double pull = .088 * Math.cos(t * .8) + .069 * Math.cos(t * 2.3);
    draw(g, sw, sh, t, 68 + 6 * Math.sin(t * .5), 54 + 5 * Math.cos(t * .4), 62, p, Math.max(0, (p - .52) * 4), pull, "Ryomen Sukuna", 1, 0, -1.4, -2.2, settings);
  }
}
