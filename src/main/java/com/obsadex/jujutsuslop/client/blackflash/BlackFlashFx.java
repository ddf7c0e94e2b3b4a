package com.obsadex.jujutsuslop.client.blackflash;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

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
 * Client-side drawing for the Black Flash screen: the shader chamber, seeded
 * lightning bolts, the singularity, talent crystals and sparks.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BlackFlashFx {

    // Palette.
    public static final int RED = 0xFFFF2348;
    public static final int WHITE = 0xFFFFEEE5;
    public static final int GOLD = 0xFFF4A497;
    public static final int DIM = 0xFFB5A0AC;
    public static final int EMBER = 0xFFFF6A4A;

    public static final double BEAT = 1.7;

    private static ShaderInstance chamber;

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // The shader is stored only once the resource reload finishes. Until then, or if
            // loading threw, chamber stays null and the flat panel is drawn instead.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "black_flash_chamber"),
                            DefaultVertexFormat.f_85817_),
                    shader -> chamber = shader);
        } catch (IOException e) {
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register black_flash_chamber shader: {}", e.getMessage());
        }
    }

    /**
     * Orbit camera around the scene origin, projecting scene points to screen
     * pixels centred on (cx, cy).
     */
    public record Camera(double yaw, double pitch, double dist, double focal, double cx, double cy) {

        /**
         * Returns the view-space point: rotated by yaw, then pitch, and pushed
         * {@code dist} along the view axis. {@link #project} builds on this.
         */
        public double[] view(double x, double y, double z) {
            // Yaw is applied negated, so the scene turns opposite to the camera's orbit. Pitch
            // then tilts about the x axis.
            double c = Math.cos(-yaw), s = Math.sin(-yaw);
            double x1 = x * c + z * s, z1 = -x * s + z * c;
            c = Math.cos(pitch);
            s = Math.sin(pitch);
            return new double[] { x1, y * c + z1 * s, -y * s + z1 * c + dist };
        }

        /** Returns {screenX, screenY, depth, scale}. */
        public double[] project(double x, double y, double z) {
            double[] v = view(x, y, z);
            // Depth is clamped to at least 0.2 so points at or behind the camera plane don't
            // divide by zero or flip. Such points just project large instead.
            double k = focal / Math.max(0.2, v[2]);
            // Screen y grows downward, so view-space y is subtracted. The last element is pixels
            // per scene unit at that depth, which callers use to scale radii.
            return new double[] { cx + v[0] * k, cy - v[1] * k, v[2], k };
        }
    }

    /**
     * The dark scene. Falls back to a flat dark panel if the shader failed to
     * load.
     */
    public static void chamber(GuiGraphics g, int x, int y, int w, int h,
                               double time, double impact, double pulse,
                               Camera cam, double mouseX, double mouseY) {
        if (chamber == null) {
            g.m_280509_(x, y, x + w, y + h, 0xFF060206);
            return;
        }
        // This flushes pending GUI draws, so batched geometry ends up below the shader quad rather
        // than on top of it.
        g.m_280262_(); // flush pending GUI draws before drawing the quad

        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();

        // Wrap time so a long hover keeps the float uniform precise.
        chamber.m_173356_("iTime").m_5985_((float) (time % 3600.0));
        chamber.m_173356_("iImpact").m_5985_((float) impact);
        // Pulse is clamped to 0..1 before it goes into the shader. Impact and the camera values
        // are passed through as given.
        chamber.m_173356_("iPulse").m_5985_((float) Math.max(0, Math.min(1, pulse)));
        chamber.m_173356_("iYaw").m_5985_((float) cam.yaw);
        chamber.m_173356_("iPitch").m_5985_((float) cam.pitch);
        chamber.m_173356_("iDist").m_5985_((float) cam.dist);
        chamber.m_173356_("iFocal").m_5985_((float) cam.focal);
        // Panel size and centre in GUI units; resolution in real framebuffer pixels.
        chamber.m_173356_("iPanel").m_7971_(w, h);
        chamber.m_173356_("iCenter").m_7971_((float) (cam.cx - x), (float) (cam.cy - y));
        // The shader needs real framebuffer pixels. GUI units are scaled by the pose scale and the
        // window's GUI scale, so a 200-unit panel at GUI scale 2 gives 400 pixels.
        chamber.m_173356_("iResolution").m_7971_((float) (w * mat.m00() * gui), (float) (h * mat.m11() * gui));
        // The mouse is normalised to the panel, 0..1 across each side, and goes outside that range
        // when the cursor leaves the panel. This divides by w and h, so a zero-size panel gives
        // infinities.
        chamber.m_173356_("iMouse").m_7971_((float) ((mouseX - x) / w), (float) ((mouseY - y) / h));

        RenderSystem.setShader(() -> chamber);
        // Depth test and blend are off so the opaque quad fully replaces what is under it. Both
        // are restored to default blending afterwards, which later GUI draws rely on.
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // UVs run 0..1 from the top-left corner, with v increasing down the panel.
        bb.m_252986_(mat, x, y, 0).m_7421_(0, 0).m_5752_();
        bb.m_252986_(mat, x, y + h, 0).m_7421_(0, 1).m_5752_();
        bb.m_252986_(mat, x + w, y + h, 0).m_7421_(1, 1).m_5752_();
        bb.m_252986_(mat, x + w, y, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // --- the bolt --------------------------------------------------------------------

    /**
     * Midpoint-displacement lightning from a to b, plus short random forks.
     * The first entry is the projected trunk, the rest are the forks. Seeded,
     * so the same seed always gives the same bolt.
     */
    public static List<double[][]> bolt(Camera cam, double[] a, double[] b,
                                        long seed, double jag, int branches) {
        // Every random draw, including fork count and direction, comes from this one seeded
        // stream. Reordering or adding draws changes every bolt for a given seed.
        Random rnd = new Random(seed);
        List<double[][]> out = new ArrayList<>();
        List<double[]> pts = new ArrayList<>();
        // The endpoints are cloned so later steps never alias the caller's arrays. Midpoints are
        // new arrays, and p is reused by reference across levels.
        pts.add(a.clone());
        pts.add(b.clone());
        double len = Math.sqrt(sq(b[0] - a[0]) + sq(b[1] - a[1]) + sq(b[2] - a[2]));
        double amp = len * jag;
        // Five halvings turn 1 segment into 32 (33 points). Amplitude shrinks by 0.55 per level,
        // so detail gets finer as segments get shorter. With jag 0.2 and len 10, the first offsets
        // are up to ±1.0 per axis and the last up to about ±0.09.
        for (int level = 0; level < 5; level++) {
            List<double[]> next = new ArrayList<>();
            for (int i = 0; i < pts.size() - 1; i++) {
                double[] p = pts.get(i), q = pts.get(i + 1);
                next.add(p);
                next.add(new double[] {
                        (p[0] + q[0]) / 2 + (rnd.nextDouble() - 0.5) * amp,
                        (p[1] + q[1]) / 2 + (rnd.nextDouble() - 0.5) * amp,
                        (p[2] + q[2]) / 2 + (rnd.nextDouble() - 0.5) * amp
                });
            }
            next.add(pts.get(pts.size() - 1));
            pts = next;
            amp *= 0.55;
        }
        out.add(projectAll(cam, pts));

        for (int k = 0; k < branches; k++) {
            // Forks start at index 4 or later and leave out the last few trunk points, so they
            // never sprout at the endpoints. The trunk has 33 points after 5 levels, so from falls
            // in 4..28. max(1, …) keeps nextInt legal for short lists.
            int from = 4 + rnd.nextInt(Math.max(1, pts.size() - 8));
            double[] s = pts.get(from);
            List<double[]> br = new ArrayList<>();
            br.add(s);
            double[] cur = s.clone();
            double dx = rnd.nextDouble() - 0.5, dy = rnd.nextDouble() - 0.5, dz = rnd.nextDouble() - 0.5;
            double step = len * 0.06;
            for (int i = 0; i < 6; i++) {
                cur = new double[] {
                        cur[0] + dx * step * 2 + (rnd.nextDouble() - 0.5) * step,
                        cur[1] + dy * step * 2 + (rnd.nextDouble() - 0.5) * step,
                        cur[2] + dz * step * 2 + (rnd.nextDouble() - 0.5) * step
                };
                br.add(cur);
            }
            out.add(projectAll(cam, br));
        }
        return out;
    }

    private static double[][] projectAll(Camera cam, List<double[]> pts) {
        double[][] out = new double[pts.size()][];
        for (int i = 0; i < pts.size(); i++) out[i] = cam.project(pts.get(i)[0], pts.get(i)[1], pts.get(i)[2]);
        return out;
    }

    /** Coloured halo: a wide faint pass, then a narrower bright one. */
    public static void boltGlow(List<double[][]> bolt, int color, double a, double width) {
        for (int b = 0; b < bolt.size(); b++) {
            double[][] p = bolt.get(b);
            // Index 0 is always the trunk, as laid out by bolt(). Every later entry is drawn as a
            // fork.
            double w = b == 0 ? width : width * 0.55; // forks read thinner
            for (int i = 1; i < p.length; i++) {
                DefenseFx.line(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1],
                        w * 5, DefenseFx.alpha(color, 0.16 * a));
                DefenseFx.line(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1],
                        w * 1.9, DefenseFx.alpha(color, 0.75 * a));
            }
        }
    }

    /** Black core strokes along the bolt. */
    public static void boltCore(GuiGraphics g, List<double[][]> bolt, double a, double width) {
        for (int b = 0; b < bolt.size(); b++) {
            double[][] p = bolt.get(b);
            double w = b == 0 ? width : width * 0.55;
            for (int i = 1; i < p.length; i++) {
                TechniqueSigilArt.stroke(g, p[i - 1][0], p[i - 1][1], p[i][0], p[i][1],
                        w * 0.9, DefenseFx.alpha(0xFF000000, 0.95 * a));
            }
        }
    }

    // --- the point in space ----------------------------------------------------------

    /**
     * The Black Flash itself: a dark sphere, rings flowing around it, and
     * expanding bands thrown out on impact.
     *
     * @param time  seconds
     * @param kick  0..1, raised by the impact — drives the burst, not the steady state
     * @param pulse the beat envelope
     */
    public static void singularity(GuiGraphics g, Camera cam, double time, double kick, double pulse) {
        double[] c = cam.project(0, 0, 0);
        // The sphere radius is in scene units (0.42, growing to 0.54 at full kick) and is turned
        // into pixels by the origin's projection scale.
        double r = (0.42 + 0.12 * kick) * c[3];

        // Back glow, under everything.
        DefenseFx.beginGlow(g);
        DefenseFx.dot(c[0], c[1], r * 3.2, DefenseFx.alpha(RED, 0.10 + 0.30 * kick + 0.2 * pulse));
        // Flow rings: circles at different tilts, lit bands sweeping each.
        for (int ring = 0; ring < 3; ring++) {
            double spin = time * (1.2 + ring * 0.4) * (ring % 2 == 0 ? 1 : -1);
            double tilt = 0.35 + ring * 0.5;
            double rad = 0.62 + ring * 0.18 + 0.15 * kick;
            double[] prev = null;
            for (int i = 0; i <= 56; i++) {
                double t = i * Math.PI / 28 + spin;
                double x = Math.cos(t) * rad;
                double z = Math.sin(t) * rad;
                // Tilt about x, then project.
                double y = z * Math.sin(tilt);
                z = z * Math.cos(tilt);
                double[] p = cam.project(x, y, z);
                if (prev != null) {
                    // The sixth power sharpens the sine into narrow bright bands, about three per
                    // loop, sliding along as time runs.
                    double flow = Math.pow(0.5 + 0.5 * Math.sin(t * 3 - time * 6), 6);
                    int col = ring == 1 ? WHITE : RED;
                    // Back of the sphere is drawn dim so there is an inside and an outside.
                    double front = p[2] > cam.dist ? 0.45 : 1.0;
                    DefenseFx.beam(prev[0], prev[1], p[0], p[1], 1.2, col, (0.25 + 0.6 * flow) * front);
                }
                prev = p;
            }
        }
        // Impact nova: three latitude bands that expand as the kick fades.
        if (kick > 0.02) {
            double rad = 0.5 + (1 - kick) * 2.6;
            for (int band = 0; band < 3; band++) {
                double lat = (band - 1) * 0.5;
                double[] prev = null;
                for (int i = 0; i <= 48; i++) {
                    double t = i * Math.PI / 24;
                    double cr = Math.cos(lat) * rad;
                    double[] p = cam.project(Math.cos(t) * cr, Math.sin(lat) * rad, Math.sin(t) * cr);
                    if (prev != null) {
                        DefenseFx.line(prev[0], prev[1], p[0], p[1], 2.0,
                                DefenseFx.alpha(band == 1 ? WHITE : RED, 0.5 * kick));
                    }
                    prev = p;
                }
            }
        }
        DefenseFx.endGlow();

        // The dark disc itself: opaque, drawn over the glow.
        for (int i = 0; i < 24; i++) {
            double a0 = i * Math.PI / 12, a1 = (i + 1) * Math.PI / 12;
            DefenseFx.poly(g, 0xF0000000, c[0], c[1],
                    c[0] + Math.cos(a0) * r, c[1] + Math.sin(a0) * r,
                    c[0] + Math.cos(a1) * r, c[1] + Math.sin(a1) * r);
        }
        // Crimson rim with white ticks.
        DefenseFx.beginGlow(g);
        double[] prev = null;
        for (int i = 0; i <= 40; i++) {
            double t = i * Math.PI / 20;
            double[] p = { c[0] + Math.cos(t) * r, c[1] + Math.sin(t) * r };
            if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 3.0, DefenseFx.alpha(i % 5 == 0 ? WHITE : RED, 0.9));
            prev = p;
        }
        DefenseFx.endGlow();
    }

    // --- the crystal -----------------------------------------------------------------

    /**
     * One node on the talent wheel drawn as a crystal: a double pyramid that
     * grows with its level, its facets painted back to front, glowing edges,
     * and charge pips orbiting it.
     *
     * @param at        scene position of the node
     * @param level     points spent
     * @param max       points permitted
     * @param appear    0..1, the appearance scale
     */
    public static void crystal(GuiGraphics g, Camera cam, double[] at, double time,
                               int level, int max, boolean selected, boolean hover,
                               boolean capstone, double appear) {
        // Size grows 0.07 per spent point from a base of 0.33. For example, level 3 and selected
        // gives 0.33 + 0.21 + 0.06 = 0.60 before appear.
        double grow = 0.33 + 0.07 * level + (selected ? 0.06 : 0) + (hover ? 0.03 : 0);
        double r = grow * appear;
        // The selected node spins faster.
        double spin = time * (selected ? 1.1 : 0.5) + at[0];
        int sides = capstone ? 8 : 5;
        double[][] ring = new double[sides][];
        for (int i = 0; i < sides; i++) {
            double a = spin + i * Math.PI * 2 / sides;
            // Capstones alternate long and short points, giving a star-shaped belt.
            double rr = capstone && (i % 2 == 1) ? r * 0.45 : r * 0.7;
            ring[i] = cam.project(at[0] + Math.cos(a) * rr, at[1], at[2] + Math.sin(a) * rr);
        }
        double[][] apex = { cam.project(at[0], at[1] + r * (capstone ? 1.2 : 1.5), at[2]) };
        double[][] base = { cam.project(at[0], at[1] - r * (capstone ? 0.8 : 1.1), at[2]) };
        int core = selected ? GOLD : level > 0 ? RED : 0xFF6B4A58;

        // Facets: {depth key, apex x/y, belt point x/y, next belt point x/y, odd side}.
        List<double[]> faces = new ArrayList<>();
        for (int i = 0; i < sides; i++) {
            double[] a = ring[i], b = ring[(i + 1) % sides];
            for (double[] pole : new double[][] { apex[0], base[0] }) {
                // The depth key is the sum of three view depths. It only orders the facets and is
                // not an average, which is enough for sorting. i % 2 alternates facet shading
                // around the belt.
                faces.add(new double[] { pole[2] + a[2] + b[2], pole[0], pole[1], a[0], a[1], b[0], b[1], i % 2 });
            }
        }
        // Painter's order: farthest facets first.
        faces.sort((p, q) -> Double.compare(q[0], p[0]));
        for (double[] f : faces) {
            DefenseFx.poly(g,
                    DefenseFx.alpha(DefenseFx.mix(0xFF050204, level > 0 ? 0xFF3A0812 : 0xFF1A1016, f[7] == 0 ? 0.9 : 0.5),
                            0.88 * appear),
                    f[1], f[2], f[3], f[4], f[5], f[6]);
        }

        DefenseFx.beginGlow(g);
        double[] c = cam.project(at[0], at[1], at[2]);
        DefenseFx.dot(c[0], c[1], r * c[3] * 2.2, DefenseFx.alpha(core, (selected ? 0.22 : 0.08) * appear));
        // Facet edges: the belt and the ridges to both tips.
        for (int i = 0; i < sides; i++) {
            double[] a = ring[i], b = ring[(i + 1) % sides];
            DefenseFx.beam(a[0], a[1], b[0], b[1], 1.0, core, 0.8 * appear);
            DefenseFx.beam(a[0], a[1], apex[0][0], apex[0][1], 1.0, core, 0.85 * appear);
            DefenseFx.beam(a[0], a[1], base[0][0], base[0][1], 1.0, core, 0.6 * appear);
        }
        // Glint on the top tip.
        DefenseFx.dot(apex[0][0], apex[0][1], 4.0, DefenseFx.alpha(WHITE, 0.7 * appear));

        // Charge pips orbiting the crystal: one per permitted point, lit ones are spent.
        for (int i = 0; i < max; i++) {
            double t = i * Math.PI * 2 / max + time * 1.6;
            double rr = r * 1.35;
            double[] p = cam.project(at[0] + Math.cos(t) * rr, at[1] + Math.sin(t * 2 + time) * r * 0.2,
                    at[2] + Math.sin(t) * rr);
            int on = i < level ? (selected ? GOLD : RED) : 0xFF6B4A58;
            DefenseFx.dot(p[0], p[1], i < level ? 5.0 : 2.5, DefenseFx.alpha(on, (i < level ? 0.8 : 0.45) * appear));
            if (i < level) DefenseFx.dot(p[0], p[1], 1.6, DefenseFx.alpha(WHITE, 0.9 * appear));
        }
        DefenseFx.endGlow();
    }

    /** Four two-armed marks on a circle of radius r, turning slowly. */
    public static void reticle(double x, double y, double r, double time, int color, double a) {
        for (int k = 0; k < 4; k++) {
            double ang = k * Math.PI / 2 + time * 0.8 + Math.PI / 4;
            double px = x + Math.cos(ang) * r, py = y + Math.sin(ang) * r;
            // Each arm points 135 degrees either side of the outward direction, so each mark forms
            // a chevron aimed back toward the centre. The 6 in the array is not read; the arm
            // length 6 is hard-coded below.
            for (double[] arm : new double[][] { { ang + Math.PI * 0.75, 6 }, { ang - Math.PI * 0.75, 6 } }) {
                double t = arm[0];
                DefenseFx.line(px, py, px + Math.cos(t) * 6, py + Math.sin(t) * 6, 2.0, DefenseFx.alpha(color, a));
            }
        }
    }

    private static double sq(double v) {
        return v * v;
    }

    // --- sparks ----------------------------------------------------------------------

    /**
     * Ballistic sparks with drag and gravity, capped at 600 live at once.
     */
    public static final class Sparks {
        /* x y vx vy age life color size */
        private final List<double[]> live = new ArrayList<>();
        private final java.util.Random random = new java.util.Random();
        private double last = -1;

        public void spray(double x, double y, int count, double speed, int color) {
            for (int i = 0; i < count; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double v = speed * (0.3 + random.nextDouble());
                // The 600 cap is checked per spark, so a spray near the cap adds only what fits
                // and silently drops the rest. The random draws above it still run either way.
                if (live.size() < 600) {
                    live.add(new double[] {
                            x, y, Math.cos(a) * v, Math.sin(a) * v - speed * 0.2, 0,
                            0.35 + random.nextDouble() * 0.6,
                            random.nextDouble() < 0.35 ? WHITE : color,
                            1 + random.nextDouble() * 1.6
                    });
                }
            }
        }

        public void step(double time) {
            // The first call after construction steps with dt 0, since there is no previous time
            // yet. After that, dt is clamped to 0..0.05 s, so a stall or a backwards clock never
            // flings sparks far or runs them in reverse.
            double dt = last < 0 ? 0 : Math.min(0.05, Math.max(0, time - last));
            last = time;
            // This walks backwards so that remove(i) does not shift entries that have not been
            // visited yet.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] p = live.get(i);
                p[4] += dt;
                if (p[4] >= p[5]) {
                    live.remove(i);
                    continue;
                }
                // Drag is frame-rate independent: velocity keeps 0.2^dt per step, so 20% of it
                // survives after one full second however that second is split.
                p[2] *= Math.pow(0.2, dt);  // air drag
                // Gravity is in GUI pixels per second squared and points down screen (+y). Drag is
                // applied before the gravity increment.
                p[3] = p[3] * Math.pow(0.2, dt) + 160 * dt; // drag, then gravity
                p[0] += p[2] * dt;
                p[1] += p[3] * dt;
            }
        }

        public void draw() {
            for (double[] p : live) {
                double f = p[4] / p[5];
                // The ARGB colour is stored in a double slot. Going through long first keeps
                // colours with the top bit set (alpha 0xFF) intact, giving back the same negative
                // int.
                int base = (int) (long) p[6];
                DefenseFx.line(p[0] - p[2] * 0.025, p[1] - p[3] * 0.025, p[0], p[1],
                        1.6 * p[7], DefenseFx.alpha(base, 0.9 * (1 - f)));
            }
        }
    }

    private BlackFlashFx() {
    }
}
