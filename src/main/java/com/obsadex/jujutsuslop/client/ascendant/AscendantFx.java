/*
 * Draws the animated visuals of one client-side GUI screen and runs a small particle system for
 * it. vault fills a rectangle with the ascendant_heaven shader; the static heaven field stays null
 * until the mod-bus shader event sets it, and vault falls back to a fixed colour while it is null.
 * The emblem painters (sanctum, perfectBody, cursedSeed, dome) each build points in a unit-sized
 * 3D space, turn them with rot, map them to pixels with proj, fill faces sorted far-to-near, then
 * stroke edges and dots between DefenseFx.beginGlow and endGlow. seals lays out six orbiting marks
 * with curves, runes and spirals, and each Heaven instance owns its own live particle list,
 * advanced by step and painted by draw.
 */
package com.obsadex.jujutsuslop.client.ascendant;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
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
 * Registered on the mod event bus and only on the client, so onRegisterShaders runs once during
 * shader loading and never on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AscendantFx {
   /**
    * Colours are packed ARGB ints; vault reads the red, green and blue bytes out of an accent with
    * shifts, so any of these can be passed as accent.
    */
   public static final int GOLD = -11654;
   public static final int IVORY = -2850;
   public static final int ETHER = -4610817;
   public static final int CRIMSON = -44440;
   public static final int AMBER = -20406;
   public static final int ROSE = -28752;
   /**
    * Set only by the callback in onRegisterShaders; stays null if loading threw, which is the case
    * vault checks before using it.
    */
   private static ShaderInstance heaven;

   @SubscribeEvent
   public static void onRegisterShaders(RegisterShadersEvent event) {
      try {
         // The vertex format given here must match the one the quad in vault is built with, or the
         // shader's inputs would not line up with the vertices.
         event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "ascendant_heaven"), DefaultVertexFormat.f_85817_), s -> heaven = s);
      } catch (IOException e) {
         // Only the message is logged; heaven stays null and vault keeps drawing its fallback, so
         // a missing shader file does not stop the game.
         JujutsuSlop.LOGGER.error("[JSlop] Failed to register ascendant_heaven shader: {}", e.getMessage());
      }
   }

   /**
    * Core, front and mouse positions arrive in the same GUI coordinates as x and y, and are handed
    * to the shader as fractions of the rectangle, so the shader never sees pixels. A zero w or h
    * makes those fractions infinite or NaN.
    */
   public static void vault(
      GuiGraphics g,
      int x,
      int y,
      int w,
      int h,
      double time,
      double coreX,
      double coreY,
      double frontX,
      double frontY,
      double mouseX,
      double mouseY,
      double pulse,
      double awaken,
      int accent
   ) {
      // Without the shader, the same rectangle corners are passed along with one fixed colour, and
      // none of the uniforms or render state below are touched.
      if (heaven == null) {
         g.m_280509_(x, y, x + w, y + h, -16317425);
      } else {
         g.m_280262_();
         // mat is used twice: it transforms the four quad corners, and its m00 and m11 scale terms
         // size iResolution in real pixels.
         Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
         double gui = Minecraft.m_91087_().m_91268_().m_85449_();
         // Time is wrapped to one hour before the float cast, because a large double loses its
         // fractional part as a float and the animation would step. For example 3725.5 becomes
         // 125.5.
         heaven.m_173356_("iTime").m_5985_((float)(time % 3600.0));
         // Pulse is clamped to [0, 1] here, while awaken is passed through unclamped.
         heaven.m_173356_("iPulse").m_5985_((float)Math.max(0.0, Math.min(1.0, pulse)));
         heaven.m_173356_("iAwaken").m_5985_((float)awaken);
         // Example: w = 200, m00 = 1 and gui = 2 give an iResolution width of 400.
         heaven.m_173356_("iResolution").m_7971_((float)(w * mat.m00() * gui), (float)(h * mat.m11() * gui));
         // Example: x = 100, w = 200 and coreX = 150 give 0.25; points outside the rectangle give
         // values outside 0 to 1.
         heaven.m_173356_("iCore").m_7971_((float)((coreX - x) / w), (float)((coreY - y) / h));
         heaven.m_173356_("iFront").m_7971_((float)((frontX - x) / w), (float)((frontY - y) / h));
         heaven.m_173356_("iMouse").m_7971_((float)((mouseX - x) / w), (float)((mouseY - y) / h));
         // The alpha byte of accent is ignored; each colour channel becomes 0 to 1, so a red byte
         // of 255 gives 1.0.
         heaven.m_173356_("iAccent").m_5889_((accent >> 16 & 255) / 255.0F, (accent >> 8 & 255) / 255.0F, (accent & 255) / 255.0F);
         RenderSystem.setShader(() -> heaven);
         // Depth test and blending are off so the quad overwrites whatever is behind it.
         // Afterwards both are switched on unconditionally with the default blend function, not
         // put back to whatever they were before.
         RenderSystem.disableDepthTest();
         RenderSystem.disableBlend();
         BufferBuilder bb = Tesselator.m_85913_().m_85915_();
         bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
         // The UVs run from (0,0) at the top-left to (1,1) at the bottom-right, so the shader's v
         // axis follows the GUI's downward y.
         bb.m_252986_(mat, x, y, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
         bb.m_252986_(mat, x, y + h, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
         bb.m_252986_(mat, x + w, y + h, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
         bb.m_252986_(mat, x + w, y, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
         Tesselator.m_85913_().m_85914_();
         RenderSystem.enableBlend();
         RenderSystem.defaultBlendFunc();
         RenderSystem.enableDepthTest();
      }
   }

   // Rotates a point around the Y axis by yaw, then around the X axis by pitch.
   static double[] rot(double x, double y, double z, double yaw, double pitch) {
      double c = Math.cos(yaw);
      double s = Math.sin(yaw);
      // Yaw turns x into z. For example rot(1, 0, 0, pi/2, 0) gives x1 = 0 and z1 = -1, moving the
      // point toward the viewer, since smaller z is nearer.
      double x1 = x * c + z * s;
      double z1 = -x * s + z * c;
      c = Math.cos(pitch);
      s = Math.sin(pitch);
      return new double[]{x1, y * c - z1 * s, y * s + z1 * c};
   }

   // Perspective projection to screen space; the depth is kept in the third slot.
   static double[] proj(double[] p, double cx, double cy, double r) {
      // Perspective factor: z = 0 gives 1, z = 1.2 gives 0.75 and z = -1.2 gives 1.5. The screen y
      // is subtracted because GUI y grows downward, and r turns unit lengths into pixels.
      double k = 3.6 / (3.6 + p[2]);
      return new double[]{cx + p[0] * r * k, cy - p[1] * r * k, p[2]};
   }

   private static void seg(double[] a, double[] b, double width, int color, double alpha) {
      // A positive summed depth means the segment's midpoint lies behind the z = 0 plane, so back
      // edges are drawn at 0.45 of their alpha.
      double back = a[2] + b[2] > 0.0 ? 0.45 : 1.0;
      DefenseFx.beam(a[0], a[1], b[0], b[1], width, color, alpha * back);
   }

   /**
    * A circle of the given radius in the XZ plane is tilted about X by tiltX, then turned by the
    * shared yaw and pitch. Because i runs to 64 inclusive, the last point lands on the first and
    * the loop closes.
    */
   private static void ring3(double cx, double cy, double r, double radius, double tiltX, double spin, double yaw, double pitch, int color, double alpha, double width) {
      double[] prev = null;

      for (int i = 0; i <= 64; i++) {
         double a = i * Math.PI / 32.0 + spin;
         double x = Math.cos(a) * radius;
         double z = Math.sin(a) * radius;
         double y = z * Math.sin(tiltX);
         z *= Math.cos(tiltX);
         double[] p = proj(rot(x, y, z, yaw, pitch), cx, cy, r);
         if (prev != null) {
            // Brightness runs from 0.55 to 1.0 with three raised spots around the ring; the fourth
            // power keeps them narrow, and the -spin*4 term makes them travel faster than the ring
            // turns.
            seg(prev, p, width, color, alpha * (0.55 + 0.45 * Math.pow(0.5 + 0.5 * Math.sin(a * 3.0 - spin * 4.0), 4.0)));
         }

         prev = p;
      }
   }

   /**
    * Alternate corners of a cube form a regular tetrahedron. Each entry of TETRA_FACES leaves out
    * exactly one of the four vertices, giving the four triangles.
    */
   private static final double[][] TETRA = new double[][]{{1.0, 1.0, 1.0}, {1.0, -1.0, -1.0}, {-1.0, 1.0, -1.0}, {-1.0, -1.0, 1.0}};
   private static final int[][] TETRA_FACES = new int[][]{{0, 1, 2}, {0, 1, 3}, {0, 2, 3}, {1, 2, 3}};

   /**
    * Two interpenetrating tetrahedra are drawn, the second point-reflected through the centre
    * (sign -1) and turning the other way, wrapped in three tilted rings. appear scales the whole
    * figure, so 0 collapses it to the centre.
    */
   public static void sanctum(GuiGraphics g, double cx, double cy, double r, double t, double awaken, double pulse, double appear) {
      // A pulse of 1 enlarges the figure by 8 percent over r * appear.
      double scale = r * appear * (1.0 + 0.08 * pulse);
      double pitch = 0.35 + Math.sin(t * 0.4) * 0.1;
      List<double[]> faces = new ArrayList<>();

      for (int k = 0; k < 2; k++) {
         double sign = k == 0 ? 1.0 : -1.0;
         double yaw = sign * t * 0.45;
         double[][] s = new double[4][];

         for (int i = 0; i < 4; i++) {
            s[i] = proj(
               rot(TETRA[i][0] * sign * 0.62, TETRA[i][1] * sign * 0.62, TETRA[i][2] * sign * 0.62, yaw, pitch),
               cx,
               cy,
               scale
            );
         }

         for (int[] f : TETRA_FACES) {
            // Face layout: summed depth of the three vertices, tetrahedron index k, then three
            // screen x/y pairs; k later picks the gold or ether tint.
            faces.add(new double[]{s[f[0]][2] + s[f[1]][2] + s[f[2]][2], k, s[f[0]][0], s[f[0]][1], s[f[1]][0], s[f[1]][1], s[f[2]][0], s[f[2]][1]});
         }
      }

      // Sorted by descending depth so the farthest faces are filled first and nearer ones paint
      // over them.
      faces.sort((a, b) -> Double.compare(b[0], a[0]));

      for (double[] f : faces) {
         // Faces whose summed depth is negative sit in front of the centre and get full alpha;
         // faces behind get 0.45.
         double front = f[0] < 0.0 ? 1.0 : 0.45;
         DefenseFx.poly(
            g,
            DefenseFx.alpha(f[1] == 0.0 ? DefenseFx.mix(-14018040, GOLD, 0.35) : DefenseFx.mix(-15463382, ETHER, 0.35), (0.22 + 0.18 * awaken) * front),
            f[2],
            f[3],
            f[4],
            f[5],
            f[6],
            f[7]
         );
      }

      DefenseFx.beginGlow(g);
      DefenseFx.dot(cx, cy, scale * 1.6, DefenseFx.alpha(GOLD, 0.1 + 0.12 * awaken + 0.25 * pulse));

      // The vertices are projected again with the same inputs as the first loop, because that
      // loop's points were only kept inside the face list.
      for (int k = 0; k < 2; k++) {
         double sign = k == 0 ? 1.0 : -1.0;
         double yaw = sign * t * 0.45;
         double[][] s = new double[4][];

         for (int i = 0; i < 4; i++) {
            s[i] = proj(
               rot(TETRA[i][0] * sign * 0.62, TETRA[i][1] * sign * 0.62, TETRA[i][2] * sign * 0.62, yaw, pitch),
               cx,
               cy,
               scale
            );
         }

         for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
               // Each pair of the four vertices is joined once, six edges per tetrahedron.
               seg(s[i], s[j], 1.3, k == 0 ? GOLD : ETHER, 0.85);
            }
         }

         for (int i = 0; i < 4; i++) {
            DefenseFx.dot(s[i][0], s[i][1], 3.2, DefenseFx.alpha(IVORY, 0.7));
         }
      }

      // Each ring radius (1.25, 1.42, 1.6) exceeds a scaled vertex's distance of about 1.07 (sqrt
      // 3 times 0.62), so every ring passes outside the star.
      ring3(cx, cy, scale, 1.25, 1.2, t * 0.6, t * 0.2, pitch, GOLD, 0.55, 1.0);
      ring3(cx, cy, scale, 1.42, -0.5, -t * 0.45, t * 0.2 + 1.1, pitch, ETHER, 0.45, 1.0);
      ring3(cx, cy, scale, 1.6, 0.15, t * 0.3, -t * 0.1, pitch + 0.9, IVORY, 0.3, 0.8);
      DefenseFx.dot(cx, cy, scale * 0.42, DefenseFx.alpha(IVORY, 0.55 + 0.3 * Math.sin(t * 2.3)));
      DefenseFx.dot(cx, cy, 3.5, DefenseFx.alpha(-1, 1.0));
      DefenseFx.endGlow();
   }

   /**
    * Builds the figure from boxes given as min corner, max corner, pivot, then rotations about z,
    * x and optionally y, then role. perfectBody relies on index 0 being the head and index 1 the
    * torso.
    */
   private static List<AscendantFx.Box> body(double t) {
      // Each arm swings opposite the leg on its side, by up to 0.16 radians.
      double swing = Math.sin(t * 1.3) * 0.16;
      List<AscendantFx.Box> b = new ArrayList<>();
      // The head box spans 0 to 8 above a pivot at 24, so it sits on top of the torso; its x
      // rotation gives a slow nod.
      b.add(new AscendantFx.Box(-4.0, 0.0, -4.0, 4.0, 8.0, 4.0, 0.0, 24.0, 0.0, 0.0, Math.sin(t * 0.7) * 0.08, HEAD));
      b.add(new AscendantFx.Box(-4.0, 12.0, -2.0, 4.0, 24.0, 2.0, 0.0, 0.0, 0.0, 0.0, 0.0, TORSO));
      // The arms hang from pivots at height 22 down to 12, and the legs fill 0 to 12, giving a
      // figure 32 units tall.
      b.add(new AscendantFx.Box(-3.0, -10.0, -2.0, 1.0, 2.0, 2.0, -5.0, 22.0, 0.0, -0.08, swing, FLESH));
      b.add(new AscendantFx.Box(-1.0, -10.0, -2.0, 3.0, 2.0, 2.0, 5.0, 22.0, 0.0, 0.08, -swing, FLESH));
      b.add(new AscendantFx.Box(-2.0, -12.0, -2.0, 2.0, 0.0, 2.0, -2.0, 12.0, 0.0, 0.0, -swing, FLESH));
      b.add(new AscendantFx.Box(-2.0, -12.0, -2.0, 2.0, 0.0, 2.0, 2.0, 12.0, 0.0, 0.0, swing, FLESH));
      double fan = Math.toRadians(40.0);
      double lean = Math.toRadians(25.0);
      double twist = Math.toRadians(7.0);
      // The extra arms share the pivots of the real arms but splay 40 degrees outward, lean 25
      // degrees and twist 7 degrees, so they fan away from the body.
      b.add(
         new AscendantFx.Box(-3.0, -10.0, -2.0, 1.0, 2.0, 2.0, -5.0, 22.0, 0.0, -0.08 - fan, swing + lean, twist, ADDED)
      );
      b.add(
         new AscendantFx.Box(-1.0, -10.0, -2.0, 3.0, 2.0, 2.0, 5.0, 22.0, 0.0, 0.08 + fan, -swing + lean, -twist, ADDED)
      );
      return b;
   }

   /**
    * Turns a box-local point about x by rx, then y by ry, then z by rz, then offsets it by the
    * pivot. Subtracting 16 centres the 32-unit-tall figure on the origin and dividing by 20 maps
    * it to about -0.8 to 0.8 before the shared view rotation.
    */
   private static double[] bodyPoint(AscendantFx.Box b, double x, double y, double z, double yaw, double pitch) {
      double c = Math.cos(b.rx);
      double s = Math.sin(b.rx);
      double y1 = y * c - z * s;
      double z1 = y * s + z * c;
      c = Math.cos(b.ry);
      s = Math.sin(b.ry);
      double x2 = x * c + z1 * s;
      double z2 = -x * s + z1 * c;
      c = Math.cos(b.rz);
      s = Math.sin(b.rz);
      double x3 = x2 * c - y1 * s;
      double y3 = x2 * s + y1 * c;
      return rot((x3 + b.px) / 20.0, (y3 + b.py - 16.0) / 20.0, (z2 + b.pz) / 20.0, yaw, pitch);
   }

   /**
    * Fills and outlines the box figure: the extra arms are filled and lit gold only when active,
    * and otherwise drawn as flickering outlines. fade scales every alpha and hover brightens only
    * the backdrop glow.
    */
   public static void perfectBody(GuiGraphics g, double cx, double cy, double r, double t, double fade, boolean active, double hover) {
      double yaw = Math.sin(t * 0.45) * 0.8;
      double pitch = 0.12;
      // When inactive, the flicker sits near 0.42 and spikes briefly. A sine of 1 gives 0.72,
      // while a sine of 0 adds only 0.3 times 0.5 to the sixth power, giving about 0.425.
      double flicker = active ? 1.0 : 0.42 + 0.3 * Math.pow(0.5 + 0.5 * Math.sin(t * 5.3), 6.0);
      List<AscendantFx.Box> boxes = body(t);
      // The light vector is close to unit length (about 0.999), so the shade below stays within 0
      // to 1.
      double[] light = new double[]{-0.45, 0.6, -0.66};
      List<double[]> faces = new ArrayList<>();
      List<double[][]> screens = new ArrayList<>();

      for (int bi = 0; bi < boxes.size(); bi++) {
         AscendantFx.Box b = boxes.get(bi);
         double[][] w = new double[8][];
         double[][] sp = new double[8][];

         for (int i = 0; i < 8; i++) {
            // Bits of the corner index choose each coordinate: bit 1 picks x1, bit 2 picks y1 and
            // bit 4 picks z1. FACES and the edge loop below index corners this way.
            w[i] = bodyPoint(
               b, (i & 1) == 0 ? b.x0 : b.x1, (i & 2) == 0 ? b.y0 : b.y1, (i & 4) == 0 ? b.z0 : b.z1, yaw, pitch
            );
            sp[i] = proj(w[i], cx, cy, r);
         }

         screens.add(sp);
         double mx = 0.0;
         double my = 0.0;
         double mz = 0.0;

         // The mean of the eight corners is the box centre in view space, used to orient the face
         // normals.
         for (double[] q : w) {
            mx += q[0] / 8.0;
            my += q[1] / 8.0;
            mz += q[2] / 8.0;
         }

         // The extra arms get no filled faces unless active, leaving only their outlines.
         if (b.role != ADDED || active) {
            for (int[] f : FACES) {
               double[] a = w[f[0]];
               double[] bb = w[f[1]];
               double[] c = w[f[2]];
               double ux = bb[0] - a[0];
               double uy = bb[1] - a[1];
               double uz = bb[2] - a[2];
               double vx = c[0] - a[0];
               double vy = c[1] - a[1];
               double vz = c[2] - a[2];
               double nx = uy * vz - uz * vy;
               double ny = uz * vx - ux * vz;
               double nz = ux * vy - uy * vx;
               // The tiny addend keeps a zero-size face from dividing by zero.
               double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1.0E-9;
               nx /= nl;
               ny /= nl;
               nz /= nl;
               // Corners 0 and 2 of every FACES entry are diagonally opposite, so their midpoint
               // is the face centre.
               double fx = (a[0] + c[0]) / 2.0 - mx;
               double fy = (a[1] + c[1]) / 2.0 - my;
               double fz = (a[2] + c[2]) / 2.0 - mz;
               // Make the normal point away from the box centre.
               if (nx * fx + ny * fy + nz * fz < 0.0) {
                  nx = -nx;
                  ny = -ny;
                  nz = -nz;
               }

               // Only faces turned against the light vector get shade; the rest get 0.
               double shade = Math.max(0.0, -(nx * light[0] + ny * light[1] + nz * light[2]));
               double depth = w[f[0]][2] + w[f[1]][2] + w[f[2]][2] + w[f[3]][2];
               // Face layout: summed depth of four corners, box index, four corner indices, shade,
               // and the normal's z used for the front test.
               faces.add(new double[]{depth, bi, f[0], f[1], f[2], f[3], shade, nz});
            }
         }
      }

      faces.sort((a, b) -> Double.compare(b[0], a[0]));

      for (double[] f : faces) {
         AscendantFx.Box b = boxes.get((int)f[1]);
         double[][] sp = screens.get((int)f[1]);
         // A normal with negative z points at the viewer.
         boolean front = f[7] < 0.0;
         int tint = b.role == ADDED ? GOLD : ETHER;
         // Shade sets how far the base colour moves toward the tint: 0.18 when unlit, up to 0.68
         // fully lit.
         int color = DefenseFx.alpha(
            DefenseFx.mix(b.role == ADDED ? -14018042 : -15462868, tint, 0.18 + 0.5 * f[6]), (front ? 0.72 : 0.25) * fade
         );
         DefenseFx.poly(
            g,
            color,
            sp[(int)f[2]][0],
            sp[(int)f[2]][1],
            sp[(int)f[3]][0],
            sp[(int)f[3]][1],
            sp[(int)f[4]][0],
            sp[(int)f[4]][1],
            sp[(int)f[5]][0],
            sp[(int)f[5]][1]
         );
      }

      DefenseFx.beginGlow(g);
      DefenseFx.dot(cx, cy, r * 1.15, DefenseFx.alpha(ETHER, 0.1 * fade * (1.0 + hover)));
      double[] prev = null;

      // A circle of radius 0.92 and a square of half-width 0.82 are drawn in the plane z = 0.3 and
      // turned with the figure, behind its middle.
      for (int i = 0; i <= 72; i++) {
         double a = i * Math.PI / 36.0;
         double[] p = proj(rot(Math.cos(a) * 0.92, Math.sin(a) * 0.92, 0.3, yaw, pitch), cx, cy, r);
         if (prev != null) {
            seg(prev, p, 1.0, GOLD, 0.4 * fade);
         }

         prev = p;
      }

      double[][] sq = new double[][]{{-0.82, -0.82}, {0.82, -0.82}, {0.82, 0.82}, {-0.82, 0.82}};

      for (int i = 0; i < 4; i++) {
         seg(
            proj(rot(sq[i][0], sq[i][1], 0.3, yaw, pitch), cx, cy, r),
            proj(rot(sq[(i + 1) % 4][0], sq[(i + 1) % 4][1], 0.3, yaw, pitch), cx, cy, r),
            0.9,
            GOLD,
            0.28 * fade
         );
      }

      for (int bi = 0; bi < boxes.size(); bi++) {
         AscendantFx.Box b = boxes.get(bi);
         double[][] sp = screens.get(bi);
         boolean added = b.role == ADDED;

         for (int i = 0; i < 8; i++) {
            // Setting each of the three bits in turn yields a different corner only when that bit
            // was clear, so each of the 12 box edges is drawn exactly once. For example corner 0
            // links to 1, 2 and 4, while corner 7 adds nothing.
            for (int bit = 1; bit < 8; bit <<= 1) {
               int j = i | bit;
               if (j != i) {
                  seg(
                     sp[i],
                     sp[j],
                     added ? (active ? 1.5 : 1.0) : 1.2,
                     added && active ? GOLD : ETHER,
                     (added ? flicker : 0.85) * fade
                  );
               }
            }
         }

         if (added) {
            // Local (0, -10, 0) is the lower end of an arm box, where the hand glow goes.
            double[] hand = proj(bodyPoint(b, 0.0, -10.0, 0.0, yaw, pitch), cx, cy, r);
            DefenseFx.dot(hand[0], hand[1], active ? 6.0 : 3.5, DefenseFx.alpha(active ? GOLD : ETHER, 0.55 * flicker * fade));
         }
      }

      AscendantFx.Box head = boxes.get(0);
      AscendantFx.Box torso = boxes.get(1);
      double[] faceN = bodyPoint(head, 0.0, 4.0, -6.0, yaw, pitch);
      double[] faceC = bodyPoint(head, 0.0, 4.0, 0.0, yaw, pitch);
      // A point 6 units in front of the head's centre that comes out nearer than the centre means
      // the face is turned toward the viewer; only then are the eyes drawn.
      if (faceN[2] < faceC[2]) {
         for (int side = -1; side <= 1; side += 2) {
            // A z of -4.05 sits just outside the head's front face at -4, so the dots are not
            // placed inside the box.
            double[] eye = proj(bodyPoint(head, side * 2, 3.5, -4.05, yaw, pitch), cx, cy, r);
            DefenseFx.dot(eye[0], eye[1], 3.5, DefenseFx.alpha(IVORY, 0.75 * fade));
            if (active) {
               double[] upper = proj(bodyPoint(head, side * 2, 5.6, -4.05, yaw, pitch), cx, cy, r);
               DefenseFx.dot(upper[0], upper[1], 3.2, DefenseFx.alpha(CRIMSON, 0.8 * fade));
            }
         }
      }

      double[] bellyN = bodyPoint(torso, 0.0, 16.0, -4.0, yaw, pitch);
      double[] bellyC = bodyPoint(torso, 0.0, 16.0, 0.0, yaw, pitch);
      // The same front test is applied to the torso, so the mouth is hidden when the body faces
      // away.
      if (bellyN[2] < bellyC[2]) {
         double[] m0 = proj(bodyPoint(torso, -2.5, 15.5, -2.05, yaw, pitch), cx, cy, r);
         double[] m1 = proj(bodyPoint(torso, 2.5, 15.5, -2.05, yaw, pitch), cx, cy, r);
         DefenseFx.beam(m0[0], m0[1], m1[0], m1[1], 1.3, active ? CRIMSON : ETHER, (active ? 0.9 : 0.3) * fade);

         for (int k = -2; k <= 2; k++) {
            double[] a = proj(bodyPoint(torso, k, 15.5, -2.05, yaw, pitch), cx, cy, r);
            // Zigzag teeth alternate up and down. Java's remainder keeps the sign, so k = -1 gives
            // -1 and goes down, while k = -2 gives 0 and goes up.
            double[] b = proj(bodyPoint(torso, k + 0.5, 15.5 + (k % 2 == 0 ? 0.8 : -0.8), -2.05, yaw, pitch), cx, cy, r);
            DefenseFx.beam(a[0], a[1], b[0], b[1], 0.8, IVORY, (active ? 0.6 : 0.15) * fade);
         }
      }

      double[] heart = proj(bodyPoint(torso, 0.0, 20.0, 0.0, yaw, pitch), cx, cy, r);
      DefenseFx.dot(heart[0], heart[1], r * 0.2, DefenseFx.alpha(active ? GOLD : ETHER, (0.3 + 0.2 * Math.sin(t * 3.0)) * fade));
      DefenseFx.endGlow();
   }

   /**
    * The array length sets the number of seals, six spaced 60 degrees apart.
    */
   private static final int[] SEAL_COLORS = new int[]{GOLD, IVORY, ETHER, GOLD, ROSE, ETHER};

   public static void seals(double cx, double cy, double t, double appear) {
      int n = SEAL_COLORS.length;
      double[][] at = new double[n][];

      for (int i = 0; i < n; i++) {
         // All seals orbit together slowly on an ellipse 78 wide and 36 tall, scaled by appear.
         double a = t * 0.07 + i * Math.PI * 2.0 / n;
         double depth = Math.sin(a);
         double x = cx + Math.cos(a) * 78.0 * appear;
         double y = cy + Math.sin(a) * 36.0 * appear;
         // Seals lower on screen (a positive sine) count as nearer, getting a scale of up to 1.1
         // and an alpha of up to 1.0; the farthest drop to 0.7 and 0.3.
         double near = (depth + 1.0) / 2.0;
         // Seal layout: x, y, size scale, alpha (already multiplied by appear), angle.
         at[i] = new double[]{x, y, 0.7 + 0.4 * near, (0.3 + 0.7 * near) * appear, a};
      }

      for (int i = 0; i < n; i++) {
         double[] p = at[i];
         double[] q = at[(i + 1) % n];
         double mx = (p[0] + q[0]) / 2.0;
         double my = (p[1] + q[1]) / 2.0;
         // Pushing the control point 35 percent further out from the centre than the chord's
         // midpoint makes each link curve outward.
         double kx = mx + (mx - cx) * 0.35;
         double ky = my + (my - cy) * 0.35;
         double alphaWeb = 0.14 * Math.min(p[3], q[3]);
         double[] prev = new double[]{p[0], p[1]};

         // Quadratic Bezier from one seal to the next, bulging outwards.
         for (int k = 1; k <= 18; k++) {
            double u = k / 18.0;
            double v = 1.0 - u;
            double x = v * v * p[0] + 2.0 * v * u * kx + u * u * q[0];
            double y = v * v * p[1] + 2.0 * v * u * ky + u * u * q[1];
            DefenseFx.line(prev[0], prev[1], x, y, 1.6, DefenseFx.alpha(SEAL_COLORS[i], alphaWeb));
            prev = new double[]{x, y};
         }

         // A dot travels each link on a cycle; its alpha is sin(pi*m), so it fades in at one seal
         // and out at the next.
         double m = frac(t * 0.09 + i * 0.37);
         double mv = 1.0 - m;
         DefenseFx.dot(
            mv * mv * p[0] + 2.0 * mv * m * kx + m * m * q[0],
            mv * mv * p[1] + 2.0 * mv * m * ky + m * m * q[1],
            2.4,
            DefenseFx.alpha(IVORY, 0.45 * Math.sin(Math.PI * m) * Math.min(p[3], q[3]))
         );
      }

      for (int i = 0; i < n; i++) {
         double[] p = at[i];
         int color = SEAL_COLORS[i];
         // Halving dx offsets the ellipse's shape: the seal sits 39 across and 36 down in those
         // terms, so out comes out close to the seal's own angle a.
         double out = Math.atan2(p[1] - cy, (p[0] - cx) * 0.5);

         for (int f = 0; f < 2; f++) {
            // Two filaments leave each seal curling opposite ways, turning by 1.3 and -1.1 radians
            // over their length, which reaches 150 to 190 pixels.
            double turn = f == 0 ? 1.3 : -1.1;
            double reach = 150.0 + 40.0 * h(i, f + 3);
            double[] prev = null;

            for (int k = 0; k <= 30; k++) {
               double s = k / 30.0;
               double rad = 8.0 + s * reach;
               double ang = out + turn * s + Math.sin(t * 0.25 + i + f) * 0.12 * s;
               double x = p[0] + Math.cos(ang) * rad;
               double y = p[1] + Math.sin(ang) * rad * 0.72;
               if (prev != null) {
                  // Filament alpha falls linearly from the seal to zero at the tip.
                  DefenseFx.line(prev[0], prev[1], x, y, 1.3, DefenseFx.alpha(color, 0.22 * (1.0 - s) * p[3]));
               }

               prev = new double[]{x, y};
            }

            for (int k = 0; k < 3; k++) {
               // Three runes per filament are staggered by a third of the cycle, and their seeds
               // stay fixed per seal, filament and slot, so each keeps its shape as it travels.
               double s = frac(t * 0.06 + k / 3.0 + h(i, f) * 0.5);
               double rad = 8.0 + s * reach;
               double ang = out + turn * s + Math.sin(t * 0.25 + i + f) * 0.12 * s;
               double x = p[0] + Math.cos(ang) * rad;
               double y = p[1] + Math.sin(ang) * rad * 0.72;
               double fade = Math.sin(Math.PI * s) * p[3];
               rune(x, y, 2.2 + s * 3.5, t * 0.3 + k + i, i * 10 + f * 3 + k, color, 0.5 * fade);
            }
         }

         galaxy(p[0], p[1], 17.0 * p[2], t, i, color, p[3]);
      }
   }

   private static void rune(double x, double y, double size, double spin, int seed, int color, double a) {
      // A fixed seed gives the same stroke layout every frame; multiplying by a long keeps the
      // product from wrapping as an int.
      Random rnd = new Random(seed * 2654435761L);
      double c = Math.cos(spin);
      double s = Math.sin(spin);
      // Two to four strokes join points of a 3 by 3 grid with coordinates -1, 0 and 1, rotated by
      // spin and scaled by size.
      int strokes = 2 + rnd.nextInt(3);

      for (int k = 0; k < strokes; k++) {
         double u0 = rnd.nextInt(3) - 1;
         double v0 = rnd.nextInt(3) - 1;
         double u1 = rnd.nextInt(3) - 1;
         double v1 = rnd.nextInt(3) - 1;
         DefenseFx.line(
            x + (u0 * c - v0 * s) * size,
            y + (u0 * s + v0 * c) * size,
            x + (u1 * c - v1 * s) * size,
            y + (u1 * s + v1 * c) * size,
            1.4,
            DefenseFx.alpha(color, a)
         );
      }

      DefenseFx.dot(x, y, size * 1.4, DefenseFx.alpha(color, a * 0.35));
   }

   private static void galaxy(double x, double y, double size, double t, int variant, int color, double a) {
      // Variant sets the arm count (2 to 4), the spin direction by parity, a tilt within plus or
      // minus 0.45 radians and a flattening of 0.45 to 0.65, so each seal keeps its own look.
      int arms = 2 + variant % 3;
      double dir = variant % 2 == 0 ? 1.0 : -1.0;
      double tilt = (h(variant, 11) - 0.5) * 0.9;
      double flat = 0.45 + 0.2 * h(variant, 12);
      double ct = Math.cos(tilt);
      double st = Math.sin(tilt);
      DefenseFx.dot(x, y, size * 1.5, DefenseFx.alpha(color, 0.07 * a));

      for (int arm = 0; arm < arms; arm++) {
         double offset = arm * Math.PI * 2.0 / arms + t * 0.22 * dir;
         double[] prev = null;

         for (int j = 0; j <= 16; j++) {
            double u = j / 16.0;
            double ang = offset + dir * u * 1.9;
            // Each arm runs from 12 to 100 percent of size while sweeping 1.9 radians, thinning
            // and dimming toward its end.
            double r = size * (0.12 + u * 0.88);
            double lx = Math.cos(ang) * r;
            double ly = Math.sin(ang) * r * flat;
            double[] q = new double[]{x + lx * ct - ly * st, y + lx * st + ly * ct};
            if (prev != null) {
               DefenseFx.beam(prev[0], prev[1], q[0], q[1], 1.1 - u * 0.4, color, (arm % 2 == 0 ? 0.8 : 0.55) * (1.0 - u * 0.35) * a);
            }

            prev = q;
         }
      }

      double[] prev = null;

      for (int i = 0; i <= 40; i++) {
         double ang = i * Math.PI / 20.0;
         double lx = Math.cos(ang) * size * 1.2;
         double ly = Math.sin(ang) * size * 1.2 * flat * 0.8;
         double[] q = new double[]{x + lx * ct - ly * st, y + lx * st + ly * ct};
         // Segments ending at i = 1, 2, 20, 21, 22 and 40 are skipped, leaving two breaks in the
         // outer ring, near angles 0 and pi.
         if (prev != null && i % 20 > 2) {
            DefenseFx.line(prev[0], prev[1], q[0], q[1], 1.2, DefenseFx.alpha(color, 0.4 * a));
         }

         prev = q;
      }

      // Every 5.5 time units a ring grows from 0.15 to 1.2 times size; its alpha is sin(pi*birth),
      // so it appears and vanishes smoothly. Offsets per variant keep the seals out of step.
      double birth = frac(t / 5.5 + variant * 0.17);
      double front = size * (0.15 + birth * 1.05);
      prev = null;

      for (int i = 0; i <= 32; i++) {
         double ang = i * Math.PI / 16.0;
         double lx = Math.cos(ang) * front;
         double ly = Math.sin(ang) * front * flat;
         double[] q = new double[]{x + lx * ct - ly * st, y + lx * st + ly * ct};
         if (prev != null) {
            DefenseFx.line(prev[0], prev[1], q[0], q[1], 1.1, DefenseFx.alpha(color, Math.sin(birth * Math.PI) * 0.35 * a));
         }

         prev = q;
      }

      double pulse = 0.7 + 0.3 * Math.pow(0.5 + 0.5 * Math.sin(t * 1.05 + variant), 3.0);
      DefenseFx.dot(x, y, size * 0.45, DefenseFx.alpha(color, 0.3 * pulse * a));
      DefenseFx.dot(x, y, 2.2, DefenseFx.alpha(-1, 0.9 * pulse * a));
   }

   // Cheap deterministic pseudo-random value in [0, 1).
   private static double h(int i, int salt) {
      return frac(Math.sin(i * 12.9898 + salt * 78.233) * 43758.5453);
   }

   /**
    * Takes 2D points at z = 0, turns and projects each, and chains them with seg; fewer than two
    * points draws nothing.
    */
   private static void poly3(double[][] line, double cx, double cy, double r, double yaw, double pitch, double width, int color, double alpha) {
      double[] prev = null;

      for (double[] p2 : line) {
         double[] p = proj(rot(p2[0], p2[1], 0.0, yaw, pitch), cx, cy, r);
         if (prev != null) {
            seg(prev, p, width, color, alpha);
         }

         prev = p;
      }
   }

   /**
    * A six-sided bipyramid with apices at plus and minus 1.15 and a waist of radius 0.44, circled
    * by two counter-rotating bands of twelve arcs. unlocked loosens and dims the bands.
    */
   public static void cursedSeed(GuiGraphics g, double cx, double cy, double r, double t, double fade, boolean unlocked, double hover) {
      double yaw = t * 0.5;
      double pitch = 0.28;
      double[][] v = new double[8][];
      // v[0] and v[1] are the top and bottom apices, and v[2] to v[7] are the waist vertices.
      v[0] = proj(rot(0.0, 1.15, 0.0, yaw, pitch), cx, cy, r);
      v[1] = proj(rot(0.0, -1.15, 0.0, yaw, pitch), cx, cy, r);

      for (int i = 0; i < 6; i++) {
         double a = i * Math.PI / 3.0;
         v[2 + i] = proj(rot(Math.cos(a) * 0.44, 0.0, Math.sin(a) * 0.44, yaw, pitch), cx, cy, r);
      }

      List<double[]> faces = new ArrayList<>();

      for (int i = 0; i < 6; i++) {
         int a = 2 + i;
         int b = 2 + (i + 1) % 6;

         for (int apex = 0; apex < 2; apex++) {
            // Twelve triangles, each apex with each waist edge. The last slot alternates 0 and 1
            // so adjacent faces get different crimson mixes.
            faces.add(new double[]{v[apex][2] + v[a][2] + v[b][2], v[apex][0], v[apex][1], v[a][0], v[a][1], v[b][0], v[b][1], (i + apex) % 2});
         }
      }

      faces.sort((a, b) -> Double.compare(b[0], a[0]));

      for (double[] f : faces) {
         DefenseFx.poly(
            g,
            DefenseFx.alpha(DefenseFx.mix(-15072762, CRIMSON, f[7] == 0.0 ? 0.45 : 0.22), (f[0] < 0.0 ? 0.6 : 0.3) * fade),
            f[1],
            f[2],
            f[3],
            f[4],
            f[5],
            f[6]
         );
      }

      DefenseFx.beginGlow(g);
      DefenseFx.dot(cx, cy, r * 1.2, DefenseFx.alpha(CRIMSON, 0.1 * fade * (1.0 + hover)));

      for (int i = 0; i < 6; i++) {
         int a = 2 + i;
         int b = 2 + (i + 1) % 6;
         seg(v[0], v[a], 1.2, CRIMSON, 0.85 * fade);
         seg(v[1], v[a], 1.2, CRIMSON, 0.85 * fade);
         seg(v[a], v[b], 1.0, ROSE, 0.6 * fade);
      }

      DefenseFx.dot(cx, cy, r * 0.3, DefenseFx.alpha(CRIMSON, (0.35 + 0.25 * Math.sin(t * 4.1)) * fade));

      for (int band = 0; band < 2; band++) {
         double by = band == 0 ? 0.42 : -0.42;
         double loose = unlocked ? 1.0 : 0.0;

         for (int k = 0; k < 12; k++) {
            // The arcs are 0.38 radians long on a 0.52-radian spacing, leaving gaps. The bands use
            // yaw 0, so they do not turn with the seed's yaw.
            double a0 = k * Math.PI / 6.0 + t * (band == 0 ? 0.7 : -0.7);
            double span = 0.38;
            // When unlocked, the radius grows by 0.05 to 0.45 and the height wobbles by up to
            // 0.12, so the bands look pried loose; otherwise both offsets are 0.
            double drift = loose * (0.25 + 0.2 * Math.sin(t * 1.3 + k));
            double rad = 0.82 + drift;
            double wob = loose * Math.sin(t * 2.0 + k * 1.7) * 0.12;
            double[] a = proj(rot(Math.cos(a0) * rad, by + wob, Math.sin(a0) * rad, 0.0, pitch), cx, cy, r);
            double[] b = proj(rot(Math.cos(a0 + span) * rad, by + wob, Math.sin(a0 + span) * rad, 0.0, pitch), cx, cy, r);
            seg(a, b, 3.0, IVORY, (unlocked ? 0.35 : 0.7) * fade);
            double[] glyph = proj(
               rot(Math.cos(a0 + span / 2.0) * rad, by + wob, Math.sin(a0 + span / 2.0) * rad, 0.0, pitch), cx, cy, r
            );
            // Glyph dots are shown only on the near half of each band.
            if (glyph[2] < 0.0) {
               DefenseFx.dot(glyph[0], glyph[1], 1.8, DefenseFx.alpha(CRIMSON, 0.9 * fade));
            }
         }
      }

      DefenseFx.endGlow();
   }

   /**
    * A wireframe hemisphere stands on a ring base at y = -0.45. open, from 0 to 1, sets the share
    * of lattice segments that lift away, and above 0.9 adds rising beams; hover brightens only the
    * backdrop glow.
    */
   public static void dome(GuiGraphics g, double cx, double cy, double r, double t, double fade, double open, double hover) {
      double yaw = t * 0.18;
      double pitch = 0.42;
      double base = -0.45;
      DefenseFx.beginGlow(g);
      DefenseFx.dot(cx, cy, r * 1.25, DefenseFx.alpha(AMBER, 0.09 * fade * (1.0 + hover)));

      for (int ring = 0; ring < 2; ring++) {
         double rr = ring == 0 ? 1.0 : 1.28;
         double[] prev = null;

         for (int i = 0; i <= 64; i++) {
            double a = i * Math.PI / 32.0;
            double[] p = proj(rot(Math.cos(a) * rr, base, Math.sin(a) * rr, yaw, pitch), cx, cy, r);
            if (prev != null) {
               seg(prev, p, 1.0, GOLD, (ring == 0 ? 0.7 : 0.35) * fade);
            }

            prev = p;
         }
      }

      // Thirty-six ticks ring the base, every third one longer (1.24 against 1.12).
      for (int i = 0; i < 36; i++) {
         double a = i * Math.PI / 18.0;
         double[] p = proj(rot(Math.cos(a) * 1.02, base, Math.sin(a) * 1.02, yaw, pitch), cx, cy, r);
         double[] q = proj(
            rot(
               Math.cos(a) * (i % 3 == 0 ? 1.24 : 1.12),
               base,
               Math.sin(a) * (i % 3 == 0 ? 1.24 : 1.12),
               yaw,
               pitch
            ),
            cx,
            cy,
            r
         );
         seg(p, q, 0.8, GOLD, 0.4 * fade);
      }

      double[] eye = proj(rot(0.0, base, 0.0, yaw, pitch), cx, cy, r);
      DefenseFx.dot(eye[0], eye[1], r * 0.35, DefenseFx.alpha(AMBER, (0.3 + 0.5 * open) * fade));
      DefenseFx.dot(eye[0], eye[1], 2.5, DefenseFx.alpha(-1, 0.9 * fade));
      int lats = 6;
      int longs = 16;

      // Six latitude bands of 15 degrees each and sixteen longitudes. Type 0 is a latitude segment
      // along angle and type 1 is a meridian segment up to the next band, so the top ring at 90
      // degrees is never drawn as a latitude.
      for (int i = 0; i < lats; i++) {
         double p0 = i * Math.PI / 2.0 / lats;
         double p1 = (i + 1) * Math.PI / 2.0 / lats;

         for (int j = 0; j < longs; j++) {
            double a0 = j * Math.PI * 2.0 / longs;
            double a1 = (j + 1) * Math.PI * 2.0 / longs;

            for (int type = 0; type < 2; type++) {
               // Each segment gets a fixed hash in [0, 1), so the same segments break away first
               // as open rises. open = 0 detaches none and open = 1 detaches all.
               double h = frac(Math.sin(i * 12.9898 + j * 78.233 + type * 37.719) * 43758.5453);
               double lift = 0.0;
               double alpha = 1.0;
               double spread = 1.0;
               // Segments below the open threshold drift upwards and fade out.
               if (h < open) {
                  // A detached segment repeats a cycle of 6.25 time units, rising up to 0.9,
                  // spreading up to 1.35 times and fading from 0.8 to 0.
                  double f = frac(t * 0.16 + h * 7.31);
                  lift = f * 0.9;
                  alpha = (1.0 - f) * 0.8;
                  spread = 1.0 + f * 0.35;
               }

               double[] a;
               double[] b;
               if (type == 0) {
                  a = domePoint(p0, a0, spread, lift, base, yaw, pitch, cx, cy, r);
                  b = domePoint(p0, a1, spread, lift, base, yaw, pitch, cx, cy, r);
               } else {
                  a = domePoint(p0, a0, spread, lift, base, yaw, pitch, cx, cy, r);
                  b = domePoint(p1, a0, spread, lift, base, yaw, pitch, cx, cy, r);
               }

               double shimmer = 0.55 + 0.45 * Math.pow(0.5 + 0.5 * Math.sin(p0 * 6.0 + a0 * 2.0 - t * 2.0), 4.0);
               seg(a, b, 1.0, h < open ? IVORY : GOLD, alpha * shimmer * 0.75 * fade);
            }
         }
      }

      // The extra beams join a small circle on the base to a wider one at height 1.35.
      if (open > 0.9) {
         for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4.0 + t * 0.3;
            double[] s = proj(rot(Math.cos(a) * 0.2, base, Math.sin(a) * 0.2, yaw, pitch), cx, cy, r);
            double[] e = proj(rot(Math.cos(a) * 0.55, 1.35, Math.sin(a) * 0.55, yaw, pitch), cx, cy, r);
            DefenseFx.beam(s[0], s[1], e[0], e[1], 1.4, AMBER, 0.35 * fade * (0.6 + 0.4 * Math.sin(t * 2.0 + k)));
         }
      }

      DefenseFx.endGlow();
   }

   /**
    * phi is the elevation above the base plane. spread widens only horizontally and lift raises
    * the point, both used to pull detached segments off the dome.
    */
   private static double[] domePoint(double phi, double a, double spread, double lift, double base, double yaw, double pitch, double cx, double cy, double r) {
      double x = Math.cos(phi) * Math.cos(a) * spread;
      double z = Math.cos(phi) * Math.sin(a) * spread;
      double y = Math.sin(phi) + lift + base;
      return proj(rot(x, y, z, yaw, pitch), cx, cy, r);
   }

   /**
    * The result is in [0, 1) for negative input too; for example frac(-0.25) is 0.75.
    */
   private static double frac(double v) {
      return v - Math.floor(v);
   }

   private AscendantFx() {
   }

   /**
    * The rotation fields take the order rz, rx, ry in the constructors, while bodyPoint applies
    * them as x, then y, then z.
    */
   private static final class Box {
      final double x0;
      final double y0;
      final double z0;
      final double x1;
      final double y1;
      final double z1;
      final double px;
      final double py;
      final double pz;
      final double rz;
      final double rx;
      final double ry;
      final int role;

      /**
       * Sets ry to 0 for boxes that need only the z and x rotations.
       */
      Box(double ax, double ay, double az, double bx, double by, double bz, double px, double py, double pz, double rz, double rx, int role) {
         this(ax, ay, az, bx, by, bz, px, py, pz, rz, rx, 0.0, role);
      }

      Box(
         double x0,
         double y0,
         double z0,
         double x1,
         double y1,
         double z1,
         double px,
         double py,
         double pz,
         double rz,
         double rx,
         double ry,
         int role
      ) {
         this.x0 = x0;
         this.y0 = y0;
         this.z0 = z0;
         this.x1 = x1;
         this.y1 = y1;
         this.z1 = z1;
         this.px = px;
         this.py = py;
         this.pz = pz;
         this.rz = rz;
         this.rx = rx;
         this.ry = ry;
         this.role = role;
      }
   }

   /**
    * Each quad lists its corners in loop order, with its first and third entries diagonally
    * opposite; perfectBody relies on both when computing normals and face centres.
    */
   private static final int[][] FACES = new int[][]{{0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 6, 7, 5}};
   private static final int FLESH = 0;
   private static final int ADDED = 1;
   private static final int HEAD = 2;
   private static final int TORSO = 3;

   /**
    * Each instance owns its particles, so separate screens keep separate effects. Callers run step
    * once per frame to advance and spawn, then draw; step's returned dt suits embers and ash.
    */
   public static final class Heaven {
      private final List<double[]> live = new ArrayList<>();
      private final Random random = new Random();
      private static final int MOTE = 0;
      private static final int SPARK = 1;
      private static final int EMBER = 2;
      private static final int WAVE = 3;
      private static final int STAR = 4;
      private static final int ASH = 5;
      /**
       * -1 marks that no frame has run yet, so the first step uses dt = 0.
       */
      private double last = -1.0;
      /**
       * carry holds the fractional mote count between frames, so low rates still spawn over time.
       */
      private double carry;

      // Particle layout: x, y, vx, vy, age, life, size, kind, color, phase.
      private void add(double x, double y, double vx, double vy, double life, double size, int kind, int color) {
         // Beyond 700 live particles, new ones are silently dropped. The random phase
         // desynchronises sway and twinkle.
         if (this.live.size() < 700) {
            this.live
               .add(new double[]{x, y, vx, vy, 0.0, life, size, kind, color, this.random.nextDouble() * 6.28});
         }
      }

      public void ascend(double x, double y, int color) {
         // The burst has 70 sparks at 40 to 210 px/s with a 30 px/s upward bias (negative y is
         // up), 30 percent of them ivory.
         for (int i = 0; i < 70; i++) {
            double a = this.random.nextDouble() * Math.PI * 2.0;
            double v = 40.0 + this.random.nextDouble() * 170.0;
            this.add(
               x,
               y,
               Math.cos(a) * v,
               Math.sin(a) * v - 30.0,
               0.6 + this.random.nextDouble() * 0.9,
               1.0 + this.random.nextDouble() * 2.0,
               SPARK,
               this.random.nextDouble() < 0.3 ? IVORY : color
            );
         }

         for (int i = 0; i < 3; i++) {
            // Three rings of radius 90, 150 and 210 with lives 0.9, 1.15 and 1.4; the middle one
            // is ivory.
            this.add(x, y, 0.0, 0.0, 0.9 + i * 0.25, 90 + i * 60, WAVE, i == 1 ? IVORY : color);
         }

         for (int i = 0; i < 24; i++) {
            // Then 24 gold stars rise from a 60-pixel-wide strip. Up to 97 particles are added,
            // subject to the cap.
            this.add(x + (this.random.nextDouble() - 0.5) * 60.0, y, 0.0, -30.0 - this.random.nextDouble() * 60.0, 1.5 + this.random.nextDouble(), 2.0, STAR, GOLD);
         }
      }

      public void emit(double x, double y, double radius, double rate, double dt, int kind, int color) {
         // rate * dt is the expected count. Each pass spawns with probability n, then n drops by
         // 1. For example 2.5 gives two certain spawns and one at 50 percent.
         for (double n = rate * dt; n > 0.0; n--) {
            if (this.random.nextDouble() < n) {
               double a = this.random.nextDouble() * Math.PI * 2.0;
               // Taking the square root spreads points evenly over the disc instead of bunching
               // them at the centre; y is squashed to 0.6.
               double rr = radius * Math.sqrt(this.random.nextDouble());
               double px = x + Math.cos(a) * rr;
               double py = y + Math.sin(a) * rr * 0.6;
               // Any kind other than EMBER takes the ash branch.
               if (kind == EMBER) {
                  this.add(px, py, (this.random.nextDouble() - 0.5) * 8.0, -12.0 - this.random.nextDouble() * 20.0, 1.4 + this.random.nextDouble(), 1.2, EMBER, color);
               } else {
                  this.add(px, py, (this.random.nextDouble() - 0.5) * 6.0, -18.0 - this.random.nextDouble() * 22.0, 1.8 + this.random.nextDouble() * 1.2, 1.4, ASH, color);
               }
            }
         }
      }

      public void embers(double x, double y, double radius, double rate, double dt) {
         this.emit(x, y, radius, rate, dt, EMBER, CRIMSON);
      }

      public void ash(double x, double y, double radius, double rate, double dt) {
         this.emit(x, y, radius, rate, dt, ASH, IVORY);
      }

      public double step(double time, int width, int height, double intensity) {
         // dt is capped at 0.05 so a stall or pause does not fling particles across the screen.
         double dt = this.last < 0.0 ? 0.0 : Math.max(0.0, Math.min(0.05, time - this.last));
         this.last = time;
         // At intensity 1 and dt 0.05, carry grows by 0.7 per frame. After two frames it reaches
         // 1.4, spawning one mote and keeping 0.4.
         this.carry = this.carry + dt * 14.0 * intensity;

         while (this.carry >= 1.0) {
            this.carry--;
            int c = this.random.nextDouble() < 0.55
               ? GOLD
               : (this.random.nextDouble() < 0.6 ? ETHER : IVORY);
            // Motes start 4 pixels below the bottom edge and rise at 14 to 40 px/s. Their life
            // scales with height; for height 230 it is about 6.5 to 12 seconds.
            this.add(
               this.random.nextDouble() * width,
               height + 4,
               (this.random.nextDouble() - 0.5) * 6.0,
               -14.0 - this.random.nextDouble() * 26.0,
               (height + 10) / 22.0 * (0.6 + this.random.nextDouble() * 0.5),
               0.8 + this.random.nextDouble() * 1.3,
               MOTE,
               c
            );
         }

         // Iterating backwards lets particles be removed by index without skipping the next one.
         for (int i = this.live.size() - 1; i >= 0; i--) {
            double[] p = this.live.get(i);
            p[4] += dt;
            if (p[4] >= p[5]) {
               this.live.remove(i);
            } else {
               int kind = (int)p[7];
               if (kind == SPARK) {
                  // Spark velocity keeps 12 percent per second regardless of frame rate, and
                  // gravity adds 20 px/s squared downward.
                  p[2] *= Math.pow(0.12, dt);
                  p[3] = p[3] * Math.pow(0.12, dt) - 20.0 * dt;
               }

               if (kind == MOTE || kind == ASH) {
                  // Motes and ash sway sideways by their own phase on top of their velocity.
                  p[0] += Math.sin(time * 1.3 + p[9]) * 6.0 * dt;
               }

               p[0] += p[2] * dt;
               p[1] += p[3] * dt;
            }
         }

         return dt;
      }

      public void draw(double time) {
         for (double[] p : this.live) {
            // f is the age fraction. fade = sin(pi*f) peaks at mid-life, while sparks and waves
            // fade linearly with 1 - f.
            double f = p[4] / p[5];
            double fade = Math.sin(Math.PI * Math.min(1.0, f));
            // Colours were stored as doubles, which hold any int exactly, so the cast returns the
            // same packed value, negative ones included.
            int color = (int)(long)p[8];
            switch ((int)p[7]) {
               case SPARK:
                  // The streak runs from where the spark was 0.03 seconds ago to where it is now,
                  // so faster sparks draw longer.
                  DefenseFx.line(
                     p[0] - p[2] * 0.03, p[1] - p[3] * 0.03, p[0], p[1], 1.6 * p[6], DefenseFx.alpha(color, 0.85 * (1.0 - f))
                  );
                  DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(color, 0.5 * (1.0 - f)));
                  break;
               case EMBER:
                  DefenseFx.dot(p[0], p[1], 2.6, DefenseFx.alpha(color, 0.55 * fade));
                  break;
               case WAVE:
                  // The ring expands to its stored size along DefenseFx.ease and is flattened to
                  // 0.45 vertically.
                  double rad = p[6] * DefenseFx.ease(f);
                  double[] prev = null;

                  for (int k = 0; k <= 48; k++) {
                     double a = k * Math.PI / 24.0;
                     double x = p[0] + Math.cos(a) * rad;
                     double y = p[1] + Math.sin(a) * rad * 0.45;
                     if (prev != null) {
                        DefenseFx.line(prev[0], prev[1], x, y, 3.0, DefenseFx.alpha(color, 0.5 * (1.0 - f)));
                     }

                     prev = new double[]{x, y};
                  }
                  break;
               case STAR:
                  // The cross's arm length twinkles between 1 and 5 pixels.
                  double s = 3.0 + 2.0 * Math.sin(time * 6.0 + p[9]);
                  DefenseFx.line(p[0] - s, p[1], p[0] + s, p[1], 1.2, DefenseFx.alpha(color, 0.7 * fade));
                  DefenseFx.line(p[0], p[1] - s, p[0], p[1] + s, 1.2, DefenseFx.alpha(color, 0.7 * fade));
                  DefenseFx.dot(p[0], p[1], 3.0, DefenseFx.alpha(IVORY, 0.6 * fade));
                  break;
               default:
                  // MOTE and ASH both land here, and their stored size scales the outer glow.
                  double tw = 0.6 + 0.4 * Math.sin(time * 4.0 + p[9]);
                  DefenseFx.dot(p[0], p[1], 2.2 * p[6], DefenseFx.alpha(color, 0.32 * fade * tw));
                  DefenseFx.dot(p[0], p[1], 0.9, DefenseFx.alpha(IVORY, 0.6 * fade * tw));
            }
         }
      }
   }
}
