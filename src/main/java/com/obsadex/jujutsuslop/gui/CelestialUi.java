/*
 * Draws the procedural look shared by the jujutsu menus from ArchiveVisuals primitives and
 * GuiGraphics fills. A Theme supplies one ARGB accent plus title strings, and theme() picks it per
 * tab. backdrop, frame and card paint the surrounding chrome, while hero stacks a frame, a clip
 * scissor, a starfield, text and a seal whose per-theme pattern moves with time(). Every animation
 * reads the same clock, measured from when this class was first initialised, so all elements drawn
 * in a frame share one timeline.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.WheelConfig;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Shared celestial styling for the jujutsu menus: animated seals drawn in a theme colour,
 * starfield backdrops, glyph frames, cards and small readouts. All rendering is procedural.
 */
public final class CelestialUi {

    /**
     * Captured when the class initialises, and time() measures from here, so animation phases
     * start near zero the first time any CelestialUi member is used.
     */
    private static final long EPOCH = System.nanoTime();

    public static double time() {
        // Elapsed nanoseconds divided by 1e9 give seconds as a double, e.g. 1_500_000_000 ns
        // returns 1.5; callers multiply it by small rates such as 0.015 so rings turn slowly.
        return (System.nanoTime() - EPOCH) / 1_000_000_000.0D;
    }

    /**
     * Forwards to ArchiveVisuals.alpha with an opacity fraction; every translucent accent colour
     * in this class is built through it.
     */
    public static int a(int rgb, double a) {
        return ArchiveVisuals.alpha(rgb, a);
    }

    /**
     * Each constant pairs an opaque ARGB accent (top byte 0xFF) with the title and subtitle that
     * hero prints; RCT, COPY and BINDINGS have an empty title. hero prints ordinal()+1 as the
     * record number, so reordering the constants changes the numbers shown.
     */
    public enum Theme {
        DOMAIN(0xFFB5A0FF, "INNER WORLD", "BARRIER / FORMATION"),
        BLACK_FLASH(0xFFFF7A95, "SPATIAL RESONANCE", "IMPACT / SYNCHRONICITY"),
        RCT(0xFF9DEFD4, "", "NEGATIVE x NEGATIVE"),
        ASCENDANT(0xFFF3D69B, "BEYOND THE LIMIT", "EVOLUTION / ASCENT"),
        COPY(0xFFCBB9FF, "", "COPY / TECHNIQUE ARCHIVE"),
        CSM(0xFFAD8DE5, "NIGHT PARADE", "ABSORPTION / DOMINION"),
        AMBER(0xFF84EBDD, "THUNDER INCARNATE", "PHENOMENA / TRANSMUTATION"),
        RESTRICTION(0xFFAAC5D6, "FREED FROM FATE", "BODY / ZERO CURSED ENERGY"),
        TOOLS(0xFFE8C59B, "RELIC OBSERVATORY", "CURSED TOOLS / ARMAMENT"),
        BINDINGS(0xFF8ADCEB, "", "INPUT / TECHNIQUE ROUTING"),
        PACT(0xFFF3AEBC, "A PROMISE IN THE VOID", "BINDING / CONSEQUENCE"),
        PROJECTION(0xFF7EDCEF, "TWENTY-FOUR FRAMES", "PROJECTION / FRAME SEQUENCE");

        public final int color;
        public final String title;
        public final String subtitle;

        Theme(int color, String title, String subtitle) {
            this.color = color;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /** Picks the theme for a menu tab; unknown tabs fall back to ASCENDANT. */
    public static Theme theme(Object tab) {
        // DefenseTab and HrTab both map to RESTRICTION. AMBER, PACT and BINDINGS are never
        // returned here, and bindingPreview uses BINDINGS directly.
        if (tab instanceof DefenseTab) return Theme.RESTRICTION;
        if (tab instanceof ProjectionTab) return Theme.PROJECTION;
        if (tab instanceof DomainTab) return Theme.DOMAIN;
        if (tab instanceof BlackFlashTab) return Theme.BLACK_FLASH;
        if (tab instanceof RctTab) return Theme.RCT;
        if (tab instanceof YutaTab) return Theme.COPY;
        if (tab instanceof CsmTab) return Theme.CSM;
        if (tab instanceof HrTab) return Theme.RESTRICTION;
        if (tab instanceof CursedToolsTab) return Theme.TOOLS;
        return Theme.ASCENDANT;
    }

    /** Full-screen backdrop: dark gradient, starfield and two slowly turning side rings. */
    public static void backdrop(GuiGraphics g, int w, int h, Theme theme) {
        g.m_280024_(0, 0, w, h, 0xB4020610, 0xDC030612);
        ArchiveVisuals.stars(g, 0, 0, w, h, time() * 0.45D, theme.color, 65);
        for (int side : new int[]{-1, 1}) {
            // With side -1 and 1 the ring centres land at 0.07w and 0.93w, e.g. w=400 gives x=28
            // and x=372, both at mid-height.
            double x = w * 0.5D + side * w * 0.43D;
            double y = h * 0.50D;
            // Each side gets radii 0.36h and 0.39h with opposite spin signs, and side flips both
            // signs, so the left and right pairs mirror each other's rotation.
            ArchiveVisuals.ring(g, x, y, h * 0.36D, h * 0.36D, side * time() * 0.015D, Math.PI * 1.3D, a(theme.color, 0.10D));
            ArchiveVisuals.ring(g, x, y, h * 0.39D, h * 0.39D, -side * time() * 0.023D, Math.PI * 0.6D, a(theme.color, 0.13D));
        }
    }

    /** Double glyph bracket around a content area. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Background comes first, then an outer outline at 0.34 opacity and a fainter inner one
        // inset by 3 px on every side.
        g.m_280024_(x, y, x + w, y + h, 0xF40A1425, 0xF5030813);
        g.m_280637_(x, y, w, h, a(color, 0.34D));
        g.m_280637_(x + 3, y + 3, w - 6, h - 6, a(color, 0.09D));
        // Visits the four corners with cx and cy in {0,1}; each corner gets a 16 px horizontal
        // tick on the top or bottom edge row (y+h-1 for the bottom) and a 9 px vertical tick on
        // the edge column, both brighter than the outline.
        for (int cx = 0; cx < 2; cx++) for (int cy = 0; cy < 2; cy++) {
            int px = cx == 0 ? x : x + w - 16;
            int py = cy == 0 ? y : y + h - 1;
            g.m_280509_(px, py, px + 16, py + 1, a(color, 0.90D));
            int vx = cx == 0 ? x : x + w - 1;
            int vy = cy == 0 ? y : y + h - 9;
            g.m_280509_(vx, vy, vx + 1, vy + 9, a(color, 0.70D));
        }
    }

    /** A softer asymmetrical glass card for lists and information blocks. */
    public static void card(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280024_(x, y, x + w, y + h, 0xDD0D1B2B, 0xE507101B);
        g.m_280637_(x, y, w, h, a(color, 0.24D));
        // A solid 2 px bar down the left edge gives the asymmetric look; the stripe below starts 6
        // px in and ends at x+32, or at x+w-6 for cards narrower than 38 px.
        g.m_280509_(x, y, x + 2, y + h, a(color, 0.62D));
        g.m_280509_(x + 6, y + 1, x + Math.min(w - 6, 32), y + 2, a(color, 0.40D));
    }

    /** Main identity block: animated seal, title text and a small animated bar readout. */
    public static void hero(GuiGraphics g, int x, int y, int w, int h,
                            Theme theme, double seconds, int mouseX, int mouseY) {
        int color = theme.color;
        double t = time();
        frame(g, x, y, w, h, color);
        // Content is clipped one pixel inside the frame so the stars and the seal stay within the
        // border; the last call of this method closes this scissor, so the two must stay paired.
        clip(g, x + 1, y + 1, x + w - 1, y + h - 1);
        ArchiveVisuals.stars(g, x + 5, y + 5, w - 10, h - 10, t * 0.6D, color, 34);

        // The seal drifts slightly toward the mouse.
        double pointerX = x + w * 0.5D + (mouseX - x - w * 0.5D) * 0.014D;
        // Horizontal drift is 1.4% of the mouse's distance from the centre and vertical drift is
        // 1%, e.g. w=200 with the mouse at the right edge shifts the seal 1.4 px. The resting
        // point sits at 0.47h, above the 0.5h reference the mouse is measured from.
        double pointerY = y + h * 0.47D + (mouseY - y - h * 0.5D) * 0.01D;
        // The seal fits the smaller of 0.34w and 0.23h, e.g. a 200x300 block gives min(68, 69) =
        // 68.
        double radius = Math.min(w * 0.34D, h * 0.23D);
        // Entry progress ramps from 0 to 1 over the first 0.6 s of seconds, e.g. 0.3 s gives 0.5.
        // It grows the seal from 0.82 to 1.0 scale and is also passed to seal, which fades its
        // colours in with it.
        double enter = Mth.m_14008_(seconds / 0.60D, 0.0D, 1.0D);
        // These pose-stack calls bracket seal, so seal draws around 0,0 and the translate and
        // scale apply only to it; the call after seal undoes them before the text is drawn.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(pointerX, pointerY, 0);
        g.m_280168_().m_85841_((float) (0.82D + enter * 0.18D), (float) (0.82D + enter * 0.18D), 1.0F);
        seal(g, 0.0D, 0.0D, radius, theme, t, enter);
        g.m_280168_().m_85849_();

        Font font = Minecraft.m_91087_().f_91062_;
        // The record number is the theme ordinal plus one, zero-padded to two digits with
        // Locale.ROOT, e.g. DOMAIN prints 01.
        g.m_280056_(font, String.format(Locale.ROOT, "%02d", theme.ordinal() + 1) + " / TECHNIQUE RECORD",
                x + 13, y + 14, a(color, 0.85D), false);
        g.m_280509_(x + 13, y + 29, x + w - 13, y + 30, a(color, 0.25D));
        // Title and subtitle are width-limited to w-20 through font.m_92834_ and centred on x+w/2.
        g.m_280137_(font, font.m_92834_(theme.title, w - 20), x + w / 2, y + h - 66, 0xFFF0E8DC);
        g.m_280137_(font, font.m_92834_(theme.subtitle, w - 20), x + w / 2, y + h - 49, a(color, 0.80D));

        for (int i = 0; i < 22; i++) {
            // Each of the 22 bars has its own phase offset of 0.73*i. wave stays within 0.35..1.0,
            // so bars rise 3 to 10 px above y+h-20 and grow more opaque as they get taller.
            double wave = 0.35D + 0.65D * (0.5D + 0.5D * Math.sin(t * 0.8D + i * 0.73D));
            // The multiplication happens before the integer division, which spreads the bars
            // across w-32, e.g. w=200 puts bar 21 at x+16+3528/22 = x+176.
            int bx = x + 16 + i * (w - 32) / 22;
            g.m_280509_(bx, y + h - 20 - (int) (wave * 10), bx + 2, y + h - 20,
                    a(color, 0.20D + 0.25D * wave));
        }
        g.m_280618_();
    }

    /** Animated theme seals drawn from ArchiveVisuals primitives. */
    public static void seal(GuiGraphics g, double cx, double cy, double r,
                            Theme theme, double t, double enter) {
        int accent = theme.color;
        // strong and faint scale their opacity by enter, so at enter=0 both vanish. Accent colours
        // built inside the cases also multiply by enter, but the fixed 0xFF020309 and 0xFF010105
        // disks and the CSM eye's raw accent do not.
        int strong = a(accent, 0.80D * enter);
        int faint = a(accent, 0.24D * enter);
        // Two base rings are drawn for every theme before the switch, turning in opposite
        // directions at different rates.
        ArchiveVisuals.ring(g, cx, cy, r, r, -t * 0.08D, Math.PI * 1.8D, faint);
        ArchiveVisuals.ring(g, cx, cy, r * 1.14D, r * 1.14D, t * 0.055D, Math.PI * 1.2D, a(accent, 0.38D * enter));

        switch (theme) {
            case PROJECTION -> {
                for (int i = 0; i < 24; i++) {
                    // There are 24 marks spaced pi/12 apart, starting at -pi/2.
                    double u = i * Math.PI / 12.0D - Math.PI / 2;
                    // Raising the cosine term to the 6th power makes a narrow bright spot that
                    // travels round as t grows; marks far from it stay near 0.25 opacity.
                    double pulse = 0.25D + 0.75D * Math.pow(0.5D + 0.5D * Math.cos(u - t * 1.4D), 6.0D);
                    double px = cx + Math.cos(u) * r * 0.83D;
                    double py = cy + Math.sin(u) * r * 0.83D;
                    ArchiveVisuals.polygon(g, px, py, 4.0D, 4, Math.PI / 4, a(accent, pulse * enter));
                    ArchiveVisuals.line(g, cx + Math.cos(u) * r * 0.96D, cy + Math.sin(u) * r * 0.96D,
                            cx + Math.cos(u) * r * 1.04D, cy + Math.sin(u) * r * 1.04D, faint);
                }
                for (int i = 0; i < 3; i++) {
                    // Three overlapping squares step 9 px right and 6 px up per index, with
                    // opacity 0.3, 0.5 and 0.7.
                    ArchiveVisuals.polygon(g, cx + (i - 1) * 9, cy - (i - 1) * 6, r * 0.32D, 4, Math.PI / 4,
                            a(accent, (0.3D + i * 0.2D) * enter));
                }
            }
            case DOMAIN -> {
                for (int i = -3; i <= 3; i++) {
                    // phi runs from -0.75 to 0.75 in quarters, and rr = r*sqrt(1-phi^2) keeps each
                    // ring within a circle of radius r, e.g. phi=0.75 gives rr of about 0.66r. The
                    // second radius argument is 0.24 of the first.
                    double phi = i / 4.0D;
                    double rr = r * Math.sqrt(1.0D - phi * phi);
                    ArchiveVisuals.ring(g, cx, cy + phi * r, rr, rr * 0.24D, t * 0.08D, Math.PI * 2, faint);
                }
                for (int i = 0; i < 3; i++) {
                    // The absolute cosine sweeps the first radius between 0 and r, and the three
                    // rings are pi/3 apart in phase.
                    double q = Math.abs(Math.cos(t * 0.2D + i * Math.PI / 3));
                    ArchiveVisuals.ring(g, cx, cy, r * q, r, 0, Math.PI * 2, strong);
                }
                ArchiveVisuals.polygon(g, cx, cy, r * 0.38D, 6, -t * 0.15D, strong);
            }
            case BLACK_FLASH -> {
                // The dark disk of radius 0.58r is painted first so the rays and the square draw
                // over it; disk takes int coordinates, so the centre is truncated.
                ArchiveVisuals.disk(g, (int) cx, (int) cy, (int) (r * 0.58D), 0xFF020309);
                for (int ray = 0; ray < 9; ray++) {
                    // Rays are spaced 2.39996 rad apart. This local a is a double and does not
                    // hide the method a(), which Java looks up separately, so the later
                    // a(0xFFFFE0E8, ...) call still compiles.
                    double a = ray * 2.39996D;
                    double px = cx + Math.cos(a) * r * 0.25D;
                    double py = cy + Math.sin(a) * r * 0.25D;
                    for (int seg = 1; seg < 6; seg++) {
                        // Segments 1..5 step outward by 0.15r from the 0.25r start, so the last
                        // one ends on radius r. Each joint's angle wobbles by up to 0.12 rad, and
                        // segments alternate between strong (even) and faint (odd).
                        double rr = r * (0.25D + seg * 0.15D);
                        double jag = a + 0.12D * Math.sin(t * 2.0D + ray * 7 + seg * 2);
                        double nx = cx + Math.cos(jag) * rr;
                        double ny = cy + Math.sin(jag) * rr;
                        ArchiveVisuals.line(g, px, py, nx, ny, seg % 2 == 0 ? strong : faint);
                        // Carrying the previous joint forward makes each ray one connected jagged
                        // line.
                        px = nx;
                        py = ny;
                    }
                }
                ArchiveVisuals.polygon(g, cx, cy, r * 0.29D, 4, t * 0.1D, a(0xFFFFE0E8, 0.85D * enter));
            }
            case RCT -> {
                for (int i = 0; i < 52; i++) {
                    // The 52 samples of x=sin(u), y=sin(2u) trace a figure-eight 1.7r wide and
                    // 0.8r tall; each sample gets a short tick whose x offset turns with t.
                    double u = i * Math.PI * 2.0D / 52.0D;
                    double x = cx + Math.sin(u) * r * 0.85D;
                    double y = cy + Math.sin(u * 2.0D) * r * 0.40D;
                    ArchiveVisuals.line(g, x, y, x + Math.cos(u + t) * 2, y + 2, strong);
                }
                for (int i = 0; i < 2; i++) {
                    // The two cross markers sit half a cycle apart (u and u+pi) on the same curve
                    // and move along it at 0.7 rad per second.
                    double u = t * 0.7D + i * Math.PI;
                    double x = cx + Math.sin(u) * r * 0.85D;
                    double y = cy + Math.sin(u * 2.0D) * r * 0.40D;
                    ArchiveVisuals.disk(g, (int) x, (int) y, 3, a(accent, 0.65D * enter));
                    ArchiveVisuals.line(g, x - 5, y, x + 5, y, strong);
                    ArchiveVisuals.line(g, x, y - 5, x, y + 5, strong);
                }
            }
            case COPY, PACT -> {
                for (int i = -1; i <= 1; i += 2) {
                    // i takes only -1 and 1, giving two rings offset 0.22r to either side with
                    // radius arguments 0.57r and 0.73r and opposite spin; a small square caps each
                    // ring at cy-0.73r.
                    ArchiveVisuals.ring(g, cx + i * r * 0.22D, cy, r * 0.57D, r * 0.73D,
                            i * t * 0.07D, Math.PI * 2, strong);
                    ArchiveVisuals.polygon(g, cx + i * r * 0.22D, cy - r * 0.73D, r * 0.13D, 4, t * 0.1D, strong);
                }
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI * 2 / 7 + t * 0.06D;
                    ArchiveVisuals.polygon(g, cx + Math.cos(a) * r, cy + Math.sin(a) * r, 5.0D, 4, a, faint);
                }
            }
            case CSM -> {
                ArchiveVisuals.disk(g, (int) cx, (int) cy, (int) (r * 0.38D), 0xFF010105);
                // Four arms a quarter turn apart, 45 steps each. Every step advances the angle by
                // 0.13 rad and the radius by r/60, from 0.22r out to about 0.97r, while opacity
                // rises from 0.15 to about 0.64.
                for (int arm = 0; arm < 4; arm++) for (int s = 0; s < 45; s++) {
                    double u = s * 0.13D + arm * Math.PI / 2 - t * 0.30D;
                    double rr = r * (0.22D + s / 60.0D);
                    double ux = u + 0.13D;
                    double rr2 = rr + r / 60.0D;
                    ArchiveVisuals.line(g, cx + Math.cos(u) * rr, cy + Math.sin(u) * rr,
                            cx + Math.cos(ux) * rr2, cy + Math.sin(ux) * rr2,
                            a(accent, (0.15D + 0.50D * s / 45.0D) * enter));
                }
                // The eye is drawn last, over the centre disk, using the raw accent; its fifth
                // argument pulses between 0.47 and 0.83.
                ArchiveVisuals.eye(g, (int) cx, (int) cy, (int) (r * 0.30D), 0.65D + 0.18D * Math.sin(t * 0.6D), 0, t, accent);
            }
            case AMBER -> {
                for (int i = 0; i < 5; i++) {
                    // Five columns sit between -0.64r and 0.64r. Each column's 14 segments cover
                    // r/7 vertically, spanning cy-r to cy+r, and neighbouring joints use the same
                    // sine term so the zigzag stays connected.
                    double ox = cx + (i - 2) * r * 0.32D;
                    for (int s = 0; s < 14; s++) {
                        double y1 = cy - r + s * r / 7.0D;
                        double x1 = ox + Math.sin(s * 2.4D + t * 3 + i) * r * 0.14D;
                        ArchiveVisuals.line(g, x1, y1, ox + Math.sin((s + 1) * 2.4D + t * 3 + i) * r * 0.14D, y1 + r / 7.0D, strong);
                    }
                }
                ArchiveVisuals.polygon(g, cx, cy, r * 0.70D, 3, -Math.PI / 2, faint);
            }
            case RESTRICTION, TOOLS -> {
                ArchiveVisuals.polygon(g, cx, cy, r * 0.70D, 4, Math.PI / 4, faint);
                // For side -1 and 1 each line runs from one side of the centre to the other, so
                // the two sides mirror each other into crossing strokes.
                for (int side : new int[]{-1, 1}) {
                    ArchiveVisuals.line(g, cx + side * r * 0.25D, cy + r * 0.80D, cx - side * r * 0.18D, cy - r * 0.70D, strong);
                    ArchiveVisuals.line(g, cx + side * r * 0.45D, cy + r * 0.30D, cx - side * r * 0.15D, cy + r * 0.05D, strong);
                }
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI / 5 + t * 0.04D;
                    // Skipping i=2 and i=7 keeps 8 of the 10 positions spaced pi/5 apart, leaving
                    // two gaps on opposite sides.
                    if (i == 2 || i == 7) continue;
                    ArchiveVisuals.polygon(g, cx + Math.cos(a) * r, cy + Math.sin(a) * r, 4.0D, 4, a, faint);
                }
            }
            default -> {
                // ASCENDANT and BINDINGS land here: nested polygons of radius 0.4r, 0.65r and
                // 0.9r, the middle one a triangle spinning the other way, plus 8 small dots every
                // pi/4 on radius r.
                for (int i = 0; i < 3; i++) {
                    ArchiveVisuals.polygon(g, cx, cy, r * (0.4D + i * 0.25D), i == 1 ? 3 : 6,
                            t * (i == 1 ? -0.08D : 0.06D) + i, strong);
                }
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.12D;
                    ArchiveVisuals.disk(g, (int) (cx + Math.cos(a) * r), (int) (cy + Math.sin(a) * r), 1, strong);
                }
            }
        }
    }

    /** Preview of a radial wheel page with the selected slice highlighted. */
    public static void bindingPreview(GuiGraphics g, int x, int y, int w, int h,
                                      int page, int hoveredSlot) {
        Theme theme = Theme.BINDINGS;
        frame(g, x, y, w, h, theme.color);
        ArchiveVisuals.stars(g, x + 4, y + 4, w - 8, h - 8, time(), theme.color, 28);
        double cx = x + w / 2.0D;
        // The wheel centre sits at 0.44h, leaving the lower area for the text rows at y+h-60 and
        // y+h-41.
        double cy = y + h * 0.44D;
        double radius = w * 0.36D;
        WheelConfig.Page wheelPage = WheelConfig.getPage(page);
        // The slice count comes from WheelConfig rather than from the page; with 0 slices the loop
        // draws nothing.
        int slots = WheelConfig.getSliceCount();
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280137_(font, "", x + w / 2, y + 15, theme.color);
        for (int i = 0; i < slots; i++) {
            // Each slice is centred half a slice past its start, counting from straight up and
            // going clockwise on screen, e.g. with 8 slices slot 0 sits at -pi/2+pi/8.
            double a = -Math.PI / 2 + (i + 0.5D) * Math.PI * 2 / slots;
            double px = cx + Math.cos(a) * radius;
            double py = cy + Math.sin(a) * radius;
            WheelConfig.Slot slot = wheelPage.getSlot(i);
            // Empty slots use a fixed slate colour, and filled ones take WheelConfig.resolvedColor
            // of their colour index.
            int color = slot.isEmpty() ? 0xFF526179 : WheelConfig.resolvedColor(slot.colorIndex());
            // The hovered slice gets a brighter spoke and a larger, fully opaque hexagon (11
            // instead of 8); a hoveredSlot of -1 highlights nothing.
            ArchiveVisuals.line(g, cx, cy, px, py, a(color, i == hoveredSlot ? 0.80D : 0.20D));
            ArchiveVisuals.polygon(g, px, py, i == hoveredSlot ? 11.0D : 8.0D, 6, time() * 0.08D,
                    a(color, i == hoveredSlot ? 1.0D : 0.65D));
            // Labels are 1-based and drawn 3 px above the slice centre.
            g.m_280137_(font, Integer.toString(i + 1), (int) px, (int) py - 3, 0xFFE5EAF6);
        }
        ArchiveVisuals.ring(g, cx, cy, radius + 15.0D, radius + 15.0D,
                time() * 0.08D, Math.PI * 1.5D, a(theme.color, 0.32D));
        // A small seal of fixed radius 18 is drawn at half entry; BINDINGS takes the default seal
        // pattern.
        seal(g, cx, cy, 18.0D, theme, time(), 0.5D);
        // A negative hoveredSlot or an empty hovered slot shows the prompt instead of an ability
        // name.
        String active = hoveredSlot >= 0 && !wheelPage.getSlot(hoveredSlot).isEmpty()
                ? wheelPage.getSlot(hoveredSlot).ability().displayName() : "SELECT A SLICE";
        g.m_280137_(font, font.m_92834_(active, w - 20), x + w / 2, y + h - 60, 0xFFE4EFF7);
        g.m_280137_(font, "ASSIGN / COLOR / SAVE", x + w / 2, y + h - 41, a(theme.color, 0.80D));
    }

    /** Enables the GUI scissor for a rectangle mapped through the current pose matrix. */
    public static void clip(GuiGraphics g, int left, int top, int right, int bottom) {
        // This reads the current pose matrix, so clip must be called inside the transform that is
        // active for the drawing, such as CelestialViewport.begin, for the scissor to cover the
        // drawn rectangle.
        Matrix4f matrix = g.m_280168_().m_85850_().m_252922_();
        Vector3f a = matrix.transformPosition(new Vector3f(left, top, 0));
        Vector3f b = matrix.transformPosition(new Vector3f(right, bottom, 0));
        // min and max keep the box valid under transforms that flip an axis, and floor and ceil
        // round outward, e.g. under scale 0.5 and offset (10,20) the rectangle 0,0-100,50 becomes
        // 10,20-60,45.
        g.m_280588_((int) Math.floor(Math.min(a.x, b.x)), (int) Math.floor(Math.min(a.y, b.y)),
                (int) Math.ceil(Math.max(a.x, b.x)), (int) Math.ceil(Math.max(a.y, b.y)));
    }

    private CelestialUi() {}
}
