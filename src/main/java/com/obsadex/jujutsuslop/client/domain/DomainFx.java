package com.obsadex.jujutsuslop.client.domain;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Shared drawing helpers for the domain-expansion pages. The "sea" is the
 * domain_sea shader; everything else projects through BlackFlashFx's camera
 * and draws with DefenseFx's line/dot/beam helpers.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DomainFx {
  public static final int VIOLET = 0xFFA885FF;
  public static final int TEAL = 0xFF6FF0D8;
  public static final int PEARL = 0xFFF1ECFF;
  public static final int GOLD = 0xFFFFD894;

  private static ShaderInstance sea;

  @SubscribeEvent
  public static void onRegisterShaders(RegisterShadersEvent event) {
    try {
      // The vertex format here must match the one used in sea(). Here the format is position plus
      // UV.
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
          new ResourceLocation("jujutsuslop", "domain_sea"), DefaultVertexFormat.f_85817_),
          shader -> sea = shader);
    } catch (IOException e) {
      JujutsuSlop.LOGGER.error("[JSlop] Failed to register domain_sea shader: {}", e.getMessage());
    }
  }

  /**
   * Paint the domain sea across the panel with the domain_sea shader, feeding
   * it the panel camera, mouse, dome, selection and accent color.
   */
  public static void sea(GuiGraphics g, int x, int y, int w, int h, double time, double pulse,
      BlackFlashFx.Camera cam, double mouseX, double mouseY, double[] dome, double[] select,
      int accent, double heaven, double domeY) {
    // sea stays null until registration succeeds. If loading the shader threw, every call takes
    // this fallback path.
    if (sea == null) {
      // Opaque fallback fill when the shader is unavailable.
      g.m_280509_(x, y, x + w, y + h, 0xFF060512);
      return;
    }
    // The GUI batch is flushed first so the earlier draws land before the sea quad, which is
    // issued directly to the tesselator.
    g.m_280262_();
    Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
    double gui = Minecraft.m_91087_().m_91268_().m_85449_();
    // Wrap time to an hour to keep float precision in the shader.
    sea.m_173356_("iTime").m_5985_((float) (time % 3600.0));
    // Pulse is clamped to 0..1 before it is uploaded.
    sea.m_173356_("iPulse").m_5985_((float) Math.max(0, Math.min(1, pulse)));
    sea.m_173356_("iYaw").m_5985_((float) cam.yaw());
    sea.m_173356_("iPitch").m_5985_((float) cam.pitch());
    sea.m_173356_("iDist").m_5985_((float) cam.dist());
    sea.m_173356_("iFocal").m_5985_((float) cam.focal());
    sea.m_173356_("iPanel").m_7971_((float) w, (float) h);
    // Center is the camera's projection center relative to the panel's top-left corner, matching
    // the panel-local coordinates of the quad.
    sea.m_173356_("iCenter").m_7971_((float) (cam.cx() - x), (float) (cam.cy() - y));
    // Resolution is in framebuffer pixels: panel size times the pose scale (m00, m11) times the
    // GUI scale. A 200 px panel at GUI scale 2 with an identity pose gives 400.
    sea.m_173356_("iResolution").m_7971_((float) (w * mat.m00() * gui), (float) (h * mat.m11() * gui));
    // Mouse is normalized to the panel, so 0..1 inside it; the value goes negative or above 1 when
    // the cursor is outside. A zero width or height gives infinity or NaN.
    sea.m_173356_("iMouse").m_7971_((float) ((mouseX - x) / w), (float) ((mouseY - y) / h));
    // dome needs at least 3 entries and select at least 2; shorter arrays throw.
    sea.m_173356_("iDome").m_5889_((float) dome[0], (float) dome[1], (float) dome[2]);
    sea.m_173356_("iSelect").m_7971_((float) select[0], (float) select[1]);
    // Accent is split into 0..1 RGB from an ARGB int; the alpha byte is dropped.
    sea.m_173356_("iAccent").m_5889_(((accent >> 16) & 0xFF) / 255f, ((accent >> 8) & 0xFF) / 255f, (accent & 0xFF) / 255f);
    sea.m_173356_("iLift").m_5985_((float) LIFT);
    // Dome height is shifted by the same lift that P() subtracts, so the shader's dome lines up
    // with the projected geometry when LIFT is not zero.
    sea.m_173356_("iHeaven").m_5985_((float) heaven);
    // Dome height in shader space, offset by the lift like P().
    sea.m_173356_("iDomeY").m_5985_((float) (domeY - LIFT));
    // Blending is turned off so the sea paints the panel opaquely. Depth test is off so the quad
    // cannot be rejected by earlier depth. Both are restored after the draw, and the restore order
    // puts blending back to the default function.
    RenderSystem.setShader(() -> sea);
    RenderSystem.disableDepthTest();
    RenderSystem.disableBlend();
    BufferBuilder bb = Tesselator.m_85913_().m_85915_();
    bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
    // The quad is wound top-left, bottom-left, bottom-right, top-right, with UV (0,0) at the
    // panel's top-left.
    bb.m_252986_(mat, x, y, 0).m_7421_(0f, 0f).m_5752_();
    bb.m_252986_(mat, x, y + h, 0).m_7421_(0f, 1f).m_5752_();
    bb.m_252986_(mat, x + w, y + h, 0).m_7421_(1f, 1f).m_5752_();
    bb.m_252986_(mat, x + w, y, 0).m_7421_(1f, 0f).m_5752_();
    Tesselator.m_85913_().m_85914_();
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    RenderSystem.enableDepthTest();
  }

  /**
   * Vertical world lift for the whole expansion: subtracted from page-local y
   * before projecting, and passed to the shader as iLift.
   */
  public static double LIFT = 0.0;

  /** Project a world point whose y is page-local (0 = seabed plane). */
  public static double[] P(BlackFlashFx.Camera cam, double x, double y, double z) {
    // Returns the camera's projected array. Callers read [0],[1] as panel pixels, [2] as depth
    // (larger is farther, per the sort below), and [3] as a pixels-per-unit scale.
    return cam.project(x, y - LIFT, z);
  }

  private static void seg(BlackFlashFx.Camera cam, double[] a, double[] b, double width, int color, double al) {
    double[] p = P(cam, a[0], a[1], a[2]);
    double[] q = P(cam, b[0], b[1], b[2]);
    DefenseFx.beam(p[0], p[1], q[0], q[1], width, color, al);
  }

  /**
   * A translucent spherical barrier: latitude/longitude shells (the equator
   * drawn widest) with a faint mirrored copy below, three tilted rings
   * nested inside, and a bright heart.
   */
  public static void barrier(GuiGraphics g, BlackFlashFx.Camera cam, double x, double z, double r, double t,
      int color, double appear) {
    DefenseFx.beginGlow(g);
    // Soft inner fill: a large faint sprite reads as enclosed energy.
    double[] c = P(cam, x, r * 0.45, z);
    DefenseFx.dot(c[0], c[1], r * c[3] * 1.8, DefenseFx.alpha(color, 0.10 * appear));
    for (int mirror = 0; mirror < 2; mirror++) {
      double sign = mirror == 0 ? 1.0 : -1.0;
      double fade = (mirror == 0 ? 1.0 : 0.28) * appear;
      // Six latitudes run from 0 to 75 degrees in 15-degree steps, so the pole itself is never
      // drawn as a ring. The mirror pass (sign −1) reuses them below the plane.
      for (int lat = 0; lat <= 5; lat++) {
        double phi = lat * Math.PI / 12; // 0 (equator) up toward the pole
        double rr = Math.cos(phi) * r;
        double yy = Math.sin(phi) * r * sign;
        double[] prev = null;
        for (int i = 0; i <= 48; i++) {
          double a = i * Math.PI / 24 + t * 0.05;
          // Only the mirrored copy wobbles, by up to 0.06 in x.
          double wob = mirror == 1 ? Math.sin(t * 2.0 + i * 0.7) * 0.06 : 0.0; // wobbling mirrored dome
          double[] p = {x + Math.cos(a) * rr + wob, yy, z + Math.sin(a) * rr};
          if (prev != null) seg(cam, prev, p, lat == 0 ? 1.4 : 1.0, color, (lat == 0 ? 0.7 : 0.38) * fade);
          prev = p;
        }
      }
      // Longitude lines: slow meridians turning across the sphere.
      for (int j = 0; j < 16; j++) {
        double a = j * Math.PI / 8 + t * 0.05;
        double[] prev = null;
        for (int i = 0; i <= 12; i++) {
          double phi = i * Math.PI / 24; // equator to pole
          double[] p = {x + Math.cos(a) * Math.cos(phi) * r, Math.sin(phi) * r * sign,
              z + Math.sin(a) * Math.cos(phi) * r};
          if (prev != null) seg(cam, prev, p, 1.0, color, 0.30 * fade);
          prev = p;
        }
      }
    }
    // Orbiting rings nested inside the dome — three tilted orbits.
    for (int ring = 0; ring < 3; ring++) {
      double tilt = 0.5 + ring * 0.55;
      double spin = t * (ring % 2 == 0 ? 0.35 : -0.28);
      double rr = r * (0.45 + ring * 0.12);
      double[] prev = null;
      for (int i = 0; i <= 48; i++) {
        double a = i * Math.PI / 24 + spin;
        // Tilt the ring about the x axis.
        double px = Math.cos(a) * rr;
        double pz = Math.sin(a) * rr;
        // The ring is rotated about the x axis by the tilt angle: z splits into y·sin and z·cos,
        // which preserves the radius.
        double py = pz * Math.sin(tilt);
        pz = pz * Math.cos(tilt);
        double[] p = {x + px, r * 0.5 + py, z + pz};
        if (prev != null) seg(cam, prev, p, 1.1, ring == 1 ? PEARL : color, 0.55 * appear);
        prev = p;
      }
    }
    // Heart: a point of light at the rings' center.
    double[] heart = P(cam, x, r * 0.5, z);
    DefenseFx.dot(heart[0], heart[1], 16.0, DefenseFx.alpha(color, 0.35 * appear));
    DefenseFx.dot(heart[0], heart[1], 3.0, DefenseFx.alpha(0xFFFFFFFF, 0.9 * appear));
    DefenseFx.endGlow();
  }

  /**
   * A hovering obelisk pillar: shaded hexagonal shell with ribs and apex,
   * two dashed bands, a selection beam, a faint reflection when it stands on
   * the sea, and ground rings. Returns {center x, center y, tip y, foot y,
   * scale} in panel pixels for the labels.
   */
  public static double[] obelisk(GuiGraphics g, BlackFlashFx.Camera cam, double x, double baseY, double z,
      double t, int index, boolean selected, boolean hover, int color, double appear) {
    // A base height below 0.01 counts as standing on the sea, which switches on the reflection and
    // the expanding ripples.
    boolean onSea = baseY < 0.01;
    // Index offsets the bob and spin so neighboring obelisks do not move in lockstep.
    double lift = baseY + (selected ? 0.30 : 0.0) + 0.08 * Math.sin(t * 1.3 + index);
    lift += 0.12; // small constant hover above the base
    double h = 1.15 * appear;
    double r0 = 0.20, r1 = 0.13;
    double spin = t * 0.25 + index;
    int sides = 6;
    double[][] base = new double[sides][], top = new double[sides][];
    for (int i = 0; i < sides; i++) {
      double a = i * Math.PI * 2 / sides + spin;
      base[i] = new double[] {x + Math.cos(a) * r0, lift, z + Math.sin(a) * r0};
      top[i] = new double[] {x + Math.cos(a) * r1, lift + h, z + Math.sin(a) * r1};
    }
    double[] apex = {x, lift + h + 0.28, z};

    // Shell: slightly tapered prism, depth-sorted flat facets.
    List<double[]> faces = new ArrayList<>();
    for (int i = 0; i < sides; i++) {
      int k = (i + 1) % sides;
      double[] a = P(cam, base[i][0], base[i][1], base[i][2]);
      double[] b = P(cam, base[k][0], base[k][1], base[k][2]);
      double[] c = P(cam, top[k][0], top[k][1], top[k][2]);
      double[] d = P(cam, top[i][0], top[i][1], top[i][2]);
      double shade = 0.5 + 0.5 * Math.cos(i * Math.PI * 2 / sides + spin + 0.8);
      // Slot 0 holds the sort key; slots 1..8 are the four screen corners and slot 9 is the shade.
      faces.add(new double[] {a[2] + b[2] + c[2] + d[2], a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1], shade});
    }
    // Facets are sorted by summed depth, descending, so the farthest are painted first (painter's
    // algorithm); there is no depth buffer here.
    faces.sort((p, q) -> Double.compare(q[0], p[0]));
    for (double[] f : faces) {
      int c0 = DefenseFx.mix(0xFF0A0818, color, 0.12 + 0.28 * f[9] + (selected ? 0.12 : 0));
      DefenseFx.poly(g, DefenseFx.alpha(c0, 0.9 * appear), f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]);
    }
    DefenseFx.beginGlow(g);

    // Center light + selection beam.
    double[] center = P(cam, x, lift + h * 0.5, z);
    if (selected) {
      double[] w0 = P(cam, x, 0, z), w1 = P(cam, x, 4.5, z);
      DefenseFx.line(w0[0], w0[1], w1[0], w1[1], 18.0, DefenseFx.alpha(color, 0.10));
      DefenseFx.line(w0[0], w0[1], w1[0], w1[1], 4.0, DefenseFx.alpha(PEARL, 0.35));
    }
    DefenseFx.dot(center[0], center[1], center[3] * 0.9, DefenseFx.alpha(color, (selected ? 0.22 : hover ? 0.14 : 0.07) * appear));

    // Ribs + edges + apex.
    for (int i = 0; i < sides; i++) {
      int k = (i + 1) % sides;
      // A rib is dimmed to 0.4 when its base vertex lies deeper than the pillar's axis, which
      // marks it as a back edge.
      double front = P(cam, base[i][0], base[i][1], base[i][2])[2] < P(cam, x, lift, z)[2] ? 1.0 : 0.4;
      seg(cam, base[i], top[i], 1.0, color, 0.8 * front * appear);
      seg(cam, top[i], top[k], 1.0, color, 0.7 * appear);
      seg(cam, base[i], base[k], 1.0, color, 0.5 * appear);
      seg(cam, top[i], apex, 1.0, selected ? PEARL : color, 0.75 * appear);
    }

    // Two dashed bands circling the shaft in opposite directions.
    for (int band = 0; band < 2; band++) {
      double yy = lift + h * (band == 0 ? 0.3 : 0.68);
      double rr = (r0 + (r1 - r0) * (band == 0 ? 0.3 : 0.68)) * 1.5;
      double[] prev = null;
      for (int i = 0; i <= 24; i++) {
        double a = i * Math.PI / 12 - t * (band == 0 ? 0.8 : -0.6);
        double[] p = {x + Math.cos(a) * rr, yy, z + Math.sin(a) * rr};
        // Skipping every third segment turns the band into dashes: 16 of the 24 segments are
        // drawn.
        if (prev != null && i % 3 != 0) seg(cam, prev, p, 1.0, band == 0 ? color : PEARL, (selected ? 0.8 : 0.45) * appear);
        prev = p;
      }
    }
    // Apex gem.
    double[] tip = P(cam, apex[0], apex[1], apex[2]);
    DefenseFx.dot(tip[0], tip[1], selected ? 6.0 : 4.0, DefenseFx.alpha(PEARL, 0.8 * appear));

    // Faint mirrored ribs below the seabed.
    if (onSea) {
      for (int i = 0; i < sides; i++)
        seg(cam, new double[] {base[i][0], -base[i][1], base[i][2]},
            new double[] {top[i][0], -top[i][1] * 0.8, top[i][2]}, 1.0, color, 0.16 * appear);
    }
    // Ground ripples.
    double py = onSea ? 0.0 : baseY; // expanding rings on the seabed, dashed rings at the foot otherwise
    for (int ring = 0; ring < 2; ring++) {
      double phase = frac(t * 0.35 + ring * 0.5 + index * 0.13);
      // On the sea a ring grows from 0.25 to 1.35 while its alpha falls to 0 as phase goes from 0
      // to 1. The two rings are half a cycle apart.
      double rr = onSea ? 0.25 + phase * 1.1 : 0.55 + ring * 0.35;
      double al = onSea ? 0.35 * (1 - phase) : (ring == 0 ? 0.6 : 0.35) * (selected ? 1.3 : 1.0);
      double[] prev = null;
      for (int i = 0; i <= 40; i++) {
        double a = i * Math.PI / 20 + (onSea ? 0 : t * (ring == 0 ? 0.3 : -0.2));
        double[] p = {x + Math.cos(a) * rr, py, z + Math.sin(a) * rr};
        // On the sea the rings are solid. Off it, every fifth segment is skipped to make a dashed
        // ring.
        if (prev != null && (onSea || i % 5 != 0)) seg(cam, prev, p, 1.0, color, al * appear);
        prev = p;
      }
    }
    DefenseFx.endGlow();
    double[] foot = P(cam, x, onSea ? 0 : baseY, z);
    // Label anchors: center x/y, tip y, foot y, and the center's projection scale.
    return new double[] {center[0], center[1], tip[1], foot[1], center[3]};
  }

  private static double frac(double v) {
    return v - Math.floor(v);
  }

  /** A celestial sphere of latitude shells, longitude rays and two tilted outer rings. */
  public static void heaven(GuiGraphics g, BlackFlashFx.Camera cam, double x, double y, double z, double r,
      double t, double appear) {
    DefenseFx.beginGlow(g);
    double[] c = P(cam, x, y, z);
    DefenseFx.dot(c[0], c[1], r * c[3] * 2.4, DefenseFx.alpha(GOLD, 0.10 * appear));
    DefenseFx.dot(c[0], c[1], r * c[3] * 1.1, DefenseFx.alpha(PEARL, 0.12 * appear));
    // Latitude shells, gold at the equator.
    for (int lat = -3; lat <= 3; lat++) {
      double phi = lat * Math.PI / 8;
      double rr = Math.cos(phi) * r;
      double yy = y + Math.sin(phi) * r;
      double[] prev = null;
      for (int i = 0; i <= 48; i++) {
        double a = i * Math.PI / 24 + t * 0.06;
        double[] p = {x + Math.cos(a) * rr, yy, z + Math.sin(a) * rr};
        if (prev != null)
          seg(cam, prev, p, 1.0, lat == 0 ? GOLD : VIOLET, (lat == 0 ? 0.7 : 0.35) * appear);
        prev = p;
      }
    }
    // Longitude rays.
    for (int j = 0; j < 12; j++) {
      double a = j * Math.PI / 6 + t * 0.06;
      double[] prev = null;
      for (int i = 0; i <= 16; i++) {
        double phi = -Math.PI / 2 + i * Math.PI / 16;
        double[] p = {x + Math.cos(a) * Math.cos(phi) * r, y + Math.sin(phi) * r,
            z + Math.sin(a) * Math.cos(phi) * r};
        if (prev != null) seg(cam, prev, p, 1.0, VIOLET, 0.25 * appear);
        prev = p;
      }
    }
    // Outer heavens: two big tilted rings beyond the shell.
    for (int ring = 0; ring < 2; ring++) {
      double rr = r * (1.45 + ring * 0.25);
      double tilt = 0.25 + ring * 0.12;
      double[] prev = null;
      for (int i = 0; i <= 64; i++) {
        double a = i * Math.PI / 32 + t * (ring == 0 ? 0.15 : -0.1);
        double px = Math.cos(a) * rr, pz = Math.sin(a) * rr;
        double[] p = {x + px, y + r * 0.2 + pz * Math.sin(tilt), z + pz * Math.cos(tilt)};
        if (prev != null) seg(cam, prev, p, ring == 0 ? 1.6 : 1.0, GOLD, (ring == 0 ? 0.75 : 0.4) * appear);
        prev = p;
      }
    }
    DefenseFx.dot(c[0], c[1], 5.0, DefenseFx.alpha(0xFFFFFFFF, 0.95 * appear));
    DefenseFx.endGlow();
  }

  /**
   * A gently spiraling staircase between two points. When lit, the treads
   * pulse and a traveler dot loops along it.
   */
  public static void stair(GuiGraphics g, BlackFlashFx.Camera cam, double[] a, double[] b, double t, int color,
      boolean lit, double appear) {
    DefenseFx.beginGlow(g);
    int steps = 22;
    double mx = (a[0] + b[0]) / 2, mz = (a[2] + b[2]) / 2;
    double[] prev = null;
    for (int i = 0; i <= steps; i++) {
      double u = i / (double) steps;
      // Sideways swirl is 0 at both ends, so the stair starts and ends exactly on a and b, and
      // peaks mid-way at 0.36 units.
      double swirl = Math.sin(u * Math.PI) * 0.9; // widen the loop toward the middle
      double x = a[0] + (b[0] - a[0]) * u + Math.cos(u * Math.PI * 2) * swirl * 0.4;
      double z = a[2] + (b[2] - a[2]) * u + Math.sin(u * Math.PI * 2) * swirl * 0.4;
      double y = a[1] + (b[1] - a[1]) * u;
      double[] p = P(cam, x, y, z);
      // Step tread marks: short cross-lines.
      double[] s0 = P(cam, x - 0.16, y, z), s1 = P(cam, x + 0.16, y, z);
      // Raising to the 6th power sharpens the sine into narrow bright pulses that travel along the
      // treads.
      double glow = Math.pow(0.5 + 0.5 * Math.sin(u * 12 - t * 3), 6);
      DefenseFx.line(s0[0], s0[1], s1[0], s1[1], 1.4, DefenseFx.alpha(color, (lit ? 0.45 + 0.45 * glow : 0.12) * appear));
      if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.0, DefenseFx.alpha(color, (lit ? 0.3 : 0.08) * appear));
      prev = p;
    }
    if (lit) { // traveler climbing one loop
      // The traveler covers the whole stair every 4 seconds, then wraps back to a.
      double u = frac(t * 0.25);
      double swirl = Math.sin(u * Math.PI) * 0.9;
      double[] p = P(cam, a[0] + (b[0] - a[0]) * u + Math.cos(u * Math.PI * 2) * swirl * 0.4,
          a[1] + (b[1] - a[1]) * u,
          a[2] + (b[2] - a[2]) * u + Math.sin(u * Math.PI * 2) * swirl * 0.4);
      DefenseFx.dot(p[0], p[1], 6.0, DefenseFx.alpha(PEARL, 0.7 * appear));
    }
    DefenseFx.endGlow();
  }

  /**
   * Pooled screen-space particles that rise, drift and fade. Each grain keeps
   * its own color and glyph shape; at most 300 are alive at once.
   */
  public static final class Motes {
    private final List<double[]> live = new ArrayList<>();
    private final Random random = new Random();
    private double last = -1, carry;

    public void step(double time, List<double[]> sources, int color) {
      // dt is 0 on the first call and is capped at 0.05 s, so a stall cannot spawn a flood or make
      // particles jump. A time that moves backward also gives 0.
      double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, time - last));
      last = time;
      // Spawn about 16 motes per second, each from a random source point.
      carry += dt * 16.0;
      // Fractional spawns accumulate in carry. With no sources carry keeps growing, and a burst of
      // spawns follows once sources appear.
      while (carry >= 1.0 && !sources.isEmpty()) {
        carry -= 1.0;
        double[] s = sources.get(random.nextInt(sources.size()));
        add(s[0] + (random.nextDouble() - 0.5) * 40, s[1] + (random.nextDouble() - 0.5) * 6,
            (random.nextDouble() - 0.5) * 6, -10 - random.nextDouble() * 18, 2.0 + random.nextDouble() * 2.0,
            random.nextDouble() < 0.6 ? color : PEARL);
      }
      // The loop iterates backward so remove(i) doesn't skip the next element.
      for (int i = live.size() - 1; i >= 0; i--) {
        double[] p = live.get(i);
        p[4] += dt;
        if (p[4] >= p[5]) { live.remove(i); continue; }
        // The drag factors are per second: after one second vx keeps 40% and vy keeps 60%, with vy
        // also changing by −6 each second (negative y is up on screen).
        p[2] *= Math.pow(0.4, dt); // drag
        p[3] = p[3] * Math.pow(0.6, dt) - 6.0 * dt;
        p[0] += p[2] * dt + Math.sin(time + p[8]) * 4.0 * dt;
        p[1] += p[3] * dt;
      }
    }

    public void burst(double x, double y, int color) {
      for (int i = 0; i < 26; i++) {
        double a = random.nextDouble() * Math.PI * 2;
        double v = 30 + random.nextDouble() * 90;
        add(x, y, Math.cos(a) * v, Math.sin(a) * v - 20, 0.6 + random.nextDouble() * 0.6, color);
      }
    }

    private void add(double x, double y, double vx, double vy, double life, int color) {
      // When 300 are alive, new particles are dropped silently rather than replacing old ones.
      if (live.size() < 300) live.add(new double[] {x, y, vx, vy, 0, life, color, random.nextInt(4), random.nextDouble() * 6.28});
    }

    public void draw() {
      for (double[] p : live) {
        double f = p[4] / p[5];
        // Alpha rises and falls as a sine over the particle's life, peaking at 0.7 halfway.
        double a = Math.sin(Math.PI * Math.min(1, f)) * 0.7;
        int c = (int) p[6];
        double x = p[0], y = p[1];
        switch ((int) p[7]) {
          case 0 -> { // cross
            DefenseFx.line(x - 2, y, x + 2, y, 1.0, DefenseFx.alpha(c, a));
            DefenseFx.line(x, y - 2, x, y + 2, 1.0, DefenseFx.alpha(c, a));
          }
          case 1 -> { // bars
            DefenseFx.line(x - 2, y - 1.5, x + 2, y - 1.5, 1.0, DefenseFx.alpha(c, a));
            DefenseFx.line(x - 1, y + 1.5, x + 2, y + 1.5, 1.0, DefenseFx.alpha(c, a));
          }
          case 2 -> { // chevron
            DefenseFx.line(x - 2, y + 2, x, y - 2, 1.0, DefenseFx.alpha(c, a));
            DefenseFx.line(x, y - 2, x + 2, y + 2, 1.0, DefenseFx.alpha(c, a));
          }
          default -> DefenseFx.dot(x, y, 2.4, DefenseFx.alpha(c, a));
        }
      }
    }
  }

  private DomainFx() {}
}
