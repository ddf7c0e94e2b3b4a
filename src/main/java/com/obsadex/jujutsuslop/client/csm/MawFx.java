/*
 * Draws an animated maw panel for a GUI. A registered shader fills the background quad from
 * uniforms, and the other static helpers layer 2D vector effects over it using DefenseFx and
 * CommandFx calls. One pitch-and-yaw perspective, project, maps 3D canopy points to screen pixels
 * for the seal rings and shards, and its yaw comes from the shared mutable YAW field. Ichor is a
 * separate stateful particle pool that a caller steps with a running time before each draw. The
 * shader exists only after the client shader-registration event has run; until then background
 * draws a plain colour instead.
 */
package com.obsadex.jujutsuslop.client.csm;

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

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Shared drawing helpers for the CSM maw: the shader background, the palette,
 * the canopy projection and the 2D effects drawn on top of it.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MawFx {
    // -- Palette ------------------------------------------------------------------
    public static final int BLOOD = 0xFFD0222E;
    public static final int CRIMSON = 0xFFFF3A48;
    public static final int BONE = 0xFFE8DCC4;
    public static final int ASH = 0xFF8A7F7F;
    public static final int DIM = 0xFF6E6060;
    public static final int GOLD = 0xFFE8C06A;
    public static final int WARD = 0xFF7EE0A0;
    public static final int BILE = 0xFFC8B85A;
    public static final int WHITE = 0xFFFFFFFF;

    /**
     * Set only by the registration callback. It stays null until the shader loads, or for good if
     * loading fails, and background checks for that.
     */
    private static ShaderInstance shader;

    /**
     * Runs on the mod event bus on the client. It must run before background can use the shader.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent e) {
        try {
            // The same vertex format is used later when background builds its quad. The callback
            // stores the loaded instance for every later frame.
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                            new ResourceLocation("jujutsuslop", "csm_maw"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
        }
        catch (IOException ex) {
            // On failure shader stays null, so background keeps using its fallback instead of
            // throwing.
            JujutsuSlop.LOGGER.error("[JSlop] Failed to register csm_maw shader: {}", ex.getMessage());
        }
    }

    /** The shader background for a panel of size w*h at screen origin (0,0). */
    public static void background(GuiGraphics g, int w, int h, double time, double cx,
                                  double cy, double rad, double uzu, double ward, double pulse,
                                  double mx, double my, double gate, double intro) {
        // Without a loaded shader, the panel is covered in one opaque colour so the screen still
        // has a backdrop.
        if (shader == null) {
            g.m_280509_(0, 0, w, h, 0xFF050205);
            return;
        }
        g.m_280262_();
        Matrix4f mat = g.m_280168_().m_85850_().m_252922_();
        // Time is wrapped to an hour before narrowing to float. At 100000 s a float can only step
        // by about 0.008 s, while below 3600 the step is about 0.00024 s.
        shader.m_173356_("iTime").m_5985_((float) (time % 3600));
        shader.m_173356_("iPanel").m_7971_((float) w, (float) h);
        shader.m_173356_("iCore").m_7971_((float) cx, (float) cy);
        shader.m_173356_("iRad").m_5985_((float) rad);
        shader.m_173356_("iUzu").m_5985_((float) uzu);
        shader.m_173356_("iWard").m_5985_((float) ward);
        shader.m_173356_("iPulse").m_5985_((float) pulse);
        shader.m_173356_("iMouse").m_7971_((float) mx, (float) my);
        shader.m_173356_("iGate").m_5985_((float) gate);
        shader.m_173356_("iIntro").m_5985_((float) intro);

        // Depth testing and blending are off so the opaque quad replaces what was under it. Both
        // are restored afterwards, with the default blend function, because later helpers draw
        // translucent colours on top.
        RenderSystem.setShader(() -> shader);
        RenderSystem.disableDepthTest();
        RenderSystem.disableBlend();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // The corners run top-left, bottom-left, bottom-right, top-right, with UVs spanning 0..1
        // over the w*h panel. The Matrix4f taken from g positions them.
        b.m_252986_(mat, 0, 0, 0).m_7421_(0, 0).m_5752_();
        b.m_252986_(mat, 0, h, 0).m_7421_(0, 1).m_5752_();
        b.m_252986_(mat, w, h, 0).m_7421_(1, 1).m_5752_();
        b.m_252986_(mat, w, 0, 0).m_7421_(1, 0).m_5752_();
        Tesselator.m_85913_().m_85914_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
    }

    // -- Materials ----------------------------------------------------------------

    /** Stable per-name tone picked from a fixed palette. */
    public static int tone(String name) {
        // Seven opaque colours, rebuilt on every call.
        int[] palette = {0xFFB0202C, 0xFFA89A3A, 0xFF8A4AB0, 0xFFCFC0A0, 0xFF6E9A52, 0xFFB0602A,
                0xFF4A7AB0};
        // floorMod keeps the index in 0..6 even for a negative hashCode; for example, hash -3
        // gives index 4 where % would give -3. A null name throws NullPointerException.
        return palette[Math.floorMod(name.hashCode(), palette.length)];
    }

    // -- Projection ---------------------------------------------------------------

    // Canopy yaw in radians, applied before the fixed pitch in project().
    public static double YAW;

    /** Project a canopy-local point through the shared CSM perspective. */
    public static double[] project(double x, double y, double z, double cx, double cy) {
        // Rotates about the vertical axis by YAW first. YAW is a shared static, so setting it
        // changes every later projection, including those in sealRings and shards.
        double cyw = Math.cos(YAW);
        double syw = Math.sin(YAW);
        double rx = x * cyw + z * syw;
        z = -x * syw + z * cyw;
        x = rx;
        // Then tilts by a fixed 0.42 rad pitch about the x axis.
        double pitch = 0.42;
        double c = Math.cos(pitch);
        double s = Math.sin(pitch);
        double vy = y * c + z * s;
        double vz = -y * s + z * c;
        // Pushes the scene 6.2 units from the eye, so canopy z = 0 sits at depth 6.2; sealRings
        // uses that depth to split back from front.
        vz += 6.2;
        // Pixels per unit, with depth floored at 0.8 so near points cannot blow up or flip. The
        // origin gives k = 370/6.2 ≈ 59.7 and lands exactly on (cx, cy).
        double k = 370 / Math.max(0.8, vz);
        // Returns screen x, screen y (negated because screen y grows downward), depth and scale k.
        return new double[]{cx + x * k, cy - vy * k, vz, k};
    }

    /**
     * An orb in flat 2D (radius in pixels) with optional satellites, finger ticks,
     * status rims and an eye.
     */
    public static void orb(GuiGraphics g, double x, double y, double r, int tone,
                           double t, long seed, double a, boolean eye, boolean deployed,
                           int count, int fingers, boolean spared, boolean defensive,
                           boolean commanded, boolean hot) {
        // Nearly invisible or sub-pixel orbs are skipped entirely, eye included.
        if (a <= 0.02 || r < 0.6)
            return;
        // Dark base disc, fan-filled as a 24-gon.
        int n = 24;
        // Vertices of the 24-gon as x,y pairs.
        double[] pts = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double an = i * Math.PI * 2 / n;
            pts[i * 2] = x + Math.cos(an) * r;
            pts[i * 2 + 1] = y + Math.sin(an) * r;
        }
        // Only the idle orb gets the dark body; a deployed orb is just its rim.
        if (!deployed) {
            CommandFx.fan(g, DefenseFx.alpha(0xFF060206, 0.95 * a), pts);
        }
        // Everything up to endGlow shares one glow pass; the eye is drawn after it, outside the
        // pass.
        DefenseFx.beginGlow(g);
        if (deployed) {
            // Deployed: a banded rim of six arcs.
            for (int i = 0; i < 12; i += 2) {
                // Even slots of twelve 30° sectors make six dashes with gaps, turning at 0.4 rad
                // per second.
                DefenseFx.arc(x, y, r * 0.9, r * 1.02, i * Math.PI / 6 + t * 0.4,
                        (i + 1) * Math.PI / 6 + t * 0.4, DefenseFx.alpha(tone, 0.55 * a),
                        DefenseFx.alpha(tone, 0.25 * a));
            }
        }
        else {
            // Idle: highlight, blood rim and two swirling inner strands.
            DefenseFx.dot(x - r * 0.25, y - r * 0.3, r * 1.15, DefenseFx.alpha(tone, 0.22 * a));
            DefenseFx.arc(x, y, r * 0.88, r * 1.04, 0, Math.PI * 2,
                    DefenseFx.alpha(BLOOD, (hot ? 0.95 : 0.6) * a), DefenseFx.alpha(BLOOD, 0.15 * a));
            // Java's % keeps the sign, so seed % 7 runs from -6 to 6 and the speed factor from 0.6
            // to 1.8.
            double sp = t * (1.2 + seed % 7 * 0.1);
            // Two strands half a turn apart, each built from eleven samples (ten segments). They
            // sweep 2.4 rad while the radius grows from 0.2r to 0.7r, and alpha rises with u
            // toward the outer end.
            for (int k = 0; k < 2; k++) {
                double[] prev = null;
                for (int i = 0; i <= 10; i++) {
                    double u = i / 10.0;
                    double an = sp + k * Math.PI + u * 2.4;
                    double rr = r * (0.2 + 0.5 * u);
                    // The 0.8 factor flattens the swirl vertically.
                    double[] p = {x + Math.cos(an) * rr, y + Math.sin(an) * rr * 0.8};
                    if (prev != null) {
                        DefenseFx.line(prev[0], prev[1], p[0], p[1], 1,
                                DefenseFx.alpha(tone, 0.55 * a * u));
                    }
                    prev = p;
                }
            }
            DefenseFx.dot(x - r * 0.38, y - r * 0.42, r * 0.28, DefenseFx.alpha(0xFFFFFFFF, 0.3 * a));
            DefenseFx.dot(x, y, r * 2.2, DefenseFx.alpha(tone, 0.06 * a)); // soft radiance
        }
        // Up to six satellites orbit the orb, one per extra count.
        int sats = Math.min(Math.max(count - 1, 0), 6);
        // count 1 gives no satellites and anything above 7 is capped at six; count 4 gives three
        // satellites 120° apart. With zero satellites the loop, and its division by sats, never
        // runs.
        for (int i = 0; i < sats; i++) {
            double an = t * 0.9 + i * Math.PI * 2 / sats + seed;
            double sx = x + Math.cos(an) * r * 1.55;
            // The orbit is an ellipse, 1.55r wide and 0.7r tall.
            double sy = y + Math.sin(an) * r * 0.7;
            DefenseFx.dot(sx, sy, r * 0.32, DefenseFx.alpha(tone, 0.5 * a));
            DefenseFx.dot(sx, sy, r * 0.12, DefenseFx.alpha(0xFF200808, 0.9 * a)); // dark eye
        }
        // One tick around the rim per finger, out of 20 slots.
        for (int i = 0; i < fingers; i++) {
            // Slot 0 sits at the top (-π/2, since screen y points down) and slots step 18°
            // clockwise. More than 20 fingers land on slots already used.
            double an = -Math.PI / 2 + i * Math.PI * 2 / 20;
            DefenseFx.line(x + Math.cos(an) * r * 1.22, y + Math.sin(an) * r * 1.22,
                    x + Math.cos(an) * r * 1.42, y + Math.sin(an) * r * 1.42, 1.3,
                    DefenseFx.alpha(CRIMSON, 0.9 * a));
        }
        // Spared: a dashed outer rim.
        if (spared) {
            // Eight dashes from sixteen 22.5° sectors at 1.55r–1.65r, counter-rotating at 0.3 rad
            // per second.
            for (int i = 0; i < 16; i += 2) {
                DefenseFx.arc(x, y, r * 1.55, r * 1.65, i * Math.PI / 8 - t * 0.3,
                        (i + 1) * Math.PI / 8 - t * 0.3, DefenseFx.alpha(ASH, 0.8 * a),
                        DefenseFx.alpha(ASH, 0.3 * a));
            }
        }
        // Defensive: a hexagonal rim.
        if (defensive) {
            double[] prev = null;
            // Seven vertices, the last equal to the first, close the hexagon of radius 1.8r in six
            // segments.
            for (int i = 0; i <= 6; i++) {
                double an = i * Math.PI / 3 + t * 0.2;
                double rr = r * 1.8;
                double[] p = {x + Math.cos(an) * rr, y + Math.sin(an) * rr};
                if (prev != null) {
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.2,
                            DefenseFx.alpha(WARD, 0.75 * a));
                }
                prev = p;
            }
        }
        if (commanded) { // a bright enclosing ring
            DefenseFx.arc(x, y, r * 2.0, r * 2.12, 0, Math.PI * 2, DefenseFx.alpha(GOLD, 0.8 * a),
                    DefenseFx.alpha(GOLD, 0.3 * a));
        }
        DefenseFx.endGlow();
        // The eye is skipped for deployed orbs and sized 0.75r.
        if (eye && !deployed) {
            eye(g, x, y, r * 0.75, t, seed, a);
        }
    }

    /** A drawn eye: parabolic lids that blink periodically over a red iris and a slit
     *  pupil, with a faint glow. */
    public static void eye(GuiGraphics g, double x, double y, double s, double t, long seed,
                           double a) {
        // Openness ranges from 0.55 to 1.0; the 0.3 power keeps it near fully open for most of the
        // sine cycle.
        double open = 0.55 + 0.45 * Math.pow(Math.abs(Math.sin(t * 0.7 + seed)), 0.3);
        // Adding 4 and taking % 4 again keeps the phase in [0,4) for negative seeds. The phase
        // advances 0.5 per second, so the lids close to 0.1 for 0.24 s once every 8 s.
        if ((((t * 0.5 + seed * 0.13) % 4) + 4) % 4 < 0.12)
            open = 0.1; // brief blink
        int n = 16;
        // Holds 32 points: the upper lid left to right, then the lower lid right to left, so both
        // parabolas form one closed outline for the fan fill.
        double[] lids = new double[n * 4];
        for (int i = 0; i < n; i++) { // upper lid, left -> right
            double u = (i / (n - 1.0)) * 2 - 1;
            lids[i * 2] = x + u * s;
            // Each lid is a parabola reaching 0.5*s*open at the centre and 0 at the corners u =
            // ±1.
            lids[i * 2 + 1] = y - (1 - u * u) * s * 0.5 * open;
        }
        for (int i = 0; i < n; i++) { // lower lid, right -> left
            double u = 1 - (i / (n - 1.0)) * 2;
            lids[(n + i) * 2] = x + u * s;
            lids[(n + i) * 2 + 1] = y + (1 - u * u) * s * 0.5 * open;
        }
        CommandFx.fan(g, DefenseFx.alpha(0xFFB8A868, 0.95 * a), lids);
        // The iris shrinks once open drops below 0.625, and its vertical radius is clipped to the
        // lid opening. For example, open 0.55 gives ir = 0.352s but a half-height of only 0.275s.
        double ir = s * 0.4 * Math.min(1, open * 1.6);
        double[] iris = new double[40];
        for (int i = 0; i < 20; i++) {
            double an = i * Math.PI * 2 / 20;
            iris[i * 2] = x + Math.cos(an) * ir;
            iris[i * 2 + 1] = y + Math.sin(an) * Math.min(ir, s * 0.5 * open);
        }
        CommandFx.fan(g, DefenseFx.alpha(0xFFB01820, a), iris);
        // The pupil is a slit 0.36*ir wide, whose 1.8*ir height scales down when open is under
        // 0.5.
        DefenseFx.poly(g, DefenseFx.alpha(0xFF050000, a), x - ir * 0.18, y - ir * 0.9 * Math.min(1,
                        open * 2), x + ir * 0.18, y - ir * 0.9 * Math.min(1, open * 2), x + ir * 0.18,
                y + ir * 0.9 * Math.min(1, open * 2), x - ir * 0.18, y + ir * 0.9 * Math.min(1,
                        open * 2));
        DefenseFx.beginGlow(g);
        // A faint crimson halo of size 1.6s in its own glow pass.
        DefenseFx.dot(x, y, s * 1.6, DefenseFx.alpha(0xFFFF3A48, 0.18 * a));
        DefenseFx.endGlow();
    }

    /** A two-strand wobbling tendril along a quadratic curve between two points. */
    public static void tendril(double x0, double y0, double x1, double y1, double t, int color,
                               double a) {
        // The control point is the midpoint raised 18 px, so the curve bows upward on screen.
        double mx = (x0 + x1) / 2, my = (y0 + y1) / 2 - 18;
        for (int strand = 0; strand < 2; strand++) {
            double[] prev = null;
            // 29 samples give 28 segments of a quadratic Bézier.
            for (int i = 0; i <= 28; i++) {
                double u = i / 28.0;
                double bx = (1 - u) * (1 - u) * x0 + 2 * (1 - u) * u * mx + u * u * x1;
                double by = (1 - u) * (1 - u) * y0 + 2 * (1 - u) * u * my + u * u * y1;
                // The wobble, up to 3 px, is scaled by sin(πu) so both ends stay pinned to the
                // given points. The two strands differ in phase by 2 rad.
                double wob = Math.sin(u * 12 - t * 5 + strand * 2) * 3 * Math.sin(Math.PI * u);
                double[] p = {bx, by + wob};
                if (prev != null) {
                    // Strand 0 is thicker and more opaque than strand 1.
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], strand == 0 ? 1.4 : 1.0,
                            DefenseFx.alpha(color, a * (strand == 0 ? 0.8 : 0.45)));
                }
                prev = p;
            }
        }
    }

    // -- Ichor: a small capped particle pool ----------------------------------------

    public static final class Ichor {
        /**
         * Each entry is a mutable double[10]. Mode 0 moves by velocity; mode 1 spirals, with aux
         * as its angle and aux2 as its radius. The pool holds at most 300 entries, and further
         * spawns are dropped.
         */
        private final List<double[]> live = new ArrayList<>(); // x,y,vx,vy,age,life,col,mode,aux,aux2
        private final Random random = new Random();
        /**
         * Time of the previous step; -1 means none has run, so the first step advances nothing.
         */
        private double last = -1;
        /**
         * Fractional spawn count kept between steps, so low rates still spawn across several
         * frames.
         */
        private double carry;

        /**
         * A slow particle with sideways speed within ±2, downward speed 4 and a life of 1.2–2.2 s.
         * It is ignored when the pool is full.
         */
        public void drip(double x, double y, int color) {
            if (live.size() < 300)
                live.add(new double[]{x, y, (random.nextDouble() - 0.5) * 4, 4, 0,
                        1.2 + random.nextDouble(), color, 0, 0, 0});
        }

        /**
         * Sprays n particles in random directions at 30–120 px/s, living 0.5–1 s. Each is checked
         * against the cap, so a burst into a nearly full pool is cut short.
         */
        public void burst(double x, double y, int n, int color) {
            for (int i = 0; i < n; i++) {
                double an = random.nextDouble() * Math.PI * 2;
                double v = 30 + random.nextDouble() * 90;
                if (live.size() < 300)
                    live.add(new double[]{x, y, Math.cos(an) * v, Math.sin(an) * v, 0,
                            0.5 + random.nextDouble() * 0.5, color, 0, 0, 0});
            }
        }

        public void step(double time, double cx, double cy, double rad, double rate) {
            // dt is clamped to 0–0.05 s, so a long pause or a time that goes backwards cannot jump
            // particles.
            double dt = last < 0 ? 0 : Math.max(0, Math.min(0.05, time - last));
            last = time;
            // For example, rate 30 per second at dt 0.05 adds 1.5, spawning one now and carrying
            // 0.5.
            carry += dt * rate;
            while (carry >= 1) { // spawn particles that swirl into the core
                carry -= 1;
                double an = random.nextDouble() * Math.PI * 2;
                // Start radius is 2.4–4.0 times rad. The cx,cy position is overwritten in the
                // update loop of this same step.
                double r0 = rad * (2.4 + random.nextDouble() * 1.6);
                if (live.size() < 300)
                    live.add(new double[]{cx, cy, 0, 0, 0, 2.5 + random.nextDouble() * 2,
                            random.nextDouble() < 0.5 ? 0xFFD0222E : 0xFFC8B85A, // blood or bile
                            1, an, r0}); // mode 1 = inward spiral
            }
            // Iterating backwards lets entries be removed by index without skipping the next one.
            for (int i = live.size() - 1; i >= 0; i--) {
                double[] p = live.get(i);
                p[4] += dt;
                // Expired particles are removed before they move.
                if (p[4] >= p[5]) {
                    live.remove(i);
                    continue;
                }
                if (p[7] == 1) { // spiral in toward the core
                    // The radius shrinks to 62% per second, and angular speed 40/radius rises as
                    // it closes in, with radii under 8 treated as 8.
                    p[9] *= Math.pow(0.62, dt);
                    p[8] += dt * (40 / Math.max(8, p[9]));
                    p[0] = cx + Math.cos(p[8]) * p[9];
                    p[1] = cy + Math.sin(p[8]) * p[9] * 0.6;
                    // Inside 0.38*rad the particle is marked expired and removed on the next step.
                    if (p[9] < rad * 0.38)
                        p[4] = p[5]; // arrived
                    continue;
                }
                // Downward acceleration of 40 applies only when horizontal speed is below √20 ≈
                // 4.5. Drips therefore fall at once, while most burst particles first coast
                // outward.
                p[3] += (p[7] == 0 && p[2] * p[2] < 20 ? 40 : 0) * dt; // free drips fall
                // Horizontal speed decays to 40% per second; vertical speed is not damped.
                p[2] *= Math.pow(0.4, dt);
                p[0] += p[2] * dt;
                p[1] += p[3] * dt;
            }
        }

        public void draw() {
            for (double[] p : live) {
                // Alpha follows sin(π·age/life), fading in and out with a peak of 0.85 at
                // mid-life.
                double f = p[4] / p[5];
                double a = Math.sin(Math.PI * Math.min(1, f)) * 0.85;
                // The colour was stored as a double, which holds any int exactly, so the cast
                // restores the ARGB value.
                int c = (int) (long) p[6];
                if (p[7] == 1) {
                    DefenseFx.dot(p[0], p[1], 2.2, DefenseFx.alpha(c, a * 0.8));
                    DefenseFx.dot(p[0], p[1], 5, DefenseFx.alpha(c, a * 0.15));
                } else {
                    // Free particles are short streaks trailing back along their velocity, offset
                    // 2 px upward.
                    DefenseFx.line(p[0], p[1], p[0] - p[2] * 0.03, p[1] - p[3] * 0.05 - 2, 1.2,
                            DefenseFx.alpha(c, a));
                }
            }
        }
    }

    // -- Seal rings -----------------------------------------------------------------

    /**
     * Three tilted, spinning rings of dashes and beads around the core. Only the
     * half behind (back) or in front of the core plane is drawn per call.
     */
    public static void sealRings(double t, double cx, double cy, double uzu, double ward,
                                 boolean back, double a) {
        // Each row holds radius, x tilt, z tilt and spin direction for one ring.
        double[][] rings = {{2.35, 0.35, 0.18, 1}, {2.9, -0.5, -0.12, -1}, {1.95, 1.2, 0.1, 1}};
        for (int k = 0; k < rings.length; k++) {
            // Full uzu shrinks the radius by 35%, and a scales it from 30% to 100%. The first ring
            // at uzu 0 and a 1 has R = 2.35.
            double R = rings[k][0] * (1 - 0.35 * uzu) * (0.3 + 0.7 * a); // uzu shrinks the rings
            double tiltX = rings[k][1] + Math.sin(t * 0.13 + k) * 0.08;
            double tiltZ = rings[k][2];
            double dir = rings[k][3];
            double spin = t * (0.12 + 0.25 * uzu) * dir;
            // The middle ring uses a darker red; the smallest ring switches to WARD once ward
            // exceeds 0.5.
            int col = k == 1 ? 0xFF9A2A3A : (ward > 0.5 && k == 2 ? WARD : 0xFFD04050);
            double[] prev = null;
            // 121 samples close the loop, since the last one repeats the first angle.
            int N = 120;
            for (int i = 0; i <= N; i++) {
                double an = (i * Math.PI * 2 / N) + spin;
                double x = Math.cos(an) * R;
                double z = Math.sin(an) * R;
                // The ring lies in the x-z plane and is tilted about x, then about z, before
                // projection.
                double y1 = -z * Math.sin(tiltX);
                double z1 = z * Math.cos(tiltX);
                double x2 = x * Math.cos(tiltZ) - y1 * Math.sin(tiltZ);
                double y2 = x * Math.sin(tiltZ) + y1 * Math.cos(tiltZ);
                double[] p = project(x2, y2, z1, cx, cy);
                // Depth beyond 6.2 is behind the core plane. A segment is drawn only when its end
                // point is on the requested side, so a full ring needs one call with back true and
                // one with back false.
                boolean isBack = p[2] > 6.2;
                if (prev != null && isBack == back) {
                    double gl = Math.sin(i * 1.7 + k * 3) * 0.5 + 0.5;
                    // Skipping every third segment turns the ring into dashes. Every fifteenth
                    // point gets a bead, eight per ring.
                    if (i % 3 != 0) {
                        DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.0 + gl * 0.6,
                                DefenseFx.alpha(col, (back ? 0.2 : 0.5) * a * (0.5 + 0.5 * gl)));
                    }
                    if (i % 15 == 0) {
                        DefenseFx.dot(p[0], p[1], 3.5, DefenseFx.alpha(col, (back ? 0.25 : 0.7) * a));
                        DefenseFx.dot(p[0], p[1], 1.2, DefenseFx.alpha(0xFFFFFFFF, (back ? 0.3 : 0.8) * a));
                    }
                }
                prev = p;
            }
        }
    }

    // -- Shards -----------------------------------------------------------------------

    /**
     * Dark triangular shards with glowing edges, spiralling in toward the core
     * while uzu is active.
     */
    public static void shards(GuiGraphics g, double t, double cx, double cy, double uzu) {
        // Nothing is drawn while uzu is below 0.02.
        if (uzu < 0.02)
            return;
        int n = 46;
        for (int i = 0; i < n; i++) {
            double h = i * 12.9898;
            // Each shard cycles u from 0 to 1 at its own speed (0.18–0.30 per second) from a fixed
            // offset, then wraps back outside.
            double u = (t * (0.18 + (i % 5) * 0.03) + i * 0.618) % 1.0; // 0 outer -> 1 inner
            double an = i * 2.39996 + u * 9 + t * 0.4;
            // As u grows, the ring radius falls from 3.65 to 0.35 and the height from up to ±0.6
            // to 0.
            double ring = 3.3 * (1 - u) + 0.35;
            double y = Math.sin(h) * 0.6 * (1 - u);
            double[] p = project(Math.cos(an) * ring, y, Math.sin(an) * ring, cx, cy);
            // Size follows the perspective scale divided by 60, close to the scale at the core's
            // depth, and shrinks toward the centre.
            double s = (4 + (i % 4) * 2) * p[3] / 60 * (1 - u * 0.7);
            double rot = t * (2 + (i % 3)) + h;
            // Alpha is 0 at both ends of the cycle, which hides the wrap from inner to outer.
            double a = uzu * Math.sin(Math.PI * u);
            if (a < 0.02)
                continue;
            double x0 = p[0] + Math.cos(rot) * s, y0 = p[1] + Math.sin(rot) * s;
            double x1 = p[0] + Math.cos(rot + 2.2) * s * 0.7, y1 = p[1] + Math.sin(rot + 2.2) * s * 0.7;
            // Corners at uneven angles and lengths give an irregular triangle. The poly call
            // repeats the last corner to pass it as four points.
            double x2 = p[0] + Math.cos(rot + 4.1) * s * 0.9, y2 = p[1] + Math.sin(rot + 4.1) * s * 0.9;
            // A dark base body, then two glowing edges on top.
            DefenseFx.poly(g, DefenseFx.alpha(0xFF050105, 0.95 * a), x0, y0, x1, y1, x2, y2, x2, y2);
            DefenseFx.beginGlow(g);
            DefenseFx.line(x0, y0, x1, y1, 1.0, DefenseFx.alpha(CRIMSON, 0.7 * a));
            DefenseFx.line(x1, y1, x2, y2, 1.0, DefenseFx.alpha(0xFF7A3AB0, 0.5 * a));
            DefenseFx.endGlow();
        }
    }

    /**
     * Not instantiable; apart from Ichor, every helper is static.
     */
    private MawFx() {
    }
}
