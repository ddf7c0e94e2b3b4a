/*
 * Draws the party screens' art: a full-panel shader backdrop, red threads and thread bundles, line
 * glyphs, stamped seals, a rotating trefoil knot, paper talismans, frosted panels, player faces,
 * posed entity figures, health bars and bearing arrows. The backdrop shader is registered once
 * through the mod event bus and kept in a static field, which covenant() then fills with uniforms
 * each frame. Most vector shapes go through DefenseFx line, dot and polygon primitives, and the
 * glowing passes are bracketed by DefenseFx.beginGlow and endGlow. strokes() rebuilds a glyph as
 * unit-space segments on every call, and sigil and sigilGlow scale and place them. face and figure
 * change shared render state (shader colour, pose stack, lighting, entity rotations, an options
 * flag) and put it back before returning.
 */
package com.obsadex.jujutsuslop.client.party;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.client.mission.MissionUi;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Vector and shader art for the party screens: the covenant backdrop shader,
 * threads, sigils, talismans, faces, figures and bars, drawn in DefenseFx's style.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class PartyFx {

    /**
     * Only static drawing helpers live here, so the class is never instantiated.
     */
    private PartyFx() {}

    // ===== palette =====
    public static final int THREAD = 0xFFDC2A3A; // red
    /**
     * Every palette entry has a full alpha byte, so the alpha factor (color >>> 24) / 255 that
     * stamp uses comes out as 1 for them.
     */
    public static final int BONE = 0xFFEDE6D6;
    public static final int INK = 0xFF0A0709;
    public static final int DIM = 0xFF9A8F95;
    public static final int FAINT = 0xFF5E5459;
    public static final int VIOLET = 0xFFA45CFF;
    public static final int GOLD = 0xFFE8C46A;
    public static final int MINT = 0xFF7BE8C4;
    public static final int CE = 0xFF6FA8FF;
    public static final int PAPER = 0xFFE8DDC0;

    // ===== the covenant backdrop (shader) =====
    private static ShaderInstance covenant;

    /**
     * Runs on the mod bus while client shaders load. The callback stores the loaded shader in
     * covenant; until then, or if loading fails, the field stays null and covenant() draws its
     * fallback.
     */
    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    new ResourceLocation("jujutsuslop", "party_covenant"),
                    DefaultVertexFormat.f_85817_), s -> covenant = s);
        } catch (IOException e) {
            // The failure is only logged, so the screens keep working with the plain fallback
            // backdrop.
            JujutsuSlop.LOGGER.error("[JSlop] Party covenant backdrop unavailable: {}",
                    e.getMessage());
        }
    }

    /** Theme selector values (iSelect). */
    public static final int CREST = 0, CRESTS = 6, BOND = 10, MISSION = 11, CONFLICT = 12,
            SUMMONS = 13, UNBOUND = 14, JOIN = 15, LEAVE = 16, LEADER = 17, DUEL = 18,
            VICTORY = 19, READY = 20, ONLINE = 21, LOBBY = 22;

    /**
     * Sends the camera from BlackFlashFx, the seat layout, the mood values and a theme selector to
     * the backdrop shader; select is expected to be one of the theme constants above.
     */
    public static void covenant(GuiGraphics g, int w, int h, BlackFlashFx.Camera cam, double time,
                                int seats, double seatOffset, double bond, double conflict,
                                double pulse, double ignite, int select, int accent) {
        // The shader is absent before registration finishes or after a load error, so the panel
        // gets a plain two-colour dark fill instead.
        if (covenant == null) {
            g.m_280024_(0, 0, w, h, 0xFF0A0408, 0xFF020103);
            return;
        }
        // The accent ARGB colour is split into float channels for the three-component iAccent
        // uniform.
        float[] c = MissionUi.rgb(accent);
        MissionUi.shaderQuad(g, covenant, w, h, false, s -> {
            // Wrapping at 3600 keeps the float time small enough to keep its fractional precision
            // over long sessions; the shader's animation jumps whenever time crosses a multiple of
            // 3600.
            s.m_173356_("iTime").m_5985_((float) (time % 3600.0));
            s.m_173356_("iPanel").m_7971_((float) w, (float) h);
            s.m_173356_("iCenter").m_7971_((float) cam.cx(), (float) cam.cy());
            s.m_173356_("iYaw").m_5985_((float) cam.yaw());
            s.m_173356_("iPitch").m_5985_((float) cam.pitch());
            s.m_173356_("iDist").m_5985_((float) cam.dist());
            s.m_173356_("iFocal").m_5985_((float) cam.focal());
            // Clamped so the shader never receives zero members, even for an empty party.
            s.m_173356_("iMembers").m_5985_(Math.max(1, seats));
            s.m_173356_("iSeatOffset").m_5985_((float) seatOffset);
            s.m_173356_("iBond").m_5985_((float) bond);
            s.m_173356_("iConflict").m_5985_((float) conflict);
            s.m_173356_("iPulse").m_5985_((float) pulse);
            s.m_173356_("iIgnite").m_5985_((float) ignite);
            s.m_173356_("iSelect").m_5985_(select);
            s.m_173356_("iAccent").m_5889_(c[0], c[1], c[2]);
        });
    }

    // ===== threads =====

    /** Red thread between two on-screen points, drawn as a quadratic curve whose
     *  midpoint sags by {@code sag}; {@code a} fades it. With {@code pulseRate} above
     *  zero, two pulses travel along it. */
    public static void thread(double ax, double ay, double bx, double by, double sag, double width,
                              int color, double a, double t, double pulseRate) {
        // Almost invisible threads are skipped, which saves the 44 line draws and the pulse dots.
        if (a <= 0.01) return;
        // The curve is approximated by 22 straight pieces, each drawn twice.
        int n = 22;
        double px = ax, py = ay;
        // (mx, my) is the Bezier control point, so the curve's own midpoint lands only sag / 2
        // below the chord midpoint; for example, sag 20 lowers it by 10 pixels.
        double mx = (ax + bx) / 2, my = (ay + by) / 2 + sag;
        for (int i = 1; i <= n; i++) {
            double u = i / (double) n;
            double x = (1 - u) * (1 - u) * ax + 2 * (1 - u) * u * mx + u * u * bx;
            // The extra sine wobble is scaled by sin(pi u), which is zero at both ends, so the
            // thread stays pinned to a and b while its middle ripples by up to 0.6 pixels.
            double y = (1 - u) * (1 - u) * ay + 2 * (1 - u) * u * my + u * u * by
                    + Math.sin(u * Math.PI * 2 + t * 1.7) * 0.6 * Math.sin(u * Math.PI);
            // A wide, faint stroke (3.5 times the width, alpha 0.12) under a thin, strong one
            // gives the thread a soft halo.
            DefenseFx.line(px, py, x, y, width * 3.5, DefenseFx.alpha(color, a * 0.12));
            DefenseFx.line(px, py, x, y, width, DefenseFx.alpha(color, a * 0.85));
            px = x;
            py = y;
        }
        if (pulseRate <= 0) return;
        // two pulses travel from a to b
        for (int k = 0; k < 2; k++) {
            // The two pulses sit half a loop apart; for example, t = 1 with pulseRate 0.3 puts
            // them at u = 0.3 and u = 0.8.
            double u = (t * pulseRate + k * 0.5) % 1.0;
            double x = (1 - u) * (1 - u) * ax + 2 * (1 - u) * u * mx + u * u * bx;
            double y = (1 - u) * (1 - u) * ay + 2 * (1 - u) * u * my + u * u * by;
            // sin(pi u) fades each pulse in as it leaves a and out as it reaches b; pulses follow
            // the plain curve without the wobble, so they can sit up to 0.6 pixels off the drawn
            // line.
            double f = Math.sin(Math.PI * u);
            DefenseFx.dot(x, y, 5.0 + width * 2, DefenseFx.alpha(color, 0.55 * a * f));
            DefenseFx.dot(x, y, 1.6 + width * 0.4, DefenseFx.alpha(0xFFFFFFFF, 0.8 * a * f));
        }
    }

    /** A thread-bundle between two points: a wide central cord plus three strands
     *  that weave around it, with lights running along the rope. */
    public static void flow(double ax, double ay, double bx, double by,
                            int color, double a, double t, int seed) {
        if (a <= 0.01) return;
        double dx = bx - ax, dy = by - ay;
        // The length is floored at 1, so coincident end points give a zero normal instead of a
        // division by zero.
        double len = Math.max(1, Math.hypot(dx, dy));
        // (nx, ny) is the unit normal to the chord, and every sideways offset below is measured
        // along it.
        double nx = -dy / len, ny = dx / len;
        // The whole bundle bows by up to 10 percent of its length, and seed shifts the phase so
        // that several bundles don't swing in step.
        double bow = len * 0.10 * Math.sin(t * 0.6 + seed); // the whole bundle sags
        int n = 36;
        // The spine holds n + 1 points and is shared by the cord, the three strands and the
        // travelling lights.
        double[][] spine = new double[n + 1][2];
        for (int i = 0; i <= n; i++) {
            double u = i / (double) n;
            double env = Math.sin(Math.PI * u); // tethered at both ends
            // The sway is the bow plus a small ripple of up to 2.5 percent of the length, both
            // scaled by the envelope, so the ends stay on a and b.
            double sway = bow * env + Math.sin(u * 5 + t * 1.7 + seed) * len * 0.025 * env;
            spine[i][0] = ax + dx * u + nx * sway;
            spine[i][1] = ay + dy * u + ny * sway;
        }
        // the cord
        for (int i = 0; i < n; i++) {
            // The cord is one very faint 14-pixel stroke per spine segment, a backdrop for the
            // strands.
            DefenseFx.line(spine[i][0], spine[i][1], spine[i + 1][0], spine[i + 1][1],
                    14.0, DefenseFx.alpha(color, a * 0.07));
        }
        // three strands: woven braid around the cord, pinned at the tethers
        for (int s = 0; s < 3; s++) {
            // Phases 120 degrees apart keep the three strands crossing one another, which gives
            // the braid look.
            double ph = s * Math.PI * 2 / 3;
            double px = 0, py = 0;
            for (int i = 0; i <= n; i++) {
                double u = i / (double) n;
                double env = Math.sin(Math.PI * u);
                // Each strand strays at most 3.2 pixels from the spine, and the -t term makes the
                // weave crawl along the rope.
                double off = Math.sin(u * 9 - t * 3.2 + ph) * 3.2 * env;
                double sx = spine[i][0] + nx * off;
                double sy = spine[i][1] + ny * off;
                // The first point only seeds px and py; segments are drawn from the second point
                // on.
                if (i > 0) {
                    // Brightness runs from 0.1 to 1.0 along the strand, and each segment is drawn
                    // as a coloured halo under a whitened core.
                    double bright = 0.55 + 0.45 * Math.sin(u * 14 - t * 5.0 + ph);
                    DefenseFx.line(px, py, sx, sy, 2.6,
                            DefenseFx.alpha(color, a * 0.35 * bright));
                    DefenseFx.line(px, py, sx, sy, 0.9,
                            DefenseFx.alpha(DefenseFx.mix(color, 0xFFFFFFFF, 0.5), a * 0.7 * bright));
                }
                px = sx;
                py = sy;
            }
        }
        // a light travels the rope
        for (int k = 0; k < 4; k++) {
            // Four lights sit a quarter loop apart, with seed shifting the whole set.
            double u = (t * 0.22 + k / 4.0 + seed * 0.13) % 1.0;
            // For non-negative t, u lies in [0, 1), so the index stays in 0..n-1 and the light
            // snaps to spine points without interpolating.
            int i = (int) (u * n);
            double f = Math.sin(Math.PI * u);
            DefenseFx.dot(spine[i][0], spine[i][1], 6.0, DefenseFx.alpha(color, 0.45 * a * f));
            DefenseFx.dot(spine[i][0], spine[i][1], 1.8, DefenseFx.alpha(0xFFFFFFFF, 0.8 * a * f));
        }
    }

    // ===== sigils — parametric per-kind strokes =====
    // Each glyph is a list of segments {x0, y0, x1, y1} in unit space, rebuilt on each call.

    private static void sRing(List<double[]> out, double cx, double cy, double r,
                              double a0, double a1) {
        // Uses 32 segments per full turn with at least 4; for example, an arc of 2.1 radians gives
        // (int) (2.1 / 6.283 * 32) = 10 segments.
        int n = Math.max(4, (int) (Math.abs(a1 - a0) / (Math.PI * 2) * 32));
        for (int i = 0; i < n; i++) {
            double s0 = a0 + (a1 - a0) * i / n, s1 = a0 + (a1 - a0) * (i + 1) / n;
            out.add(new double[]{cx + Math.cos(s0) * r, cy + Math.sin(s0) * r,
                    cx + Math.cos(s1) * r, cy + Math.sin(s1) * r});
        }
    }

    /**
     * Full circle, from 0 to 2 pi.
     */
    private static void sRing(List<double[]> out, double cx, double cy, double r) {
        sRing(out, cx, cy, r, 0, Math.PI * 2);
    }

    /**
     * A regular polygon, always centred on the origin, with its first vertex at angle rot.
     */
    private static void sPoly(List<double[]> out, double r, int sides, double rot) {
        for (int i = 0; i < sides; i++) {
            double a0 = rot + i * Math.PI * 2 / sides;
            double a1 = rot + (i + 1) * Math.PI * 2 / sides;
            out.add(new double[]{Math.cos(a0) * r, Math.sin(a0) * r,
                    Math.cos(a1) * r, Math.sin(a1) * r});
        }
    }

    /**
     * A single straight stroke, stored in the same {x0, y0, x1, y1} layout as the ring segments.
     */
    private static void sSeg(List<double[]> out, double x0, double y0, double x1, double y1) {
        out.add(new double[]{x0, y0, x1, y1});
    }

    /**
     * Builds a fresh segment list in unit space, where most glyphs fit within radius 1 of the
     * origin; callers scale it by their radius and offset it by their centre.
     */
    private static List<double[]> strokes(int kind, double t) {
        ArrayList<double[]> o = new ArrayList<>();
        // Screen y grows downward, so an angle of -pi / 2 points up; the triangles and arcs below
        // are aimed with it.
        double up = -Math.PI / 2;
        switch (kind) {
            // Any kind without its own case, including the CRESTS value, gets a single ring of
            // radius 0.8.
            default -> sRing(o, 0, 0, 0.8);
            // CREST and BOND share the same glyph.
            case CREST, BOND -> { // two interlocked rings: crest / bond
                sRing(o, -0.36, 0, 0.55);
                sRing(o, 0.36, 0, 0.55);
                sRing(o, 0, 0, 0.1);
            }
            // Kinds 1 to 5 have no named constant and are reached only by their numbers.
            case 1 -> { // triangle + inner circle
                sRing(o, 0, 0, 0.9);
                sPoly(o, 0.9, 3, up);
                sRing(o, 0, 0, 0.32);
            }
            case 2 -> { // double triangle within circle
                sRing(o, 0, 0, 0.9);
                sPoly(o, 0.78, 3, up);
                // Rotating by -up turns the second triangle point-down, forming a six-point star.
                sPoly(o, 0.78, 3, -up);
            }
            case 3 -> { // two rings on a line
                sRing(o, 0, -0.3, 0.62);
                sRing(o, 0, 0.3, 0.62);
                sSeg(o, 0, -0.95, 0, 0.95);
            }
            case 4 -> { // three overlapping circles
                for (int i = 0; i < 3; i++) {
                    double a = up + i * Math.PI * 2 / 3;
                    sRing(o, Math.cos(a) * 0.38, Math.sin(a) * 0.38, 0.5);
                }
            }
            case 5 -> { // diamond lattice with ringed tips
                sPoly(o, 0.9, 4, 0);
                sPoly(o, 0.5, 4, Math.PI / 4);
                for (int i = 0; i < 4; i++) {
                    sRing(o, Math.cos(i * Math.PI / 2) * 0.9, Math.sin(i * Math.PI / 2) * 0.9, 0.14);
                }
            }
            case MISSION -> { // diamond with an arrow: mission
                sPoly(o, 0.9, 4, up);
                sSeg(o, 0, 0.5, 0, -0.45);
                sSeg(o, -0.28, -0.15, 0, -0.45);
                sSeg(o, 0.28, -0.15, 0, -0.45);
                sRing(o, 0, 0.45, 0.1);
            }
            case CONFLICT -> { // facing arcs: conflict
                // Each arc spans plus or minus 1.05 radians; the left one bulges right and the
                // right one bulges left, so the two face each other.
                sRing(o, -0.6, 0, 0.7, -1.05, 1.05);
                sRing(o, 0.6, 0, 0.7, Math.PI - 1.05, Math.PI + 1.05);
                sRing(o, 0, 0, 0.12);
            }
            case SUMMONS -> { // chevrons pointing into a ring: summons
                sRing(o, 0, 0, 0.3);
                for (int i = 0; i < 3; i++) {
                    // The angles pi, 3 pi / 2 and 2 pi put the chevrons at the left, top and
                    // right; each tip lies at radius 0.52 and its arms open 0.2 to either side at
                    // radius 0.82.
                    double a = Math.PI + i * Math.PI / 2;
                    double cx = Math.cos(a) * 0.82, cy = Math.sin(a) * 0.82;
                    double ix = Math.cos(a) * 0.52, iy = Math.sin(a) * 0.52;
                    double px = -Math.sin(a) * 0.2, py = Math.cos(a) * 0.2;
                    sSeg(o, cx + px, cy + py, ix, iy);
                    sSeg(o, cx - px, cy - py, ix, iy);
                }
            }
            case UNBOUND -> { // broken ring opening outward: unbound
                // The arc leaves a 1-radian gap centred on angle 0, and the two strokes after it
                // flare out of that gap on the right.
                sRing(o, 0, 0, 0.75, 0.5, Math.PI * 2 - 0.5);
                sSeg(o, 0.7, -0.1, 0.95, -0.35);
                sSeg(o, 0.7, 0.1, 0.95, 0.35);
            }
            case JOIN -> { // plus in a circle: join
                sRing(o, 0, 0, 0.85);
                sSeg(o, -0.42, 0, 0.42, 0);
                sSeg(o, 0, -0.42, 0, 0.42);
            }
            case LEAVE -> { // open ring with an outward arrow: leave
                // As with UNBOUND, the gap faces right, here 1.4 radians wide, and the arrow's
                // shaft and head pass through it.
                sRing(o, 0, 0, 0.85, 0.7, Math.PI * 2 - 0.7);
                sSeg(o, 0, 0, 0.95, 0);
                sSeg(o, 0.65, -0.3, 0.95, 0);
                sSeg(o, 0.65, 0.3, 0.95, 0);
            }
            case LEADER -> { // crown: leader
                // The crown is a base line, two side posts and a zigzag up to a centre peak at y =
                // -0.6.
                sSeg(o, -0.8, 0.45, 0.8, 0.45);
                sSeg(o, -0.8, 0.45, -0.8, -0.35);
                sSeg(o, 0.8, 0.45, 0.8, -0.35);
                sSeg(o, -0.8, -0.35, -0.4, 0.05);
                sSeg(o, 0.8, -0.35, 0.4, 0.05);
                sSeg(o, -0.4, 0.05, 0, -0.6);
                sSeg(o, 0.4, 0.05, 0, -0.6);
            }
            case DUEL -> { // crossed arcs: duel
                sRing(o, -0.35, 0, 0.75, -0.9, 0.9);
                sRing(o, 0.35, 0, 0.75, Math.PI - 0.9, Math.PI + 0.9);
                sSeg(o, -0.7, -0.7, 0.7, 0.7);
                sSeg(o, 0.7, -0.7, -0.7, 0.7);
            }
            case VICTORY -> { // eight-point sunburst: victory
                for (int i = 0; i < 8; i++) {
                    double a = up + i * Math.PI / 4;
                    double a2 = up + (i + 0.5) * Math.PI / 4;
                    double a3 = up + (i - 0.5) * Math.PI / 4;
                    // Rays alternate between long (0.95) and short (0.6), and each tip is joined
                    // to the two points at radius 0.32 half a step to either side, which traces a
                    // star outline.
                    double r = (i % 2 == 0) ? 0.95 : 0.6;
                    sSeg(o, Math.cos(a) * r, Math.sin(a) * r,
                            Math.cos(a2) * 0.32, Math.sin(a2) * 0.32);
                    sSeg(o, Math.cos(a) * r, Math.sin(a) * r,
                            Math.cos(a3) * 0.32, Math.sin(a3) * 0.32);
                }
            }
            case READY -> { // ring + check: ready
                sRing(o, 0, 0, 0.85);
                // The check mark is two segments that meet at (-0.1, 0.35), below the centre
                // because y points down.
                sSeg(o, -0.42, 0.02, -0.1, 0.35);
                sSeg(o, -0.1, 0.35, 0.45, -0.3);
            }
            case ONLINE -> { // signal arcs: online
                sRing(o, 0, 0, 0.25);
                // The signal arcs span plus or minus 0.9 radians around straight up.
                sRing(o, 0, 0, 0.55, up - 0.9, up + 0.9);
                sRing(o, 0, 0, 0.85, up - 0.9, up + 0.9);
            }
            case LOBBY -> { // ring of small circles: lobby
                for (int i = 0; i < 8; i++) {
                    double a = up + i * Math.PI / 4;
                    // Eight small rings sit every 45 degrees at radius 0.75, starting from the
                    // top.
                    sRing(o, Math.cos(a) * 0.75, Math.sin(a) * 0.75, 0.13);
                }
                sRing(o, 0, 0, 0.3);
            }
        }
        return o;
    }

    /** Draws a glyph with solid strokes of the given colour and width. */
    public static void sigil(GuiGraphics g, double cx, double cy, double r, int kind,
                             int color, double width) {
        // Strokes are rebuilt for each call and mapped from unit space into pixels with scale r
        // around (cx, cy).
        for (double[] s : strokes(kind, 0)) {
            TechniqueSigilArt.stroke(g, cx + s[0] * r, cy + s[1] * r,
                    cx + s[2] * r, cy + s[3] * r, width, color);
        }
    }

    /** Glowing, rotated form of a glyph; drawn between beginGlow and endGlow. */
    public static void sigilGlow(double cx, double cy, double r, int kind, int color,
                                 double a, double rot) {
        // Each end point is rotated by rot about the glyph centre before it is scaled, so the glow
        // can spin independently of the flat sigil.
        double c = Math.cos(rot), sn = Math.sin(rot);
        for (double[] s : strokes(kind, 0)) {
            double x0 = cx + (s[0] * c - s[1] * sn) * r, y0 = cy + (s[0] * sn + s[1] * c) * r;
            double x1 = cx + (s[2] * c - s[3] * sn) * r, y1 = cy + (s[2] * sn + s[3] * c) * r;
            // Both stroke widths scale with r but are floored at 3 and 1 pixels, so small glyphs
            // still show a halo and a core.
            DefenseFx.line(x0, y0, x1, y1, Math.max(3, r * 0.22), DefenseFx.alpha(color, a * 0.18));
            DefenseFx.line(x0, y0, x1, y1, Math.max(1, r * 0.07),
                    DefenseFx.alpha(DefenseFx.mix(color, 0xFFFFFFFF, 0.35), a));
        }
    }

    /**
     * A stamped seal. {@code u} is the time since the stamp began; the seal shrinks
     * in, settles with a small wobble and flashes. Values under 0 draw nothing.
     */
    public static void stamp(GuiGraphics g, double x, double y, double u, int kind,
                             int color, double size) {
        // Negative times mean the stamp hasn't started; nothing is drawn and no glow bracket is
        // opened.
        if (u < 0) return;
        // Over the first 0.16 the scale eases from 2.4 down to 1.0, then it rings out around 1.0;
        // for example, at u = 0.2 it is 1 + 0.05 * exp(-0.48) * sin(1.8), about 1.03.
        double s = u < 0.16 ? 2.4 - 1.4 * DefenseFx.ease(u / 0.16)
                : 1.0 + 0.05 * Math.exp(-(u - 0.16) * 12) * Math.sin((u - 0.16) * 45);
        s *= size;
        // The seal fades in over the first 0.08, and the colour's own alpha byte scales
        // everything, including the flash below.
        double a = Math.min(1, u / 0.08) * ((color >>> 24) / 255.0);
        // the token
        double R = 20.0 * s;
        // The token is built from three annuli: a dark disc, an outer rim 2.6 * s wide, and a thin
        // inner ring 5 to 6 * s in from the edge.
        DefenseFx.solidArc(g, x, y, 0, R, 0, Math.PI * 2, DefenseFx.alpha(0xFF0A0508, 0.88 * a));
        DefenseFx.solidArc(g, x, y, R - 2.6 * s, R, 0, Math.PI * 2, DefenseFx.alpha(color, 0.95 * a));
        DefenseFx.solidArc(g, x, y, R - 6.0 * s, R - 5.0 * s, 0, Math.PI * 2,
                DefenseFx.alpha(color, 0.7 * a));
        // spinning outer ticks
        double spin = u * 0.35;
        // The 24 ticks sit 15 degrees apart and slowly rotate as u grows.
        for (int i = 0; i < 24; i++) {
            double an = spin + i * Math.PI / 12;
            double r0 = R - 4.6 * s, r1 = R - 3.2 * s;
            TechniqueSigilArt.stroke(g, x + Math.cos(an) * r0, y + Math.sin(an) * r0,
                    x + Math.cos(an) * r1, y + Math.sin(an) * r1,
                    Math.max(0.8, s * 0.9), DefenseFx.alpha(color, 0.8 * a));
        }
        // The flat sigil is drawn outside the glow bracket; its glowing copy and the flash are
        // drawn inside it.
        sigil(g, x, y, R * 0.55, kind, DefenseFx.alpha(0xFFFFEDE6, a), Math.max(1, 1.6 * s));
        DefenseFx.beginGlow(g);
        sigilGlow(x, y, R * 0.55, kind, color, 0.35 * a, 0);
        // During the first half unit the flash grows from 52 * size to 104 * size while its alpha
        // falls to zero.
        if (u < 0.5) { // stamp flash
            DefenseFx.dot(x, y, 52.0 * size * (1 + u * 2),
                    DefenseFx.alpha(color, 0.38 * (1 - u / 0.5) * ((color >>> 24) / 255.0)));
        }
        DefenseFx.endGlow();
    }

    // ===== the trefoil knot =====
    private static final int KNOT_N = 150;

    /** A 3D trefoil knot projected per-frame; {@code unravel} 0..1. */
    public static void knot(double cx, double cy, double r, double t, int color,
                            double a, double unravel) {
        // The knot is drawn as a halo pass and a core pass per segment, 150 segments in all.
        if (a <= 0.01) return;
        double[] prev = null;
        // The yaw turns steadily with time, and the pitch wobbles between 0.3 and 0.7 radians.
        double yaw = t * 0.45, pitch = 0.5 + 0.2 * Math.sin(t * 0.3);
        for (int i = 0; i <= KNOT_N; i++) {
            // Unravelling shortens the traced parameter range; at unravel 1 only 65 percent of the
            // loop is drawn, so the curve no longer closes (at 0.5, 82.5 percent).
            double s = i * Math.PI * 2 / KNOT_N * (1 - unravel * 0.35);
            // trefoil; unraveling shortens and distorts the curve
            double x = Math.sin(s) + 2 * Math.sin(2 * s);
            double y = Math.cos(s) - 2 * Math.cos(2 * s);
            double z = -Math.sin(3 * s);
            // The distortion terms are zero at unravel 0, so the knot is exact when fully tied.
            x *= 1 + unravel * 0.4 * Math.sin(s * 1.5 + t);
            y += unravel * Math.sin(s + t * 0.7);
            // rotate y, then x
            double c = Math.cos(yaw), sn = Math.sin(yaw);
            // First the yaw turns the point about the vertical axis, then the pitch tilts it about
            // the horizontal axis.
            double x1 = x * c + z * sn, z1 = -x * sn + z * c;
            c = Math.cos(pitch);
            sn = Math.sin(pitch);
            double y1 = y * c - z1 * sn, z2 = y * sn + z1 * c;
            // This is a simple perspective divide with the eye 6 units away; with the tied knot z2
            // is at least -3, so k stays between about 0.67 and 2.
            double k = 6.0 / (6.0 + z2);
            // Dividing by 3 maps the radius-3 curve onto r pixels, and z2 is kept for the depth
            // shading of the next segment.
            double[] p = {cx + x1 * r / 3 * k, cy + y1 * r / 3 * k, z2};
            if (prev != null) {
                // Depth shading uses the segment's mean depth; nearer parts (negative z) are
                // brighter, for example 1.45 at z = -3 and 0.55 at z = 0.
                double depth = 0.55 + 0.45 * (1 - (prev[2] + p[2]) / 6);
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 5.5,
                        DefenseFx.alpha(color, a * 0.14 * depth));
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.6,
                        DefenseFx.alpha(DefenseFx.mix(color, 0xFFFFFFFF, 0.25 * depth), a * depth));
            }
            prev = p;
        }
        // a bright point travelling the knot
        double run = (t * 0.25) % 1.0;
        // The travelling point snaps to the untouched knot and ignores the unravel distortion; it
        // fades out completely at unravel 1.
        int i = (int) (run * KNOT_N);
        double s = i * Math.PI * 2 / KNOT_N;
        double x = Math.sin(s) + 2 * Math.sin(2 * s);
        double y = Math.cos(s) - 2 * Math.cos(2 * s);
        double z = -Math.sin(3 * s);
        double c = Math.cos(yaw), sn = Math.sin(yaw);
        double x1 = x * c + z * sn, z1 = -x * sn + z * c;
        c = Math.cos(pitch);
        sn = Math.sin(pitch);
        double y1 = y * c - z1 * sn, z2 = y * sn + z1 * c;
        double k = 6.0 / (6.0 + z2);
        // Projects with the same rotation and perspective as the curve, so the point rides on the
        // tied knot.
        DefenseFx.dot(cx + x1 * r / 3 * k, cy + y1 * r / 3 * k, 10,
                DefenseFx.alpha(0xFFFFFFFF, 0.5 * a * (1 - unravel)));
    }

    // ===== talisman =====

    public static void talisman(GuiGraphics g, Font font, double x, double y, double w,
                                double h, int glyph, String label, int ink, double sway,
                                double lift, double glow) {
        // Pushes the pose, moves the origin to (x, y) and tilts by sway, so every coordinate below
        // is local, with x centred on the talisman and y starting at its top.
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 0);
        pose.m_252781_(Axis.f_252403_.m_252961_((float) sway));
        // Lift moves the paper up while the pivot stays at (x, y), so the sway swings around the
        // original anchor.
        double top = -lift;
        // The paper brightens toward PAPER as glow rises from 0 to 1.
        int paper = DefenseFx.mix(0xFF2A221D, PAPER, 0.78 + 0.22 * glow);
        // shadow + paper body
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF000000, 0.35), -w / 2 + 2, top + 3,
                w / 2 + 2, top + 3, w / 2 + 2, top + h + 3, -w / 2 + 2, top + h + 3);
        // The shadow is the same rectangle offset by (2, 3) and drawn first, so it peeks out below
        // and to the right.
        TechniqueSigilArt.fill(g, paper, -w / 2, top, w / 2, top, w / 2, top + h, -w / 2, top + h);
        // frayed bottom edge
        for (int i = 0; i < (int) w; i += 3) {
            // The bottom edge gets small teeth 2 pixels wide every 3 pixels across the width.
            g.m_280509_((int) (-w / 2 + i), (int) (top + h), (int) (-w / 2 + i + 2),
                    (int) (top + h + 1 + (i * 7) % 3), paper);
        }
        // border lines
        g.m_280509_((int) (-w / 2 + 2), (int) (top + 2), (int) (w / 2 - 2), (int) (top + 3),
                DefenseFx.alpha(ink, 0.9));
        // Full-width rules at the top and bottom are stronger (0.9) than the side rules (0.6).
        g.m_280509_((int) (-w / 2 + 2), (int) (top + h - 3), (int) (w / 2 - 2),
                (int) (top + h - 2), DefenseFx.alpha(ink, 0.9));
        g.m_280509_((int) (-w / 2 + 2), (int) (top + 2), (int) (-w / 2 + 3),
                (int) (top + h - 2), DefenseFx.alpha(ink, 0.6));
        g.m_280509_((int) (w / 2 - 3), (int) (top + 2), (int) (w / 2 - 2),
                (int) (top + h - 2), DefenseFx.alpha(ink, 0.6));
        // glyph + label
        sigil(g, 0, top + h * 0.36, w * 0.30, glyph, DefenseFx.alpha(ink, 1.0), 1.5);
        // A nested push lets the label move down to 72 percent of the height, and the pop restores
        // the talisman frame for the glow.
        pose.m_85836_();
        pose.m_85837_(0, top + h * 0.72, 0);
        // The label is scaled to fit the paper minus 6 pixels, capped at 0.75; for example, an
        // 80-pixel label on a 40-pixel talisman gets 34 / 80 = 0.425. The floor of 1 guards
        // against an empty label.
        double ls = Math.min(0.75, (w - 6) / Math.max(1, MissionUi.spacedWidth(font, label, 1, 1)));
        MissionUi.spacedCentered(g, font, label, 0, 0,
                DefenseFx.alpha(DefenseFx.mix(ink, 0xFF3A2A22, 0.3), 0.95), 1, ls, 1);
        pose.m_85849_();
        // The red glow line under the paper and the soft halo behind the glyph appear only while
        // glow is above 0.02.
        if (glow > 0.02) { // glow line and halo while charged
            DefenseFx.beginGlow(g);
            DefenseFx.line(-w / 2, top + h + 2, w / 2, top + h + 2, 3.0,
                    DefenseFx.alpha(0xFFDC2A3A, 0.7 * glow));
            DefenseFx.dot(0, top + h * 0.36, w * 0.8, DefenseFx.alpha(0xFFDC2A3A, 0.12 * glow));
            DefenseFx.endGlow();
        }
        // This pop matches the push at the top, and it must stay balanced with it for later GUI
        // drawing to land in the right place.
        pose.m_85849_();
    }

    // ===== glassmorphism =====

    /** Frosted structure: a skewed translucent band with a glowing edge. */
    public static void glass(GuiGraphics g, double x, double y, double w, double h, int edge,
                             double a) {
        // The body is a parallelogram whose top edge sits 8 pixels right of its bottom edge.
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF07050A, 0.78 * a),
                x + 8, y, x + w, y, x + w - 8, y + h, x, y + h);
        DefenseFx.beginGlow(g);
        // The top edge is the brightest line, the bottom and the slanted left edge are fainter,
        // and no right edge is drawn.
        DefenseFx.line(x + 8, y, x + w, y, 1.2, DefenseFx.alpha(edge, 0.7 * a));
        DefenseFx.line(x, y + h, x + w - 8, y + h, 1.0, DefenseFx.alpha(edge, 0.3 * a));
        DefenseFx.line(x + 8, y, x, y + h, 1.0, DefenseFx.alpha(edge, 0.25 * a));
        // top sheen
        DefenseFx.gquad(x + 8, y, x + w, y, x + w - 2, y + 26, x + 6, y + 26,
                DefenseFx.alpha(edge, 0.10 * a), DefenseFx.alpha(edge, 0.10 * a),
                DefenseFx.alpha(edge, 0), DefenseFx.alpha(edge, 0));
        // The sheen above is a 26-pixel gradient that fades from the top edge to transparent.
        DefenseFx.endGlow();
    }

    // ===== face / figure / bars =====

    public static void face(GuiGraphics g, UUID id, double x, double y, double size, double a,
                            boolean grey) {
        // Scaling by size / 8 lets the face be drawn at 8 units and come out size pixels across.
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 0);
        float k = (float) (size / 8.0);
        pose.m_85841_(k, k, 1);
        g.m_280262_();
        // The current shader colour is copied so it can be restored exactly; the tint and the
        // alpha multiply it instead of replacing it.
        float[] prev = RenderSystem.getShaderColor().clone();
        // The grey mode dims the face to under half brightness with a slight blue lean, for
        // example for offline members.
        float r = grey ? 0.45f : 1f, gr = grey ? 0.42f : 1f, b = grey ? 0.48f : 1f;
        RenderSystem.setShaderColor(r * prev[0], gr * prev[1], b * prev[2], (float) a * prev[3]);
        RenderSystem.enableBlend();
        // PartyClient.skin(id) supplies the texture for the member's face.
        PlayerFaceRenderer.m_280354_(g, PartyClient.skin(id), 0, 0, 8);
        g.m_280262_();
        RenderSystem.setShaderColor(prev[0], prev[1], prev[2], prev[3]);
        pose.m_85849_();
    }

    /** Renders a living entity in the GUI, {@code height} pixels tall, tinted by
     *  {@code r}/{@code gr}/{@code b}. The entity's rotations are overridden for the
     *  frame and restored afterwards. */
    public static void figure(GuiGraphics g, LivingEntity e, double x, double y, double height,
                              double yaw, double pitch, float r, float gr, float b, float z) {
        if (e == null || height < 2) return;
        // All eight body, head and rotation values, current and previous, are saved here and
        // written back in the outer finally, even if rendering throws.
        float bodyO = e.f_20883_, bodyP = e.f_20884_, yawO = e.m_146908_(), yawP = e.f_19859_;
        float pitO = e.m_146909_(), pitP = e.f_19860_, headO = e.f_20885_, headP = e.f_20886_;
        // The same angle goes into the body, the head and both current and previous rotations, so
        // the model is posed consistently for the frame.
        float face = (float) (180.0 + yaw);
        e.f_20883_ = face;
        e.f_20884_ = face;
        e.m_146922_(face);
        e.f_19859_ = face;
        // The entity's own pitch is zeroed; the pitch argument tilts the whole pose instead.
        e.m_146926_(0);
        e.f_19860_ = 0;
        e.f_20885_ = face;
        e.f_20886_ = face;
        PoseStack pose = g.m_280168_();
        float[] prev = RenderSystem.getShaderColor().clone();
        pose.m_85836_();
        try {
            // px is pixels per block of entity height, with the height floored at 0.5; for
            // example, a 60-pixel figure of a 1.8-block entity gives 33.3.
            double px = height / Math.max(0.5, e.m_20206_());
            pose.m_85837_(x, y, z);
            int si = Math.max(1, (int) Math.round(px));
            // The integer scale si goes in the matrix and comp makes up the rest, so their product
            // is still px (33 * 1.0101 in the example); the negative z scale flips depth.
            float comp = (float) (px / si);
            pose.m_85841_(comp, comp, comp);
            pose.m_252931_(new Matrix4f().scaling(si, si, -si));
            pose.m_252781_(new Quaternionf().rotateX((float) pitch));
            // Rotating by pi about Z turns the model upright, because GUI y points down.
            pose.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
            Lighting.m_166384_();
            EntityRenderDispatcher erd = Minecraft.m_91087_().m_91290_();
            erd.m_114468_(false);
            // The tint multiplies the saved shader colour, and the saved colour is put back in the
            // outer finally.
            RenderSystem.setShaderColor(r * prev[0], gr * prev[1], b * prev[2], prev[3]);
            // the GUI-hidden flag is set while drawing, then restored
            Options opts = Minecraft.m_91087_().f_91066_;
            boolean was = opts.f_92062_;
            // The inner finally restores this flag even if the entity render throws, before the
            // outer catch runs.
            opts.f_92062_ = true;
            try {
                RenderSystem.runAsFancy(() -> erd.m_114384_(e, 0, 0, 0, 0f, 1f,
                        pose, g.m_280091_(), 0xF000F0));
                g.m_280262_();
            } finally {
                opts.f_92062_ = was;
            }
        } catch (RuntimeException ignored) {
            // rendering failed this frame — skip the figure
        } finally {
            // Cleanup runs on every path: the colour, the dispatcher setting, the pose, the
            // lighting and the entity's rotations all go back to their saved values.
            RenderSystem.setShaderColor(prev[0], prev[1], prev[2], prev[3]);
            Minecraft.m_91087_().m_91290_().m_114468_(true);
            pose.m_85849_();
            Lighting.m_84931_();
            e.f_20883_ = bodyO;
            e.f_20884_ = bodyP;
            e.m_146922_(yawO);
            e.f_19859_ = yawP;
            e.m_146926_(pitO);
            e.f_19860_ = pitP;
            e.f_20885_ = headO;
            e.f_20886_ = headP;
        }
    }

    /**
     * Above 0.6 the colour is MINT; from 0.3 to 0.6 it blends toward MINT (0.45 is halfway); below
     * 0.3 it blends between two warmer colours, reaching the first at 0.
     */
    public static int hpColor(double f) {
        return f > 0.6 ? MINT
                : f > 0.3 ? DefenseFx.mix(0xFFFFB45A, MINT, (f - 0.3) / 0.3)
                : DefenseFx.mix(0xFFFF4A5A, 0xFFFFB45A, f / 0.3);
    }

    /** Skewed health bar with a ghost trail for recent damage, a hit flash, segment
     *  ticks, a heal sweep and a low-health pulse. */
    public static void bar(GuiGraphics g, double x, double y, double w, double h, double value,
                           double ghost, double sinceHit, double sinceHeal, int color,
                           int segments, double t, double a) {
        // The skew is 0.8 of the height: the top edge of every bar polygon is shifted right by sk.
        double sk = h * 0.8;
        DefenseFx.poly(g, DefenseFx.alpha(0xFF14101A, 0.85 * a), x + sk, y, x + w + sk, y,
                x + w, y + h, x, y + h);
        // ghost trail behind the current value
        double gw = w * Math.max(value, Math.min(1, ghost));
        // The ghost shows only when it exceeds the current value by more than 0.002, and it dims
        // from 0.75 to 0.6 alpha once 0.45 has passed since the hit.
        if (ghost > value + 0.002) {
            DefenseFx.poly(g, DefenseFx.alpha(0xFFFFFFFF, 0.75 * a * (sinceHit < 0.45 ? 1 : 0.8)),
                    x + sk, y, x + gw + sk, y, x + gw, y + h, x, y + h);
        }
        // current value; flashes white right after a hit
        double vw = w * Math.max(0, Math.min(1, value));
        // The fill turns white for 0.12 after a hit; widths of 0.5 pixel or less are skipped.
        int fill = sinceHit < 0.12 ? 0xFFFFFFFF : color;
        if (vw > 0.5) {
            DefenseFx.poly(g, DefenseFx.alpha(fill, 0.95 * a), x + sk, y, x + vw + sk, y,
                    x + vw, y + h, x, y + h);
        }
        // segment ticks
        for (int i = 1; i < segments; i++) {
            // Segments of 1 or less draw no ticks; 4 segments give ticks at 25, 50 and 75 percent.
            double sx = x + w * i / segments;
            DefenseFx.poly(g, DefenseFx.alpha(0xFF050306, 0.55 * a), sx + sk, y, sx + sk + 0.7, y,
                    sx + 0.7, y + h, sx, y + h);
        }
        DefenseFx.beginGlow(g);
        // bright edge at the current value
        if (vw > 1) {
            // The bright edge sits halfway up the skew at the fill boundary and shows once the
            // fill is wider than 1 pixel.
            DefenseFx.line(x + vw + sk * 0.5, y - 1, x + vw + sk * 0.5, y + h + 1, 2.0,
                    DefenseFx.alpha(0xFFFFFFFF, 0.7 * a));
        }
        // heal sweep across the filled span
        if (sinceHeal < 0.9) {
            // Over 0.9 after a heal, a slanted light sweeps from the left end to the fill edge,
            // fading in and out along a sine.
            double u = sinceHeal / 0.9;
            double sx = x + vw * u;
            DefenseFx.line(sx, y + h, sx + sk, y, 6, DefenseFx.alpha(0xFFB8FFE2,
                    0.6 * a * Math.sin(Math.PI * u)));
        }
        // low-health pulse
        if (value < 0.3 && value > 0) {
            // The red pulse shows only when 0 < value < 0.3 and beats at 8 radians per second; its
            // gradient is strongest on the left and fades to nothing at the right.
            DefenseFx.gquad(x, y - 2, x + w + sk, y - 2, x + w + sk, y + h + 2, x, y + h + 2,
                    DefenseFx.alpha(0xFFFF3040, 0.08 * a * (0.5 + 0.5 * Math.sin(t * 8))),
                    DefenseFx.alpha(0xFFFF3040, 0), DefenseFx.alpha(0xFFFF3040, 0),
                    DefenseFx.alpha(0xFFFF3040, 0.08 * a * (0.5 + 0.5 * Math.sin(t * 8))));
        }
        DefenseFx.endGlow();
    }

    /** An arrowhead at distance {@code r} from the centre, pointing along
     *  {@code angle} (radians from screen-up). */
    public static void bearing(double cx, double cy, double r, double angle, int color, double a) {
        // Angle 0 points up and positive angles turn clockwise on screen; for example, pi / 2 puts
        // the tip at (cx + r, cy), pointing right.
        double s = Math.sin(angle), c = -Math.cos(angle); // angle 0 = up
        double tx = cx + s * r, ty = cy + c * r;
        // The two barbs sit 2.5 radians to either side of the tip direction at 0.7 r, so they
        // trail behind the tip and form a wide arrowhead.
        double lx = cx + Math.sin(angle - 2.5) * r * 0.7, ly = cy - Math.cos(angle - 2.5) * r * 0.7;
        double rx = cx + Math.sin(angle + 2.5) * r * 0.7, ry = cy - Math.cos(angle + 2.5) * r * 0.7;
        DefenseFx.line(lx, ly, tx, ty, 1.3, DefenseFx.alpha(color, a));
        DefenseFx.line(rx, ry, tx, ty, 1.3, DefenseFx.alpha(color, a));
        // A soft dot marks the tip.
        DefenseFx.dot(tx, ty, 3.0, DefenseFx.alpha(color, 0.5 * a));
    }
}
