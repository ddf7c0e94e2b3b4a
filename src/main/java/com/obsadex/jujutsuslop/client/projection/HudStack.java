/*
 * Animates a tube of up to 24 card outlines in 3D and turns them into 2D lines, fills and dots
 * through the camera's project method. update turns a target count into timed slams or peels,
 * recording per-slot timestamps, a decaying impulse and the burst gain. draw reads those
 * timestamps to animate each card and builds a ChamberFx State so the chamber shader sits behind
 * the cards. Sparks are a shared list: burst, shatter and the ready state add to it, and draw
 * moves, fades and removes them, so draw has to run each frame with that frame's dt for sparks to
 * move and expire.
 */
package com.obsadex.jujutsuslop.client.projection;

import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.gui.TechniqueSigilArt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The HUD tube: a forward tube of {@value #N} frame cards, projected through
 * the given camera. Pure 2D out: every card is drawn from its projected
 * screen corners.
 */
final class HudStack {

    /**
     * Slot count; it also caps the target in update and fixes the sizes of slamAt and peelAt.
     */
    static final int N = 24;

    // Card proportions in tube units.
    private static final double FW = 1.0;
    /**
     * Card height in the same units as FW, so a card is 1.36 times taller than wide.
     */
    private static final double FH = 1.36;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CYAN = 0xFF65DFFF;
    private static final int BLUE = 0xFF3FA9FF;
    private static final int DIM = 0xFF6495AA;
    private static final int RED = 0xFFFF5A6E;

    private final BlackFlashFx.Camera cam;
    /**
     * Per-slot time each card landed; draw derives the slam ease-in from t minus this value.
     */
    private final double[] slamAt = new double[N];
    private final double[] peelAt = new double[N]; // when each card started peeling off
    /**
     * -1 marks a tube that was never updated; stacked() reports it as 0 and the first update
     * resets it.
     */
    private int stacked = -1;
    private double lastSlam;
    /**
     * Set to 1 by each slam and drained by update at 3.2 per second, so it falls from 1 to 0 in
     * about 0.31s.
     */
    private double impulse;
    /**
     * Start time of the latest shock ring; -10 puts the ring's progress far past 1, so nothing
     * shows before the first boom.
     */
    private double boomAt = -10.0;
    /**
     * Earliest time the next shock ring may start; draw moves it 1.4s ahead at each boom.
     */
    private double nextBoom;
    int gain; // cards gained in the current burst
    double gainAt = -10.0;
    private final ArrayList<double[]> sparks = new ArrayList<>(); // x,y,vx,vy,life,maxLife
    double chamberFade = 1.0; // scales the chamber shader's fade

    private final Random random = new Random();

    HudStack(final BlackFlashFx.Camera cam) {
        this.cam = cam;
        for (int j = 0; j < N; j++) {
            // A peel time far in the past puts every slot's peel progress well past 1, so no peel
            // plays until update sets a real time.
            this.peelAt[j] = -10.0;
        }
    }

    int stacked() {
        return Math.max(0, this.stacked);
    }

    /**
     * Absolute count from the caller: slams land one at a time, at most one
     * every 0.035s, and shrinking peels cards off the front.
     */
    void update(final double t, final double dt, final int target) {
        // Clamps the target into 0..N; for example 30 becomes 24 and -2 becomes 0.
        final int want = Math.max(0, Math.min(N, target));
        // First call only: starting lastSlam at t delays the first slam by 0.035s.
        if (this.stacked < 0) {
            this.stacked = 0;
            this.lastSlam = t;
        }
        if (want < this.stacked) {
            // Every card from the new count up to the old one gets t as its peel time, and the
            // count drops at once.
            for (int j = want; j < this.stacked; j++) {
                this.peelAt[j] = t;
            }
            this.stacked = want;
        }
        final int before = this.stacked;
        // lastSlam becomes t after a slam, so the gap test fails again at once: at most one card
        // lands per call, however far behind the count is.
        while (this.stacked < want && t - this.lastSlam >= 0.035) {
            this.slamAt[this.stacked++] = t;
            this.lastSlam = t;
            this.impulse = 1.0;
        }
        if (this.stacked > before) {
            // Slams within 0.7s of the last gain add to the running total and later ones restart
            // it; slams at 1.0 and 1.3 give gain 2, and one more at 2.5 gives 1.
            this.gain = (t - this.gainAt) < 0.7 ? this.gain + (this.stacked - before) : (this.stacked - before);
            this.gainAt = t;
        }
        this.impulse = Math.max(0.0, this.impulse - dt * 3.2);
    }

    /** Hard set to a full, already settled tube. */
    void fill(final double t) {
        // slamAt one second back puts every card past its 0.18s ease-in and its 0.04s burst
        // window, so the tube shows settled without spark bursts.
        this.stacked = N;
        for (int j = 0; j < N; j++) {
            this.slamAt[j] = t - 1.0;
        }
        this.impulse = 1.0;
    }

    private double length() {
        // Example: an empty tube is 6.2 units, 12 cards give 4.4 and a full tube gives 2.6.
        return 6.2 - 3.6 * this.stacked() / N; // the tube shortens as it fills
    }

    private double z(final int j) {
        // Slot N-1 is fixed at -0.9 and slot 0 sits length units beyond it; a full tube spaces
        // slots 2.6/23, about 0.113, apart.
        return -0.9 + (N - 1 - j) * this.length() / (N - 1);
    }

    /** Screen position of the foremost card. */
    double[] front() {
        // Takes the foremost stacked card, stacked-1, clamped to slot 0 when the tube is empty.
        return this.cam.project(0.0, 0.0, this.z(Math.max(0, this.stacked() - 1)));
    }

    void draw(final GuiGraphics g, final double t, final double dt, final boolean ready,
              final boolean fired, final int fireCount, final double fireT, final double a,
              final int accent, final int x, final int y, final int w, final int h) {
        // Near-zero overall alpha skips everything, spark ageing included, so sparks pause until
        // the tube shows again.
        if (a <= 0.01) {
            return;
        }
        // Cards still in the tube after the launched ones left.
        final int lit = Math.max(0, this.stacked() - fireCount);
        // The chamber's front sits on the foremost remaining card.
        final double[] f = this.cam.project(0.0, 0.0, this.z(Math.max(0, lit - 1)));
        final double[] back = this.cam.project(0.0, 0.0, this.z(0));      // the mouth
        final double[] head = this.cam.project(0.0, 0.0, this.z(N - 1));  // the closed end
        final double ax = back[0] - head[0];
        final double ay = back[1] - head[1];
        // Screen-space axis from the closed end to the mouth; its length is floored at 1 pixel so
        // the divisions below stay finite when both ends project to one point.
        final double al = Math.max(1.0, Math.hypot(ax, ay));
        // The hot flag is set only while ready and not fired. The length sent is the pixel
        // distance from the front card to the mouth, and the fill is stacked/N, so 12 cards give
        // 0.5.
        ChamberFx.draw(g, x, y, w, h, t, new ChamberFx.State(f[0], f[1],
                ax / al, ay / al, Math.hypot(back[0] - f[0], back[1] - f[1]),
                this.stacked() / (double) N, ready && !fired ? 1.0 : 0.0,
                fired ? 1.0 : 0.0, this.impulse, 0.0, a * this.chamberFade, 0.22));
        // Jitter amplitude in tube units, used only while ready.
        final double shake = ready ? 0.014 : 0.0;

        // ghost frames: the empty slots of the tube
        for (int j = this.stacked(); j < N; j++) {
            // The three empty slots just past the stack draw brighter than the rest.
            this.ghost(g, this.z(j), a * (j < this.stacked() + 3 ? 0.55 : 0.25));
        }

        // peeling frames ride to the front and dissolve
        for (int j = 0; j < N; j++) {
            // Peel progress over 0.45s; the j >= stacked test stops a peel at once if the slot
            // fills again.
            final double e = (t - this.peelAt[j]) / 0.45;
            if (j >= this.stacked() && e >= 0.0 && e < 1.0) {
                // A peeling card slides 2.4 units toward the mouth and 0.5 up while its alpha
                // falls to zero.
                this.frame(g, this.z(j) + e * 2.4, 0.0, e * 0.5, t, false, false, a * (1.0 - e), accent);
            }
        }

        // the stack, back to front, with slam impacts
        for (int j = 0; j < lit; j++) {
            final double since = t - this.slamAt[j];
            final double e = Math.min(1.0, since / 0.18);
            // A new card starts 3.2 units short of its slot and eases in cubically over 0.18s, so
            // at since 0.09 it is still 0.4 short; a 0.05 sine dip over 0.28s adds the impact
            // bounce.
            final double zz = this.z(j) - Math.pow(1.0 - e, 3.0) * 3.2
                    - Math.sin(Math.min(1.0, since / 0.28) * Math.PI) * 0.05;
            final double jx = shake * Math.sin(t * 83.0 + j * 1.7);
            final double jy = shake * Math.cos(t * 71.0 + j * 2.3);
            // Alpha is full once e reaches 0.4, 0.072s after landing; only the last lit card is
            // drawn as the front.
            this.frame(g, zz, jx, jy, t, ready, j == lit - 1, Math.min(1.0, e * 2.5) * a, accent);
            // Each frame drawn in the first 0.04s after landing adds four sparks, so higher frame
            // rates add more.
            if (since >= 0.0 && since < 0.04) {
                this.burst(this.cam.project(jx, jy, zz), 4);
            }
        }

        // firing: the next card flies forward out of the tube
        if (fired && fireT > 0.0 && lit < N) {
            // The slot just past the remaining stack holds the launched card; it moves 5.5 units
            // per unit of fireT toward lower z and fades to 15% alpha at fireT 1.
            final double zz = this.z(lit) - fireT * 5.5;
            this.frame(g, zz, 0.0, 0.0, t, true, true, a * (1.0 - fireT * 0.85), accent);
            final double[] p = this.cam.project(0.0, 0.0, zz);
            final double[] q = this.cam.project(0.0, 0.0, zz + 1.8);
            DefenseFx.beginGlow(g);
            // speed lines trailing the flying card
            for (final double off : new double[]{-0.4, 0.0, 0.4}) {
                final double[] p0 = this.cam.project(off, off * 0.6, zz);
                final double[] p1 = this.cam.project(off, off * 0.6, zz + 2.2);
                DefenseFx.line(p1[0], p1[1], p0[0], p0[1], 0.8, DefenseFx.alpha(WHITE, 0.5 * (1.0 - fireT) * a));
            }
            DefenseFx.line(q[0], q[1], p[0], p[1], 1.2, DefenseFx.alpha(CYAN, 0.6 * (1.0 - fireT) * a));
            DefenseFx.endGlow();
        }

        // ready: sparse jagged veins along the tube wall, a periodic shock
        // ring at the front and sparks from the mouth
        if (ready && lit > 3) {
            DefenseFx.beginGlow(g);
            // Seeding from t*14 keeps one vein layout for each 1/14s window, so the veins jump
            // about 14 times a second instead of every frame.
            final Random r = new Random((long) (t * 14.0));
            for (int k = 0; k < 2; k++) {
                // j0 stays in 0..lit-4 and j1 lies 2 to 4 slots further, clamped to the last lit
                // card.
                final int j0 = r.nextInt(Math.max(1, lit - 3));
                final int j1 = Math.min(lit - 1, j0 + 2 + r.nextInt(3));
                // Veins run along the left or right wall at a random height within the card.
                final double sx = (r.nextBoolean() ? 1 : -1) * FW / 2.0;
                final double sy = (r.nextDouble() - 0.5) * FH;
                final double[] p0 = this.cam.project(sx, sy, this.z(j0));
                final double[] p1 = this.cam.project(sx, sy, this.z(j1));
                double px = p0[0];
                double py = p0[1];
                for (int q = 1; q <= 4; q++) {
                    final double u = q / 4.0;
                    // Inner points get up to 2 pixels of jitter each way; the fourth point gets
                    // none, so the vein ends exactly on p1.
                    final double nx = p0[0] + (p1[0] - p0[0]) * u + (q < 4 ? (r.nextDouble() - 0.5) * 4.0 : 0.0);
                    final double ny = p0[1] + (p1[1] - p0[1]) * u + (q < 4 ? (r.nextDouble() - 0.5) * 4.0 : 0.0);
                    DefenseFx.line(px, py, nx, ny, 1.1, DefenseFx.alpha(CYAN, 0.35 * a));
                    DefenseFx.line(px, py, nx, ny, 0.5, DefenseFx.alpha(WHITE, 0.9 * a));
                    px = nx;
                    py = ny;
                }
            }
            DefenseFx.endGlow();
            // Starts a shock ring every 1.4s; each ring then plays over 0.65s.
            if (t > this.nextBoom) {
                this.nextBoom = t + 1.4;
                this.boomAt = t;
            }
            this.ring(g, this.z(lit - 1) - 0.2, (t - this.boomAt) / 0.65, a);
            // A spawn chance of dt*26 per frame gives about 26 sparks a second while dt stays
            // under 1/26s.
            if (this.random.nextDouble() < dt * 26.0) {
                final double v = 30.0 + this.random.nextDouble() * 50.0;
                // Sparks leave the mouth along the tube axis at 30 to 80 px/s with a 6 px/s upward
                // bias and live 0.30 to 0.55s out of a 0.55 maximum.
                this.sparks.add(new double[]{back[0], back[1], ax / al * v, ay / al * v - 6.0,
                        0.3 + this.random.nextDouble() * 0.25, 0.55});
            }
        }

        // sparks
        DefenseFx.beginGlow(g);
        // An explicit iterator lets expired sparks be removed during the loop.
        final Iterator<double[]> it = this.sparks.iterator();
        while (it.hasNext()) {
            final double[] p = it.next();
            p[4] -= dt;
            if (p[4] <= 0.0) {
                it.remove();
                continue;
            }
            final double px = p[0];
            final double py = p[1];
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            // A pull of 40 px/s² drags sparks down the screen.
            p[3] += 40.0 * dt;
            // Remaining life fraction: above 0.6 the spark is white, then it takes the accent
            // colour, and it fades as the fraction drops.
            final double k = p[4] / p[5];
            DefenseFx.line(px, py, p[0], p[1], 0.8, DefenseFx.alpha(k > 0.6 ? WHITE : accent, Math.min(1.0, k) * a));
        }
        DefenseFx.endGlow();
    }

    /** Expanding circle in the tube cross-section, drawn at a frame's plane. */
    void ring(final GuiGraphics g, final double z, final double u, final double a) {
        // u is the ring's progress; outside 0..1 nothing is drawn.
        if (u < 0.0 || u >= 1.0) {
            return;
        }
        DefenseFx.beginGlow(g);
        // The radius grows from 0.4 to 2.6 units while the width shrinks from 1.7 to 0.3 px and
        // the alpha from 0.75 to 0.
        final double rr = 0.4 + u * 2.2;
        double[] prev = null;
        // 37 points make 36 segments, and the last point equals the first, closing the loop; the
        // vertical radius is 10% larger.
        for (int q = 0; q <= 36; q++) {
            final double an = q * Math.PI * 2.0 / 36.0;
            final double[] p = this.cam.project(Math.cos(an) * rr, Math.sin(an) * rr * 1.1, z);
            if (prev != null) {
                DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.4 * (1.0 - u) + 0.3,
                        DefenseFx.alpha(WHITE, 0.75 * (1.0 - u) * a));
            }
            prev = p;
        }
        DefenseFx.endGlow();
    }

    /** Shock ring just in front of the foremost card. */
    void shockFront(final GuiGraphics g, final double u, final double a) {
        // Uses stacked rather than draw's lit count, so cards already fired still count.
        this.ring(g, this.z(Math.max(0, this.stacked() - 1)) - 0.2, u, a);
    }

    private void burst(final double[] c, final int n) {
        for (int k = 0; k < n; k++) {
            final double an = this.random.nextDouble() * Math.PI * 2.0;
            final double v = 20.0 + this.random.nextDouble() * 45.0;
            // Random direction at 20 to 65 px/s with a 12 px/s upward bias; life is 0.22 to 0.42s.
            this.sparks.add(new double[]{c[0], c[1], Math.cos(an) * v, Math.sin(an) * v - 12.0,
                    0.22 + this.random.nextDouble() * 0.2, 0.42});
        }
    }

    /** Corner ticks marking an empty slot. */
    private void ghost(final GuiGraphics g, final double z, final double a) {
        DefenseFx.beginGlow(g);
        final double hw = FW / 2.0;
        final double hh = FH / 2.0;
        final double k = 0.16;
        // Each entry holds a corner's x and y and the inward directions of its two ticks, each
        // 0.16 units long.
        for (final double[] c : new double[][]{{-hw, hh, 1, -1}, {hw, hh, -1, -1}, {hw, -hh, -1, 1}, {-hw, -hh, 1, 1}}) {
            final double[] p = this.cam.project(c[0], c[1], z);
            final double[] qx = this.cam.project(c[0] + c[2] * k, c[1], z);
            final double[] qy = this.cam.project(c[0], c[1] + c[3] * k, z);
            DefenseFx.line(p[0], p[1], qx[0], qx[1], 0.5, DefenseFx.alpha(DIM, 0.4 * a));
            DefenseFx.line(p[0], p[1], qy[0], qy[1], 0.5, DefenseFx.alpha(DIM, 0.4 * a));
        }
        DefenseFx.endGlow();
    }

    /**
     * One stack frame projected by coordinate: each card's four corners are
     * projected to screen and drawn directly.
     */
    private void frame(final GuiGraphics g, final double z, final double jx, final double jy,
                       final double t, final boolean ready, final boolean front, final double a, final int accent) {
        if (a <= 0.01) {
            return;
        }
        final double hw = FW / 2.0;
        final double hh = FH / 2.0;
        final double[] tl = this.cam.project(-hw + jx, hh + jy, z);
        final double[] tr = this.cam.project(hw + jx, hh + jy, z);
        final double[] br = this.cam.project(hw + jx, -hh + jy, z);
        final double[] bl = this.cam.project(-hw + jx, -hh + jy, z);
        if (tl[2] < 0.3) {
            return; // too close to the camera
        }
        // Ready cards pulse between cyan and white with a mix of 0.25 to 0.85 that also shifts
        // along z; other cards use a fixed 0.6 mix from blue toward the accent.
        final int edge = ready ? DefenseFx.mix(CYAN, WHITE, 0.55 + 0.3 * Math.sin(t * 20.0 + z * 4.0))
                : DefenseFx.mix(BLUE, accent, 0.6);
        // The dark translucent backing goes down first, and the glow gradients and outlines go on
        // top of it.
        TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF06182A, 0.2 * a), tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]);

        DefenseFx.beginGlow(g);
        // The front card gets a white-tinted gradient, brighter than the edge-coloured one on
        // other cards.
        if (front) {
            DefenseFx.gquad(tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1],
                    DefenseFx.alpha(WHITE, 0.12 * a), DefenseFx.alpha(edge, 0.06 * a),
                    DefenseFx.alpha(edge, 0.03 * a), DefenseFx.alpha(WHITE, 0.07 * a));
        } else {
            DefenseFx.gquad(tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1],
                    DefenseFx.alpha(edge, 0.08 * a), DefenseFx.alpha(edge, 0.03 * a),
                    DefenseFx.alpha(edge, 0.02 * a), DefenseFx.alpha(edge, 0.05 * a));
        }
        final double w = front || ready ? 1.1 : 0.75;
        final int e = DefenseFx.alpha(edge, 0.85 * a);
        DefenseFx.line(tl[0], tl[1], tr[0], tr[1], w, e);
        DefenseFx.line(tr[0], tr[1], br[0], br[1], w, e);
        DefenseFx.line(br[0], br[1], bl[0], bl[1], w, e);
        DefenseFx.line(bl[0], bl[1], tl[0], tl[1], w, e);

        // three dots along each side edge
        for (int k = 0; k < 3; k++) {
            // Dots sit at the centres of the three thirds of the side; with FH 1.36 that is about
            // 0.45, 0 and -0.45.
            final double y = hh - FH * (k + 0.5) / 3.0;
            for (final double x : new double[]{-hw + 0.08, hw - 0.08}) {
                final double[] p = this.cam.project(x + jx, y + jy, z);
                // The dot radius scales with the projection's fourth value and never drops below
                // 0.45.
                DefenseFx.dot(p[0], p[1], Math.max(0.45, p[3] * 0.025), DefenseFx.alpha(edge, 0.4 * a));
            }
        }
        DefenseFx.endGlow();
    }

    /** Sparks bursting outward from every other card in the stack. */
    void shatter() {
        // Three sparks from every second card, so a full tube gives 12 cards and 36 sparks, with
        // no upward bias and a life of 0.35 to 0.65s.
        for (int j = 0; j < this.stacked(); j += 2) {
            final double[] c = this.cam.project(0.0, 0.0, this.z(j));
            for (int k = 0; k < 3; k++) {
                final double an = this.random.nextDouble() * Math.PI * 2.0;
                final double v = 30.0 + this.random.nextDouble() * 60.0;
                this.sparks.add(new double[]{c[0], c[1], Math.cos(an) * v, Math.sin(an) * v,
                        0.35 + this.random.nextDouble() * 0.3, 0.65});
            }
        }
    }
}
