/*
 * Static drawing routines for a red-and-white screen style, all painted at once through a
 * GuiGraphics with colors faded by ArchiveVisuals.alpha. atmosphere builds the backdrop: it draws
 * the shader layer, two rings of sparks around a fixed center, a jagged bolt from that center to
 * one of five anchor points picked by the selected index, and then the panel shapes. seal frames a
 * node emblem and adds level pips. shatter draws a burst driven by age and seed. Jitter comes from
 * the deterministic hash, so the same inputs always give the same picture, and no state is kept
 * between calls.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.client.BlackFlashShader;

import net.minecraft.client.gui.GuiGraphics;

public final class BlackFlashArt {
    /**
     * Opaque ARGB colors; callers fade them through ArchiveVisuals.alpha instead of building new
     * constants.
     */
    public static final int RED = 0xFFFF2348;
    public static final int WHITE = 0xFFFFEEE5;
    public static final int GOLD = 0xFFF4A497;
    public static final int DIM = 0xFFB5A0AC;

    private BlackFlashArt() {}

    /**
     * selected indexes the five-entry anchors table, so it must be 0 to 4 or the array access
     * throws; impulse brightens and lengthens strokes on top of the built-in pulse.
     */
    public static void atmosphere(GuiGraphics g, int x, int y, int w, int h, double t, int mx, int my, int selected, double impulse) {
        g.m_280024_(x, y, x + w, y + h, 0xFF14060E, 0xFF04050C);
        BlackFlashShader.draw(g, x, y, w, h, t, mx, my, selected, impulse);
        double cx = x + 200;
        double cy = y + 153;
        double phase = t % 3.7;
        // phase repeats every 3.7 units of t; after 0.52 it decays, e.g. phase 0.52 gives 1.0 and
        // phase 1.2 gives exp(-2.312), about 0.1; before 0.52 only impulse counts.
        double impact = Math.max(impulse, phase > 0.52 ? Math.exp(-(phase - 0.52) * 3.4) : 0.0);
        for (int i = 0; i < 32; i++) {
            // Each spark wraps its age through 0 to 1, moving its radius from 43 to 181 and fading
            // by (1 - age); multiplying i by the golden angle in radians spreads the sparks evenly
            // around the circle.
            double age = (t * 0.16 + i * 0.137) % 1.0;
            double a = i * 2.39996;
            double r = 43 + age * 138;
            // Scaling y by 0.72 flattens the ring into an ellipse.
            double xx = cx + Math.cos(a) * r, yy = cy + Math.sin(a) * r * 0.72;
            double length = 3 + (i % 5) * 1.6 + impact * 5.0;
            // Even sparks spin one way and odd ones the other.
            double spin = t * (i % 2 == 0 ? 1 : -1) + i;
            double rx = Math.cos(spin) * length, ry = Math.sin(spin) * length;
            ArchiveVisuals.line(g, xx - rx, yy - ry, xx + rx, yy + ry, ArchiveVisuals.alpha(RED, (1 - age) * (0.35 + impact * 0.5)));
            // These three lines close a small triangle per spark.
            ArchiveVisuals.line(g, xx + rx, yy + ry, xx - ry * 0.28, yy + rx * 0.28, ArchiveVisuals.alpha(WHITE, (1 - age) * 0.35));
            ArchiveVisuals.line(g, xx - ry * 0.28, yy + rx * 0.28, xx - rx, yy - ry, ArchiveVisuals.alpha(RED, (1 - age) * 0.5));
        }
        for (int i = 0; i < 64; i++) {
            double age = (t * 0.30 + i * 0.173) % 1.0;
            // Radius grows with age squared, so streaks speed up outward; the alpha factor
            // sin(age*pi) is zero at both ends and peaks at age 0.5.
            double a = i * 2.39996, r = 30 + age * age * 181, tail = 2 + age * 10 + impact * 8;
            ArchiveVisuals.line(g, cx + Math.cos(a) * r, cy + Math.sin(a) * r * 0.76, cx + Math.cos(a) * (r + tail), cy + Math.sin(a) * (r + tail) * 0.76, ArchiveVisuals.alpha(i % 7 == 0 ? WHITE : RED, Math.sin(age * Math.PI) * (0.18 + impact * 0.30)));
        }
        int[][] anchors = {{59,106},{103,221},{302,84},{330,204},{200,153}};
        // Anchor 4 equals the center, so dx and dy are zero; the len floor of 1 stops a division
        // by zero, and the bolt collapses to a point.
        double tx = x + anchors[selected][0], ty = y + anchors[selected][1];
        double dx = tx - cx, dy = ty - cy, len = Math.max(1, Math.hypot(dx, dy));
        double px = cx, py = cy;
        for (int i = 1; i <= 8; i++) {
            double u = i / 8.0;
            // The last vertex has no offset, so the bolt ends exactly on the anchor; the other
            // offsets stay within ±8 and depend only on selected, so the bolt shape does not
            // animate.
            double offset = i == 8 ? 0.0 : Math.sin(i * 17.1 + selected) * 8.0;
            // (-dy/len, dx/len) is the unit normal, which pushes each vertex sideways off the
            // straight path.
            double nx = cx + dx * u - dy / len * offset;
            double ny = cy + dy * u + dx / len * offset;
            ArchiveVisuals.line(g, px, py, nx, ny, ArchiveVisuals.alpha(RED, 0.18 + impulse * 0.65));
            // The white edge, one pixel up, appears only for strong impulses.
            if (impulse > 0.2) ArchiveVisuals.line(g, px, py - 1, nx, ny - 1, ArchiveVisuals.alpha(WHITE, impulse * 0.45));
            px = nx; py = ny;
        }
        g.m_280024_(x + w - 193, y + 57, x + w - 9, y + h - 12, 0xF00A0811, 0xF006070D);
        g.m_280024_(x + 10, y + 9, x + 281, y + 54, 0xE006060C, 0x9506060C);
        ArchiveVisuals.line(g, x + w - 193, y + 57, x + w - 174, y + 57, RED);
        ArchiveVisuals.line(g, x + w - 193, y + 57, x + w - 193, y + 83, RED);
        ArchiveVisuals.line(g, x + 20, y + 54, x + 117, y + 54, ArchiveVisuals.alpha(RED, 0.65));
        ArchiveVisuals.line(g, x + 123, y + 54, x + 132, y + 54, WHITE);
    }

    public static void seal(GuiGraphics g, int x, int y, int kind, double t, boolean selected, boolean hover, int level, int max) {
        // Colour priority is selected, then hover, then the plain red.
        double r = selected ? 23 : 20;
        int c = selected ? WHITE : hover ? GOLD : RED;
        // Three halo disks of radius r+9, r+6 and r+3 are drawn largest first, so the inner ones
        // stack over the outer.
        for (int j = 3; j > 0; j--) ArchiveVisuals.disk(g, x, y, (int)r + j * 3, ArchiveVisuals.alpha(RED, selected ? 0.045 : 0.016));
        ArchiveVisuals.disk(g, x, y, (int)r - 2, 0xF008070F);
        ArchiveVisuals.polygon(g, x, y, r + 3, 4, Math.PI / 4, ArchiveVisuals.alpha(c, selected ? 0.9 : 0.45));
        ArchiveVisuals.polygon(g, x, y, r + 7, 4, Math.PI / 4, ArchiveVisuals.alpha(RED, selected ? 0.45 : 0.16));
        // s mirrors the same bracket strokes onto the left and right sides.
        for (int s : new int[]{-1,1}) {
            ArchiveVisuals.line(g, x + s * (r + 8), y - 9, x + s * (r + 4), y - 3, ArchiveVisuals.alpha(c, 0.7));
            ArchiveVisuals.line(g, x + s * (r + 4), y - 3, x + s * (r + 8), y + 2, ArchiveVisuals.alpha(c, 0.7));
            ArchiveVisuals.line(g, x + s * (r + 8), y + 2, x + s * (r + 2), y + 11, ArchiveVisuals.alpha(c, 0.7));
        }
        node(g, x, y, kind, t, selected || hover);
        for (int i = 0; i < max; i++) {
            // Pips spread over an arc from 0.22π to 0.78π; with max 5 the step is 0.14π, and with
            // max 1 the divisor is clamped to 1, leaving a single pip at 0.22π. The first level
            // pips are gold.
            double a = Math.PI * 0.22 + i * (Math.PI * 0.56 / Math.max(1, max - 1));
            ArchiveVisuals.polygon(g, x + Math.cos(a) * 33, y + Math.sin(a) * 33, 1.7, 4, 0, i < level ? GOLD : 0xFF453341);
        }
    }

    public static void node(GuiGraphics g, int x, int y, int kind, double t, boolean selected) {
        // frame steps t at 19 per unit, so the jitter jumps between fixed poses and does not drift
        // smoothly.
        double frame = Math.floor(t * 19.0), phase = t * 3.0 + kind * 1.7;
        double glitch = hash(frame, kind) > 0.57 ? 1.0 : 0.22, r = selected ? 4.7 : 3.8;
        ArchiveVisuals.disk(g, x, y, 10, ArchiveVisuals.alpha(RED, selected ? 0.07 : 0.035));
        for (int band = -5; band <= 5; band++) {
            // Rows beyond the radius are skipped, leaving bands -4..4 when selected (r 4.7) and
            // -3..3 otherwise; edge is the half-width of the circle on that row.
            if (Math.abs(band) > r) continue;
            double edge = Math.sqrt(Math.max(0, r * r - band * band));
            double shift = (hash(frame + band * 7, kind + 2) - 0.5) * 6.0 * glitch;
            double yy = y + band;
            // Two tinted copies, pushed left and right by glitch, sit under the white stroke to
            // give a split-colour edge.
            TechniqueSigilArt.stroke(g, x - edge + shift - 1.4 * glitch, yy, x + edge + shift - 1.4 * glitch, yy, 0.85, ArchiveVisuals.alpha(0xFF9BCDDC, 0.26));
            TechniqueSigilArt.stroke(g, x - edge + shift + 1.5 * glitch, yy, x + edge + shift + 1.5 * glitch, yy + 0.5, 0.75, ArchiveVisuals.alpha(RED, 0.55));
            TechniqueSigilArt.stroke(g, x - edge + shift, yy, x + edge + shift, yy, 0.85, ArchiveVisuals.alpha(WHITE, 0.75 + 0.2 * hash(frame, band + kind)));
        }
        for (int i = 0; i < 5; i++) {
            double a = phase + i * Math.PI * 2 / 5, orbit = 8 + hash(frame, i + kind) * 3;
            double xx = x + Math.cos(a) * orbit, yy = y + Math.sin(a) * orbit * 0.72;
            double length = 0.7 + hash(frame + i, kind) * 2.5;
            TechniqueSigilArt.stroke(g, xx - length, yy, xx + length, yy, 0.55, ArchiveVisuals.alpha(i % 2 == 0 ? WHITE : RED, 0.22 + 0.25 * glitch));
        }
        // Only full-glitch frames get the extra scan line, offset up to ±6.5 vertically.
        if (glitch > 0.5) {
            double yy = y + (hash(frame + 1, kind) - 0.5) * 13;
            TechniqueSigilArt.stroke(g, x - 9, yy, x + 9, yy, 0.5, ArchiveVisuals.alpha(WHITE, 0.28));
        }
    }

    public static void shatter(GuiGraphics g, double x, double y, double age, int seed) {
        // age is mapped onto 0 to 1 over 0.82 and clamped, e.g. age 0.41 gives p 0.5 and fade
        // about 0.354.
        double p = Math.max(0, Math.min(1, age / 0.82f));
        double fade = Math.pow(1 - p, 1.5);
        for (int i = 0; i < 18; i++) {
            double a = i * 2.39996 + seed * 0.83, speed = 19 + hash(i, seed) * 19;
            // Ease-out travel: at p 0.5 a shard has covered 0.875 of its speed; the p*p*3 term
            // adds a downward drift.
            double r = 3 + (1 - Math.pow(1 - p, 3)) * speed;
            double xx = x + Math.cos(a) * r, yy = y + Math.sin(a) * r + p * p * 3;
            double tail = (1 - p) * (2 + hash(seed, i + 8) * 5);
            TechniqueSigilArt.stroke(g, xx, yy, xx - Math.cos(a) * tail, yy - Math.sin(a) * tail, 0.65, ArchiveVisuals.alpha(i % 3 == 0 ? WHITE : RED, fade * 0.85));
            if (i % 2 == 0) {
                double turn = a + p * (i % 4 == 0 ? 4 : -4), size = (2 + hash(i + 7, seed) * 3) * (1 - p * 0.5);
                // squash swings between ±0.75, flipping the shard, and glint peaks as it crosses
                // zero.
                double squash = Math.cos(p * 8 + i) * 0.75;
                double ax = xx + Math.cos(turn) * size, ay = yy + Math.sin(turn) * size;
                double bx = xx + Math.cos(turn + 2.3) * size * squash, by = yy + Math.sin(turn + 2.3) * size * squash;
                double cx = xx + Math.cos(turn + 4.1) * size * 0.45, cy = yy + Math.sin(turn + 4.1) * size * 0.45;
                double glint = Math.pow(1 - Math.abs(squash), 4.0);
                // cx, cy is passed twice, so the four corner arguments outline the triangle.
                TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(0xFFBDD2E3, (0.035 + glint * 0.16) * fade), ax, ay, bx, by, cx, cy, cx, cy);
                TechniqueSigilArt.stroke(g, ax, ay, bx, by, 0.55, ArchiveVisuals.alpha(WHITE, (0.30 + glint * 0.65) * fade));
                TechniqueSigilArt.stroke(g, bx, by, cx, cy, 0.45, ArchiveVisuals.alpha(RED, 0.30 * fade));
                TechniqueSigilArt.stroke(g, cx, cy, ax, ay, 0.40, ArchiveVisuals.alpha(0xFFA4C2D3, 0.23 * fade));
            }
        }
        // The cross flash lasts only while p < 0.22, fading from 0.9 to 0 and shrinking with (1 -
        // p).
        if (p < 0.22) {
            double light = (1 - p / 0.22) * 0.90;
            TechniqueSigilArt.stroke(g, x - 10 * (1 - p), y, x + 10 * (1 - p), y, 0.8, ArchiveVisuals.alpha(WHITE, light));
            TechniqueSigilArt.stroke(g, x, y - 6 * (1 - p), x, y + 6 * (1 - p), 0.65, ArchiveVisuals.alpha(WHITE, light));
        }
        g.m_280262_();
    }

    /**
     * Returns the fractional part of a scaled sine, in [0, 1), and is the same for the same
     * inputs.
     */
    private static double hash(double x, double y) { double v = Math.sin(x * 127.1 + y * 311.7) * 43758.5453; return v - Math.floor(v); }
    public static void glyph(GuiGraphics g, int x, int y, int kind, double t, int c) { BlackFlashEmblems.draw(g, x, y, kind, t, c); }
}
