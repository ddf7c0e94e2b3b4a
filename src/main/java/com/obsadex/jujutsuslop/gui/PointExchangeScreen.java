package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.PointExchange;
import com.obsadex.jujutsuslop.client.ExchangeFx;
import com.obsadex.jujutsuslop.client.blackflash.BlackFlashFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPointExchange;
import com.obsadex.jujutsuslop.network.PacketPointLedger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * The Point Exchange chamber: two for one, any points into any others.
 *
 * Each point source is a spinning solid seated above the table; the exchange
 * itself is a luminous current from what you give to what you receive.
 * Balances are a request/response: {@link PacketPointExchange} goes out and
 * the {@link PacketPointLedger} answer carries them back. Until it arrives
 * the figures read "...".
 */
public class PointExchangeScreen extends Screen {
    private static final int CW = 720, CH = 440;
    private static final int[] COLORS = {0xFFE8C170, 0xFF7FE0B0, 0xFFFF3A4E, 0xFF8FB8FF};
    private static final String[] TIPS = {
        "Advanced Jujutsu Points: earned with fame, spent on advanced techniques.",
        "RCT Experience: earned by healing with Reverse Cursed Technique, spent on RCT output and proficiency.",
        "BF Experience: earned by landing Black Flashes, spent on Black Flash upgrades.",
        "Refinement Points: spent on Domain Refinement."
    };

    private final Screen parent;
    private final CelestialViewport viewport = new CelestialViewport();
    private int sw, sh;
    private final long opened = System.nanoTime();
    private long lastFrame;
    /** Animation clocks (ns): -1 means "never". */
    private long sentAt = -1, doneAt = -1, failAt = -1, selectAt = -1;

    /** Trade state. */
    private int from = 0, to = 1, amount = 1;
    private int nonce, waiting = -1;

    /** Input state. */
    private int hover = -1;
    private int lastReceived;
    private boolean dragging, nextGive = true;

    private double mx, my;
    /** The balances as drawn, which tween toward the truth rather than snap. */
    private final double[] shown = new double[4];
    /** 0..1 lift per seat: selection raises a sigil above its seat. */
    private final double[] lift = new double[4];

    private final Random random = new Random();
    private final List<double[]> motes = new ArrayList<>();
    private BlackFlashFx.Camera cam;

    private record Hot(double x, double y, double w, double h, String title, String tip, Runnable action) {
        boolean in(double px, double py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }
    private final List<Hot> hots = new ArrayList<>();

    public PointExchangeScreen(Screen parent) {
        super(Component.m_237113_("Point Exchange"));
        this.parent = parent;
    }

    @Override protected void m_7856_() {
        sw = this.f_96543_; sh = this.f_96544_;
        viewport.layout(this.f_96543_, this.f_96544_, CW, CH);
        // The real size is kept in sw/sh for the full-screen background, then the width and height
        // are replaced by the chamber size, so everything laid out after this works in chamber
        // units. The viewport has to be laid out from the real size before the overwrite.
        this.f_96543_ = CW; this.f_96544_ = CH;
        // The balance request sends a fresh nonce, but waiting stays -1. Its answer therefore
        // never counts as a trade result, so opening the screen plays no success or refusal
        // effects.
        super.m_7856_();
        // Request the current balances.
        ModNetwork.CHANNEL.sendToServer(new PacketPointExchange(0, 0, 0, ++nonce));
    }

    /**
     * A clock of -1 reads as 99 seconds old, so every fade window tied to it has already run out.
     */
    private double since(long at) { return at < 0 ? 99 : (System.nanoTime() - at) / 1e9; }

    private void play(SoundEvent s, float pitch, float vol) {
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(s, pitch, vol));
    }

    /** Live balances, or null before the ledger arrives. */
    private long[] balances() {
        PacketPointLedger.Ledger l = PacketPointLedger.client;
        return l == null ? null : l.balances();
    }

    /** The most that can be received from the current give balance at 2 : 1, capped at 100,000. */
    private int affordable() {
        long[] bal = balances();
        // Integer division rounds down: a balance of 7 affords 3. The 100,000 cap keeps the int
        // cast and amount * 2 well inside int range.
        return bal == null ? 0 : (int) Math.min(100000L, bal[from] / 2);
    }

    /**
     * The amount never drops below 1, even when nothing is affordable. With a max of 0 it stays at
     * 1 and the transmute button is disabled instead.
     */
    private void clampAmount() { amount = Math.max(1, Math.min(Math.max(1, affordable()), amount)); }

    // ========= Scene: four sigils seated about the table =========

    /** Seat position of point source i, in chamber units. */
    private double[] seat(int i, double t) {
        // The lookup table assigns each source a quadrant on a circle of radius 3.2, at 45° plus
        // 90° per slot. Sources 0 and 1 trade places, so 0 takes the second slot.
        double a = Math.PI * 0.25 + new int[]{1, 0, 2, 3}[i] * Math.PI * 0.5;
        double bob = Math.sin(t * 1.3 + i * 1.7) * 0.08;
        return new double[]{Math.cos(a) * 3.2, 1.45 + bob + lift[i] * 0.55, Math.sin(a) * 3.2};
    }

    /** Project a world point through {@link #cam}, lowered by 1.2. */
    private double[] project(double x, double y, double z) { return cam.project(x, y - 1.2, z); }

    // ---- Polyhedra: the four sources as four solids ----

    private static final double[][] OCTA = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
    private static final int[][] OCTA_F = {
        {0,2,4},{4,2,1},{1,2,5},{5,2,0},{4,3,0},{1,3,4},{5,3,1},{0,3,5}
    };
    private static double[][] icoV; private static int[][] icoF;
    static {
        double phi = (1 + Math.sqrt(5)) / 2;
        double[][] v = {{-1,phi,0},{1,phi,0},{-1,-phi,0},{1,-phi,0},{0,-1,phi},{0,1,phi},
            {0,-1,-phi},{0,1,-phi},{phi,0,-1},{phi,0,1},{-phi,0,-1},{-phi,0,1}};
        for (double[] q : v) { double l = Math.sqrt(q[0]*q[0]+q[1]*q[1]+q[2]*q[2]); q[0]/=l; q[1]/=l; q[2]/=l; }
        icoV = v;
        icoF = new int[][]{
            {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},
            {3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};
    }
    private static final double[][] CUBE = {{-1,-1,-1},{1,-1,-1},{1,1,-1},{-1,1,-1},{-1,-1,1},{1,-1,1},{1,1,1},{-1,1,1}};
    private static final int[][] CUBE_F = {{0,1,2,3},{5,4,7,6},{4,0,3,7},{1,5,6,2},{3,2,6,7},{4,5,1,0}};

    /** A faceted source solid, as vertices plus a face index list. */
    private static Object[] shape(int i) {
        switch (i) {
            case 0: return new Object[]{OCTA, OCTA_F};                       // JP      octahedron
            case 1: return new Object[]{icoV, icoF};                         // RCT     icosahedron
            case 2: {                                                        // BF      stellated octahedron
                // The copy holds the six octahedron vertices plus eight empty slots. The loop
                // fills those slots with apex points, each pushed out to 2.3 times the centroid of
                // its face. Each face then becomes three triangles around its apex, giving 24
                // faces in total.
                double[][] v = Arrays.copyOf(OCTA, 14);
                int[][] f = new int[24][];
                for (int k = 0; k < 8; k++) {
                    int[] of = OCTA_F[k];
                    double cx = 0, cy = 0, cz = 0;
                    for (int j : of) { cx += OCTA[j][0]; cy += OCTA[j][1]; cz += OCTA[j][2]; }
                    v[6 + k] = new double[]{cx / 3 * 2.3, cy / 3 * 2.3, cz / 3 * 2.3};
                    f[k * 3]     = new int[]{of[0], of[1], 6 + k};
                    f[k * 3 + 1] = new int[]{of[1], of[2], 6 + k};
                    f[k * 3 + 2] = new int[]{of[2], of[0], 6 + k};
                }
                return new Object[]{v, f};
            }
            default: {                                                       // Refinement: rendered as the domain
                double[][] v = new double[8][];
                // A fresh, scaled copy is built so the shared CUBE array is never changed.
                for (int k = 0; k < 8; k++) v[k] = new double[]{CUBE[k][0] * 0.62, CUBE[k][1] * 0.62, CUBE[k][2] * 0.62};
                return new Object[]{v, CUBE_F};
            }
        }
    }

    /**
     * One source point, living: a spinning faceted solid seated above the
     * table, with its ground shadow on the floor. Returns the projected glyph
     * centre so the trade stream can be drawn between sigils.
     */
    private double[] sigil(GuiGraphics g, int i, double t) {
        double[] s = seat(i, t);
        int col = COLORS[i];
        boolean chosen = i == from || i == to;
        boolean hov = i == hover;
        double scale = 0.62 * (1 + 0.12 * lift[i] + (hov ? 0.06 : 0));
        double spin = t * (0.5 + i * 0.07) + i, tilt = 0.45 + 0.15 * Math.sin(t * 0.4 + i);

        // The solid is rebuilt each frame. Only the stellated and cube cases allocate new arrays.
        Object[] sh = shape(i);
        double[][] v = (double[][]) sh[0]; int[][] f = (int[][]) sh[1];
        double[][] w = new double[v.length][], pj = new double[v.length][];
        double cs = Math.cos(spin), sn = Math.sin(spin), ct = Math.cos(tilt), st = Math.sin(tilt);
        for (int k = 0; k < v.length; k++) {
            // Each vertex is turned about the vertical axis by spin and then tipped about the x
            // axis by tilt, before it is scaled and moved to the seat.
            double x = v[k][0] * cs + v[k][2] * sn, z = -v[k][0] * sn + v[k][2] * cs, y = v[k][1];
            double y2 = y * ct - z * st, z2 = y * st + z * ct;
            w[k] = new double[]{s[0] + x * scale, s[1] + y2 * scale, s[2] + z2 * scale};
            pj[k] = project(w[k][0], w[k][1], w[k][2]);
        }
        double[] c = project(s[0], s[1], s[2]);

        // Ground shadow: a ring of the same colour on the table, and a slit up to the seat.
        double[] prev = null;
        DefenseFx.beginGlow(g);
        for (int k = 0; k <= 32; k++) {
            double a = k * Math.PI * 2 / 32;
            double[] p = project(s[0] + Math.cos(a) * 0.75, 0, s[2] + Math.sin(a) * 0.75);
            if (prev != null) DefenseFx.line(prev[0], prev[1], p[0], p[1], 1.3, DefenseFx.alpha(col, chosen ? 0.8 : 0.3));
            prev = p;
        }
        double[] foot = project(s[0], 0, s[2]);
        DefenseFx.line(foot[0], foot[1], c[0], c[1], 1.0, DefenseFx.alpha(col, chosen ? 0.35 : 0.12));
        // c[3] from the projection is used as a perspective size, so the halo shrinks with
        // distance. At a c[3] of 50 an unchosen halo has radius 44.
        DefenseFx.dot(c[0], c[1], 44 * c[3] / 50 + (chosen ? 12 : 0), DefenseFx.alpha(col, (chosen ? 0.35 : 0.14) + (hov ? 0.1 : 0)));
        DefenseFx.endGlow();

        // Refinement draws its own dome and returns here, skipping the face and edge passes below.
        if (i == 3) { domain(g, s, scale, spin, col, chosen, t); return c; }

        // Faces: back-to-front, lit by a fixed key light, filled then edged.
        Integer[] order = new Integer[f.length];
        for (int k = 0; k < f.length; k++) order[k] = k;
        double[][] pp = pj;
        // Faces are sorted by decreasing mean projected depth, so nearer faces are painted over
        // farther ones and no depth buffer is needed.
        Arrays.sort(order, (a, b) -> Double.compare(avgDepth(pp, f[b]), avgDepth(pp, f[a])));
        double[] light = {-0.4, 0.8, -0.45};
        for (int k : order) {
            int[] face = f[k];
            double[] a = w[face[0]], b = w[face[1]], d = w[face[2]];
            double ux = b[0]-a[0], uy = b[1]-a[1], uz = b[2]-a[2];
            double vx = d[0]-a[0], vy = d[1]-a[1], vz = d[2]-a[2];
            double nx = uy*vz - uz*vy, ny = uz*vx - ux*vz, nz = ux*vy - uy*vx;
            // The tiny term keeps a degenerate face from dividing by zero.
            double nl = Math.sqrt(nx*nx + ny*ny + nz*nz) + 1e-9;
            double lit = Math.max(0, (nx*light[0] + ny*light[1] + nz*light[2]) / nl);
            int fill = DefenseFx.mix(0xFF07080D, col, 0.12 + 0.5 * lit * (chosen ? 1.0 : 0.7));
            // Triangles repeat their third point as the fourth, so one quad fill serves both
            // triangles and quads.
            double[] p0 = pj[face[0]], p1 = pj[face[1]], p2 = pj[face[2]], p3 = face.length > 3 ? pj[face[3]] : p2;
            TechniqueSigilArt.fill(g, DefenseFx.alpha(fill, 0.93), p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
        }
        DefenseFx.beginGlow(g);
        for (int[] face : f)
            for (int k = 0; k < face.length; k++) {
                double[] a = pj[face[k]], b = pj[face[(k + 1) % face.length]];
                DefenseFx.line(a[0], a[1], b[0], b[1], chosen ? 1.5 : 1.0, DefenseFx.alpha(col, chosen ? 0.75 : 0.45));
            }
        // RCT: a pulsing core at the centre of the solid.
        if (i == 1) DefenseFx.dot(c[0], c[1], 8, DefenseFx.alpha(0xFFFFFFFF, 0.5 + 0.3 * Math.sin(t * 3)));
        DefenseFx.endGlow();
        return c;
    }

    /**
     * Refinement is drawn as a domain: a lit hemisphere of latitude/longitude
     * lines over barrier rings, with a spine up from a bright core.
     */
    private void domain(GuiGraphics g, double[] s, double scale, double spin, int col, boolean chosen, double t) {
        double R = scale * 1.25, by = s[1] - scale * 0.55;   // anchored below the seat
        int lon = 14, lat = 5;
        double[][][] pts = new double[lat + 1][lon][], wp = new double[lat + 1][lon][];
        for (int j = 0; j <= lat; j++) {
            double phi = j * Math.PI / 2 / lat;              // dome: equator up to the pole
            double rr = Math.cos(phi) * R, yy = Math.sin(phi) * R;
            for (int k = 0; k < lon; k++) {
                double a = spin * 0.5 + k * Math.PI * 2 / lon;
                wp[j][k] = new double[]{s[0] + Math.cos(a) * rr, by + yy, s[2] + Math.sin(a) * rr};
                pts[j][k] = project(wp[j][k][0], wp[j][k][1], wp[j][k][2]);
            }
        }
        double[] core = project(s[0], by + R * 0.25, s[2]);

        DefenseFx.beginGlow(g);
        for (int ring = 1; ring <= 3; ring++) {              // barrier rings on the base, counter-rotating
            double rr = R * ring / 3.2;
            double[] prev = null;
            for (int k = 0; k <= 36; k++) {
                double a = -spin * 0.3 * ring + k * Math.PI * 2 / 36;
                double[] p = project(s[0] + Math.cos(a) * rr, by, s[2] + Math.sin(a) * rr);
                if (prev != null && !(ring == 2 && k % 3 == 0))  // ring 2 broken into dashes
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1, DefenseFx.alpha(col, chosen ? 0.6 : 0.35));
                prev = p;
            }
        }
        double[] top = project(s[0], by + R * 0.95, s[2]);   // a spine from the core up toward the pole
        DefenseFx.line(core[0], core[1], top[0], top[1], 2.5, DefenseFx.alpha(col, 0.35 + 0.2 * Math.sin(t * 3)));
        DefenseFx.dot(core[0], core[1], 16 * core[3] / 50, DefenseFx.alpha(col, 0.5));
        DefenseFx.dot(core[0], core[1], 5, DefenseFx.alpha(0xFFFFFFFF, 0.7 + 0.3 * Math.sin(t * 4)));
        DefenseFx.endGlow();

        // Hemisphere: normals point outward from the base centre. Key light from above.
        List<double[]> quads = new ArrayList<>();
        double[] light = {-0.4, 0.8, -0.45};
        for (int j = 0; j < lat; j++)
            for (int k = 0; k < lon; k++) {
                int k2 = (k + 1) % lon;
                double[] p0 = pts[j][k], p1 = pts[j][k2], p2 = pts[j + 1][k2], p3 = pts[j + 1][k];
                double[] m = wp[j][k];
                double nx = m[0] - s[0], ny = m[1] - by, nz = m[2] - s[2];
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9;
                double lit = Math.max(0, (nx * light[0] + ny * light[1] + nz * light[2]) / nl);
                quads.add(new double[]{(p0[2] + p1[2] + p2[2] + p3[2]) / 4, j, k, lit});
            }
        // The dome quads use the same far-to-near painter's order as the solids.
        quads.sort((x, y) -> Double.compare(y[0], x[0]));
        for (double[] q : quads) {
            int j = (int) q[1], k = (int) q[2], k2 = (k + 1) % lon;
            double[] p0 = pts[j][k], p1 = pts[j][k2], p2 = pts[j + 1][k2], p3 = pts[j + 1][k];
            int fill = DefenseFx.mix(0xFF06080F, col, 0.08 + 0.3 * q[3] * (chosen ? 1.0 : 0.7));
            TechniqueSigilArt.fill(g, DefenseFx.alpha(fill, 0.42), p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
        }
        DefenseFx.beginGlow(g);
        for (int j = 0; j <= lat; j++)
            for (int k = 0; k < lon; k++) {
                double[] a = pts[j][k], b = pts[j][(k + 1) % lon];
                DefenseFx.line(a[0], a[1], b[0], b[1], j == 0 ? 1.6 : 1.0,
                    DefenseFx.alpha(col, (j == 0 ? 0.85 : 0.5) * (chosen ? 1.0 : 0.8)));
                if (j < lat) {
                    double[] b2 = pts[j + 1][k];
                    DefenseFx.line(a[0], a[1], b2[0], b2[1], 1.0, DefenseFx.alpha(col, chosen ? 0.55 : 0.4));
                }
            }
        // Bright segments running across the field.
        for (int arc = 0; arc < 4; arc++) {
            // Both indices wrap with modulo, and j stays below lat, so the segment indices are
            // always in range.
            int k = (int) ((t * 3 + arc * 3.7) % lon), j = (int) ((t * 1.3 + arc * 1.9) % lat);
            double[] a = pts[j][k], b = pts[j][(k + 1) % lon];
            DefenseFx.line(a[0], a[1], b[0], b[1], 2, DefenseFx.alpha(0xFFFFFFFF, 0.7));
        }
        DefenseFx.dot(pts[lat][0][0], pts[lat][0][1], 6, DefenseFx.alpha(0xFFFFFFFF, 0.6)); // the pole, overhead
        DefenseFx.endGlow();
    }

    /** Mean depth of a projected face: the painter's sort order. */
    private static double avgDepth(double[][] p, int[] face) {
        double d = 0; for (int k : face) d += p[k][2]; return d / face.length;
    }

    @Override
    public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
        long now = System.nanoTime();
        // The first frame has no delta. The step is capped at 0.05 s so that after a stall the
        // tweens and motes move at most one short step.
        double dt = lastFrame == 0 ? 0 : Math.min(0.05, (now - lastFrame) / 1e9);
        lastFrame = now;
        double t = since(opened);
        double ready = DefenseFx.ease(t / 0.9);

        mx = viewport.x(rawX); my = viewport.y(rawY);

        // The answer to the pending request has arrived.
        long[] bal = balances();
        PacketPointLedger.Ledger led = PacketPointLedger.client;
        // Only the answer carrying the nonce of the pending trade ends the wait. Older or stale
        // ledgers still update the balances but trigger nothing here.
        if (led != null && waiting >= 0 && led.nonce() == waiting) {
            waiting = -1;
            // A positive received count means the trade went through; zero means the server
            // refused it.
            if (led.received() > 0) {
                lastReceived = led.received();
                doneAt = now;
                play(SoundEvents.f_144050_, 1.3f, 0.7f);
                play(SoundEvents.f_12275_, 1.6f, 0.35f);
                // The motes held at the core fly on to the receive-seat.
                for (double[] m : motes) if (m[10] == 0) { m[10] = 1; m[6] = 0; }
                // No more than 24 motes are released, however large the amount received.
                release(Math.min(24, lastReceived));
            } else {
                failAt = now;
                play(SoundEvents.f_12209_.m_203334_(), 0.6f, 0.8f);
                // Refused: every mote is flung away and fades.
                for (double[] m : motes) { m[10] = 2; m[6] = 0; m[7] = 0.6; m[11] = (random.nextDouble()-0.5)*200; m[12] = (random.nextDouble()-0.5)*200; }
            }
            // The balances have just changed, so the amount is clamped again to what is now
            // affordable.
            clampAmount();
        }

        // Tween the displayed balances toward the truth.
        if (bal != null) for (int i = 0; i < shown.length; i++)
            shown[i] += (bal[i] - shown[i]) * (1 - Math.exp(-dt * 6));
        for (int i = 0; i < lift.length; i++) {
            double want = i == from || i == to ? 1.0 : i == hover ? 0.4 : 0.0;
            lift[i] += (want - lift[i]) * (1 - Math.exp(-dt * 8));
        }

        // Camera: the view drifts slightly with the cursor.
        double s = 1.0 / viewport.delta(1), ox = -viewport.x(0) * s, oy = -viewport.y(0) * s;
        double drift = (mx - CW / 2.0) / CW;
        // Flow is full while waiting and fades out after a completed exchange.
        double flow = Math.max(waiting >= 0 ? 1.0 : 0, Math.max(0, 1.0 - since(doneAt) / 1.2));
        double flash = Math.max(0, 1.0 - since(doneAt) / 0.9);
        BlackFlashFx.Camera screenCam = new BlackFlashFx.Camera(drift * 0.07, 0.42, 11, 520 * s, ox + CW / 2 * s, oy + 218.0 * s);
        ExchangeFx.background(g, sw, sh, t, screenCam, COLORS[from], COLORS[to], flow, flash, ready, from, to);

        // From here everything draws in chamber units.
        viewport.begin(g);
        cam = new BlackFlashFx.Camera(drift * 0.07, 0.42, 11, 520, CW / 2.0, 218.0);

        // Hit test against each sigil; the last one under the pointer wins.
        hots.clear(); hover = -1;
        for (int i = 0; i < 4; i++) {
            double[] c = project(seat(i, t)[0], seat(i, t)[1], seat(i, t)[2]);
            // The seats are tested in index order, so where they overlap the highest index wins.
            if (Math.hypot(mx - c[0], my - c[1]) < 0.9 * c[3]) hover = i;
        }

        header(g, t, ready);

        // Rings laid on the table.
        rings(g, t);

        // Ambient: drifting dust, comets, and wisps rising up the centre.
        ambient(g, t, dt, flow, ready);

        // The sources, seated far to near so the renderer never needs a z-buffer.
        Integer[] order = {0, 1, 2, 3};
        // Seats are drawn by decreasing z, the far ones first.
        Arrays.sort(order, (a, b) -> Double.compare(seat(b, t)[2], seat(a, t)[2]));
        double[][] centres = new double[4][];
        for (int i : order) centres[i] = sigil(g, i, t);
        // Labels are drawn after every sigil so no solid covers a name or balance.
        for (int i = 0; i < 4; i++) label(g, i, centres[i], bal, t);

        // The exchange itself: a current of light from the give to the receive.
        stream(g, centres, t);
        // Now and then a bolt from one seat down to the centre.
        arcs(g, t, centres);

        // Points in flight.
        motes(g, dt, centres);

        panels(g, t, bal);
        amountBar(g, t, bal);
        result(g, t);

        // Tooltip for the control under the pointer, else for the hovered sigil.
        Hot h = hotAt(mx, my);
        if (!dragging && h != null && h.tip() != null) {
            JslopTooltip.render(g, (int) mx, (int) my, CW, CH, COLORS[to], h.title(), h.tip());
        } else if (!dragging && hover >= 0) {
            JslopTooltip.render(g, (int) mx, (int) my, CW, CH,
                COLORS[hover], PointExchange.NAMES[hover], TIPS[hover] + " Click to give it; click another to receive that.");
        }

        viewport.end(g);
    }

    // ========= Geometry helpers (all chamber units) =========

    private Hot hotAt(double x, double y) {
        // The hit list is searched from the end, so the control registered last sits on top. The
        // list is rebuilt during drawing, so clicks test against the layout of the last frame.
        for (int i = hots.size() - 1; i >= 0; i--) if (hots.get(i).in(x, y)) return hots.get(i);
        return null;
    }

    private void hot(double x, double y, double w, double h, String title, String tip, Runnable a) {
        hots.add(new Hot(x, y, w, h, title, tip, a));
    }

    /** Letter-spaced text drawn at (x, y), scaled by sc. */
    private void spaced(GuiGraphics g, String str, double x, double y, int color, double spacing, double sc) {
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(x, y, 0); g.m_280168_().m_85841_((float) sc, (float) sc, 1);
        double cx = 0;
        for (int i = 0; i < str.length(); i++) {
            String ch = str.substring(i, i + 1);
            // Glyphs whose alpha byte is 6 or less are skipped entirely, but still advance the pen
            // so spacing stays the same during fade-in.
            if (color >>> 24 > 6) g.m_280056_(f_96547_, ch, (int) Math.round(cx), 0, color, false);
            cx += f_96547_.m_92895_(ch) + spacing;
        }
        g.m_280168_().m_85849_();
    }

    private int spacedW(String str, double spacing, double sc) {
        double w = 0;
        for (int i = 0; i < str.length(); i++) w += f_96547_.m_92895_(str.substring(i, i + 1)) + spacing;
        return (int) (w * sc);
    }

    private void centred(GuiGraphics g, String str, double cx, double y, int color, double spacing, double sc) {
        spaced(g, str, cx - spacedW(str, spacing, sc) / 2.0, y, color, spacing, sc);
    }

    /** Outline of a box slanted by sk. */
    private static void outline(GuiGraphics g, double x, double y, double w, double h, double sk, int color) {
        TechniqueSigilArt.stroke(g, x + sk, y, x + w, y, 1, color);
        TechniqueSigilArt.stroke(g, x + w, y, x + w - sk, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x + w - sk, y + h, x, y + h, 1, color);
        TechniqueSigilArt.stroke(g, x, y + h, x + sk, y, 1, color);
    }

    private static String num(double v) { return String.format(Locale.ROOT, "%,d", Math.round(v)); }

    /** Title bar and the return button. */
    private void header(GuiGraphics g, double t, double in) {
        g.m_280024_(0, 0, CW, 66, 0xB0000000, 0);
        spaced(g, "POINT EXCHANGE", 118, 14, DefenseFx.alpha(0xFFF1F5FA, in), 4, 2);
        spaced(g, "TWO FOR ONE   /   ANY POINTS INTO ANY OTHER", 120, 36,
            DefenseFx.alpha(DefenseFx.mix(COLORS[from], COLORS[to], 0.5 + 0.5 * Math.sin(t)), in), 2, 1);
        boolean hb = mx >= 20 && mx < 102 && my >= 16 && my < 36;
        DefenseFx.slant(g, 20, 16, 82, 20, 6, hb ? 0xE0203044 : 0xC80B121E);
        outline(g, 20, 16, 82, 20, 6, hb ? 0xFFB6CAD9 : 0xFF35495D);
        g.m_280056_(f_96547_, "< RETURN", 38, 22, 0xFFE0EAF4, false);
        hot(20, 16, 82, 20, "Return", "Back to the Advanced Jujutsu menu.", this::m_7379_);
    }

    /** Two rings laid on the table, turning in opposite directions. */
    private void rings(GuiGraphics g, double t) {
        DefenseFx.beginGlow(g);
        for (int r = 0; r < 2; r++) {
            double rad = 4.05 + r * 0.35, hgt = 0.02 + r * 0;
            double sp = t * (r == 0 ? 0.05 : -0.07);
            double[] prev = null;
            for (int k = 0; k <= 96; k++) {
                double a = sp + k * Math.PI * 2 / 96;
                double[] p = project(Math.cos(a) * rad, hgt, Math.sin(a) * rad);
                if (prev != null && (r == 0 || k % 3 != 0))
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1,
                        DefenseFx.alpha(DefenseFx.mix(COLORS[from], COLORS[to], k / 96.0), 0.25));
                prev = p;
            }
        }
        DefenseFx.endGlow();
    }

    /** Name, balance and role tag under a sigil. */
    private void label(GuiGraphics g, int i, double[] c, long[] bal, double t) {
        int col = COLORS[i];
        boolean chosen = i == from || i == to;
        double y = c[1] + 34 * c[3] / 50 + 4;

        String name = PointExchange.SHORT[i];
        centred(g, name, c[0], y, DefenseFx.alpha(col, chosen ? 1.0 : 0.75), 2, 1);

        String v = bal == null ? "..." : num(shown[i]);
        centred(g, v, c[0], y + 11, chosen ? 0xFFFFFFFF : 0xFFB8C4D4, 1, 1.2);

        if (i == from || i == to) {
            String role = i == from ? "GIVE" : "RECEIVE";
            int rw = spacedW(role, 2, 1) + 10;
            DefenseFx.slant(g, c[0] - rw / 2.0, y + 24, rw, 11, 3, DefenseFx.alpha(col, 0.85));
            centred(g, role, c[0], y + 26, 0xFF081018, 2, 1);
        }
    }

    /**
     * The exchange itself: a quadratic curve from the give-seat down to the
     * base of the centre, another from above the centre to the receive-seat,
     * with dots riding both, and a soft glow at the core.
     */
    private void stream(GuiGraphics g, double[][] c, double t) {
        double[] core = project(0, 1.2, 0);
        double[] top = project(0, 3.4, 0);
        double[] base = project(0, 0.3, 0);

        double[] a = c[from], b = c[to];
        DefenseFx.beginGlow(g);
        curve(a[0], a[1], (a[0] + base[0]) / 2, a[1] + 20, base[0], base[1], COLORS[from], t, 0);
        curve(top[0], top[1], (top[0] + b[0]) / 2, top[1] - 30, b[0], b[1], COLORS[to], t, 1.3);

        DefenseFx.dot(core[0], core[1], 30 + 10 * Math.sin(t * 2),
            DefenseFx.alpha(DefenseFx.mix(COLORS[from], COLORS[to], 0.5), 0.18));
        DefenseFx.endGlow();
    }

    /** A bezier curve, drawn as a faint line, with bright dots riding it. */
    private void curve(double x0, double y0, double cx, double cy, double x1, double y1, int col, double t, double phase) {
        double[] prev = null;
        for (int k = 0; k <= 24; k++) {
            double u = k / 24.0, a = 1 - u;
            double x = a * a * x0 + 2 * a * u * cx + u * u * x1, y = a * a * y0 + 2 * a * u * cy + u * u * y1;
            if (prev != null) DefenseFx.line(prev[0], prev[1], x, y, 1.2, DefenseFx.alpha(col, 0.35));
            prev = new double[]{x, y};
        }
        for (int d = 0; d < 4; d++) {
            double u = (t * 0.5 + phase + d / 4.0) % 1.0, a = 1 - u;
            double x = a * a * x0 + 2 * a * u * cx + u * u * x1, y = a * a * y0 + 2 * a * u * cy + u * u * y1;
            DefenseFx.dot(x, y, 5, DefenseFx.alpha(col, 0.7));
            DefenseFx.dot(x, y, 1.6, DefenseFx.alpha(0xFFFFFFFF, 0.9));
        }
    }

    /**
     * Points in flight. Layout: [6] age, [7] travel time, [9] colour,
     * [10] phase (0 give-seat to core, 1 core to receive-seat, 2 rejected),
     * [11] and [12] arc offsets, or velocity when rejected.
     */
    private void motes(GuiGraphics g, double dt, double[][] c) {
        double[] core = project(0, 1.2, 0);
        DefenseFx.beginGlow(g);
        for (int k = motes.size() - 1; k >= 0; k--) {
            double[] m = motes.get(k);
            m[6] += dt;
            if (m[10] == 2) {                                 // rejected: fly away, fade
                // Refused motes keep their random velocity and gain 300 units/s² of downward pull.
                m[0] += m[11] * dt; m[1] += m[12] * dt; m[12] += 300 * dt;
                double a = Math.max(0, 1 - m[6] / m[7]);
                if (a <= 0) { motes.remove(k); continue; }
                DefenseFx.dot(m[0], m[1], 4, DefenseFx.alpha(0xFFFF4050, 0.7 * a));
                continue;
            }
            // A negative age is the stagger delay before the mote launches.
            if (m[6] < 0) continue;                           // still waiting their turn
            double[] from2 = m[10] == 0 ? c[from] : core;
            double[] to2 = m[10] == 0 ? core : c[to];
            double u = Math.min(1, m[6] / m[7]), a = 1 - u;
            double e = DefenseFx.ease(u);
            double cx = (from2[0] + to2[0]) / 2 + m[11], cy = Math.min(from2[1], to2[1]) - 40 + m[12] * 0.2;
            double x = (1 - e) * (1 - e) * from2[0] + 2 * (1 - e) * e * cx + e * e * to2[0];
            double y = (1 - e) * (1 - e) * from2[1] + 2 * (1 - e) * e * cy + e * e * to2[1];
            // The colour was stored as a double; every int converts to double exactly, so this
            // cast recovers the ARGB bits.
            int col = (int) (long) m[9];
            if (u >= 1) {
                if (m[10] == 1) { motes.remove(k); continue; }   // arrived at the receive-seat
                // A payment mote that reaches the core orbits there until the ledger answer moves
                // it on or flings it away.
                x = core[0] + Math.cos(m[6] * 5 + m[11]) * 10;   // held: orbiting the core
                y = core[1] + Math.sin(m[6] * 5 + m[11]) * 6;
            }
            DefenseFx.dot(x, y, 5, DefenseFx.alpha(col, 0.5));
            DefenseFx.dot(x, y, 1.5, DefenseFx.alpha(0xFFFFFFFF, 0.9));
        }
        DefenseFx.endGlow();
    }

    /** Dust motes drifting up through the chamber: x, y, z and a random seed. */
    private final double[][] dust = new double[70][];
    /** The occasional bolt: when it struck and from which seat. */
    private long arcAt; private int arcFrom = -1;

    private static final double[][] COMETS = {
        // {radius, band height, tilt, radians/sec, phase, colour index}
        {4.6, 1.2, 0.18, 0.55, 0, 0}, {5.1, 2.4, -0.22, -0.4, 1.7, 1}, {3.9, 0.5, 0.1, 0.7, 3.1, 2},
        {4.9, 3.1, 0.3, 0.35, 4.4, 3}, {5.4, 1.8, -0.12, -0.6, 2.3, 0}, {4.3, 2.8, 0.25, 0.48, 5.6, 2},
        {5.7, 0.9, -0.3, 0.3, 0.8, 3},
    };
    /** Accumulated comet phase: angles are integrated from this so the speed-up ramps
     *  instead of a faster time multiplying the whole angle. */
    private double cometClock;

    /** A comet's projected position at orbit angle a. */
    private double[] comet(double[] c, double a) {
        double x = Math.cos(a) * c[0], z = Math.sin(a) * c[0], y = c[1] + Math.sin(a * 2 + c[4]) * 0.25;
        double y2 = y + z * Math.sin(c[2]), z2 = z * Math.cos(c[2]);
        return project(x, y2, z2);
    }

    private void ambient(GuiGraphics g, double t, double dt, double flow, double ready) {
        // The phase is integrated, so a rise in flow speeds the comets up smoothly instead of
        // jumping their positions.
        cometClock += dt * (1 + 2.5 * flow);   // comets speed up with the flow
        // The dust is seeded on the first frame only.
        if (dust[0] == null) for (int i = 0; i < dust.length; i++) {
            // The square root spreads the dust evenly over the disc instead of bunching it at the
            // centre.
            double a = random.nextDouble() * Math.PI * 2, r = Math.sqrt(random.nextDouble()) * 7;
            dust[i] = new double[]{Math.cos(a) * r, random.nextDouble() * 6, Math.sin(a) * r, random.nextDouble() * 10};
        }
        DefenseFx.beginGlow(g);

        // Dust: slow rise, slow orbit, twinkling in the source colours.
        for (double[] d : dust) {
            d[1] += dt * (0.12 + 0.05 * Math.sin(d[3]));
            // Dust that rises past 6.5 wraps back to just below the floor.
            if (d[1] > 6.5) d[1] = -0.2;
            double ang = dt * 0.05, x = d[0] * Math.cos(ang) - d[2] * Math.sin(ang), z = d[0] * Math.sin(ang) + d[2] * Math.cos(ang);
            d[0] = x; d[2] = z;
            double[] p = project(d[0], d[1], d[2]);
            // Points this close to or behind the camera are skipped.
            if (p[2] < 0.5) continue;
            double tw = 0.5 + 0.5 * Math.sin(t * 2 + d[3] * 7);
            double k = p[3] / 50;
            // The seed lies in 0..10, so its integer part modulo 4 picks one of the four source
            // colours.
            int col = COLORS[(int) d[3] % 4];
            DefenseFx.dot(p[0], p[1], 3.5 * k, DefenseFx.alpha(col, 0.12 * tw * ready));
            DefenseFx.dot(p[0], p[1], 1.1 * k, DefenseFx.alpha(0xFFFFFFFF, 0.45 * tw * ready));
        }

        // Comets: a bright head trailing a fading streak along its orbit.
        for (double[] cm : COMETS) {
            double head = cm[4] + cometClock * cm[3];
            int col = COLORS[(int) cm[5]];
            double[] prev = null;
            for (int k = 0; k <= 22; k++) {
                double a = head - Math.signum(cm[3]) * k * 0.045;
                double[] p = comet(cm, a);
                if (prev != null) {
                    double f = 1 - k / 22.0;                    // tail fades toward its end
                    DefenseFx.line(prev[0], prev[1], p[0], p[1], 1 + 2.5 * f, DefenseFx.alpha(col, 0.55 * f * f * ready));
                }
                prev = p;
            }
            double[] h = comet(cm, head);
            DefenseFx.dot(h[0], h[1], 9, DefenseFx.alpha(col, 0.45 * ready));
            DefenseFx.dot(h[0], h[1], 2.2, DefenseFx.alpha(0xFFFFFFFF, 0.9 * ready));
        }

        // Wisps spiralling up the centre, shading from the give colour to the receive colour.
        for (int i = 0; i < 26; i++) {
            double u = (t * (0.18 + 0.25 * flow) + i / 26.0) % 1.0;
            double h = 0.1 + u * 5.2;
            double a = i * 2.4 + t * (1.8 + 3.0 * flow) + h * 1.3;
            double r = 0.38 + 0.25 * Math.sin(i * 1.7) + flow * 0.2;
            double[] p = project(Math.cos(a) * r, h, Math.sin(a) * r);
            int col = DefenseFx.mix(COLORS[from], COLORS[to], u);
            double f = Math.sin(Math.PI * u);                  // materialise low, vanish high
            DefenseFx.dot(p[0], p[1], 4, DefenseFx.alpha(col, 0.45 * f * ready));
            DefenseFx.dot(p[0], p[1], 1.2, DefenseFx.alpha(0xFFFFFFFF, 0.8 * f * ready));
        }
        DefenseFx.endGlow();
    }

    /**
     * Every second or two a sharp forked bolt strikes from a random seat down
     * to the centre of the table, and fades within a fraction of a second.
     */
    private void arcs(GuiGraphics g, double t, double[][] c) {
        long now = System.nanoTime();
        // The interval is re-rolled every frame. arcAt starts at 0, so the first bolt fires on the
        // first frame.
        if ((now - arcAt) / 1e9 > 0.9 + random.nextDouble() * 1.2) { arcAt = now; arcFrom = random.nextInt(4); }
        double age = (now - arcAt) / 1e9;
        if (arcFrom < 0 || age > 0.28) return;
        double[] s = seat(arcFrom, t);
        List<double[][]> bolt = BlackFlashFx.bolt(cam,
            new double[]{s[0], s[1] - 1.2, s[2]}, new double[]{0, 0 + Math.sin(t) * 0.3, 0},
            now / 40_000_000L + arcFrom, 0.16, 2);
        // The bolt shows at full strength for 0.06 s, then fades linearly to zero at 0.28 s.
        double a = age < 0.06 ? 1.0 : 1.0 - (age - 0.06) / 0.22;     // flash on, snap off
        int col = COLORS[arcFrom];
        DefenseFx.beginGlow(g);
        for (int b = 0; b < bolt.size(); b++) {
            double[][] p = bolt.get(b); double w = b == 0 ? 1.4 : 0.8;
            for (int i = 1; i < p.length; i++) {
                DefenseFx.line(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1], w * 6, DefenseFx.alpha(col, 0.18 * a));
                DefenseFx.line(p[i - 1][0], p[i - 1][1], p[i][0], p[i][1], w, DefenseFx.alpha(0xFFFFFFFF, 0.9 * a));
            }
        }
        DefenseFx.endGlow();
    }

    /** Launch the received points as motes from the core to the receive-seat, staggered. */
    private void release(int n) {
        // Received motes start in phase 1, launching from the core. Each is held back 0.03 s more
        // than the one before.
        for (int k = 0; k < n; k++)
            motes.add(new double[]{0, 0, 0, 0, 0, 0, -k * 0.03, 0.55 + random.nextDouble() * 0.2, 2, COLORS[to], 1, (random.nextDouble()-0.5)*80, random.nextDouble()*60});
    }

    /**
     * The two side panels: each shows its source, the balance now and after
     * the trade, a chooser for the source, and the rate. Between them sits
     * the swap button.
     */
    private void panels(GuiGraphics g, double t, long[] bal) {
        for (int side = 0; side < 2; side++) {
            int cur = side == 0 ? from : to;
            int col = COLORS[cur];
            double x = side == 0 ? 20 : 540, y = 90, w = 160;
            g.m_280024_((int) x, (int) y, (int) (x + w), (int) y + 132, 0xD0070B14, 0xE004060C);
            DefenseFx.beginGlow(g);
            DefenseFx.line(x, y, x + w, y, 1.4, DefenseFx.alpha(col, 0.8));
            DefenseFx.endGlow();

            spaced(g, side == 0 ? "YOU GIVE" : "YOU RECEIVE", x + 10, y + 8, DefenseFx.alpha(col, 1.0), 3, 1);
            String n = PointExchange.NAMES[cur];
            g.m_280056_(f_96547_, f_96547_.m_92834_(n, (int) w - 20), (int) x + 10, (int) y + 22, 0xFFE6EEF6, false);

            long have = bal == null ? 0 : bal[cur];
            // The long multiply keeps amount * 2 from overflowing int.
            long after = side == 0 ? have - amount * 2L : have + amount;
            g.m_280056_(f_96547_, "NOW   " + (bal == null ? "..." : num(have)), (int) x + 10, (int) y + 38, 0xFF8FA6BC, false);
            // AFTER never reads below zero.
            g.m_280056_(f_96547_, "AFTER " + (bal == null ? "..." : num(Math.max(0L, after))),
                (int) x + 10, (int) y + 50, side == 0 ? 0xFFE08C96 : 0xFF9CE0B8, false);

            // Source chooser: four tabs, the chosen one alight.
            for (int k = 0; k < 4; k++) {
                double cx = x + 10 + k * 37, cy = y + 70;
                boolean on = k == cur, blocked = k == (side == 0 ? to : from);
                boolean hv = mx >= cx && mx < cx + 33 && my >= cy && my < cy + 18;
                DefenseFx.slant(g, cx, cy, 33, 18, 4, on ? DefenseFx.alpha(COLORS[k], 0.45)
                    : hv ? 0xE0203044 : 0xC80A111C);
                outline(g, cx, cy, 33, 18, 4, DefenseFx.alpha(COLORS[k], on ? 1.0 : blocked ? 0.25 : 0.6));
                String tag = new String[]{"AJP", "RCT", "BF", "REF"}[k];
                g.m_280056_(f_96547_, tag, (int) (cx + 16.5 - f_96547_.m_92895_(tag) / 2.0), (int) cy + 5,
                    on ? 0xFFFFFFFF : DefenseFx.alpha(0xFFB6CAD9, blocked ? 0.4 : 1.0), false);
                int pick = k; int sd = side;
                hot(cx, cy, 33, 18, PointExchange.NAMES[k], (side == 0 ? "Give " : "Receive ") + PointExchange.NAMES[k] + ".",
                    () -> choose(sd, pick));
            }

            // The 2:1 toll, diagrammed.
            g.m_280056_(f_96547_, side == 0 ? "RATE  2 : 1" : "RATE  1 : 2", (int) x + 10, (int) y + 100, 0xFF6F849A, false);
            // The give side always shows twice the received amount: receiving 5 shows -10.
            g.m_280056_(f_96547_, side == 0 ? "-" + num(amount * 2.0) : "+" + num(amount),
                (int) x + 10, (int) y + 112, DefenseFx.alpha(col, 1.0), false);
        }

        // The swap button between them.
        double sx = 344, sy = 312;
        boolean hs = Math.hypot(mx - (sx + 16), my - (sy + 9)) < 16;
        DefenseFx.slant(g, sx, sy, 32, 18, 4, hs ? 0xE0203044 : 0xC80A111C);
        outline(g, sx, sy, 32, 18, 4, hs ? 0xFFFFFFFF : 0xFF6A7C93);
        g.m_280056_(f_96547_, "<>", (int) sx + 10, (int) sy + 5, 0xFFE0EAF4, false);
        hot(sx, sy, 32, 18, "Swap", "Swap what you give and what you receive.",
            () -> { int k = from; from = to; to = k; selectAt = System.nanoTime(); clampAmount(); play(SoundEvents.f_144243_, 1.2f, 0.4f); });
    }

    private void choose(int side, int pick) {
        // Choosing the source already on the other side swaps the two, so from and to never become
        // equal.
        if (side == 0) { if (pick == to) to = from; from = pick; }
        else { if (pick == from) from = to; to = pick; }
        selectAt = System.nanoTime();
        clampAmount();
        play(SoundEvents.f_144243_, 1.0f + pick * 0.15f, 0.45f);
    }

    /** The amount rail along the base of the hall, and the transmute itself. */
    private void amountBar(GuiGraphics g, double t, long[] bal) {
        int max = affordable();
        double y = 352;
        g.m_280024_(0, (int) y - 16, CW, CH, 0, 0xC0000000);

        // The equation, big, as the whole exchange in one line.
        String eq = "GIVE " + num(amount * 2.0) + " " + PointExchange.SHORT[from]
            + "   >   RECEIVE " + num(amount) + " " + PointExchange.SHORT[to];
        centred(g, eq, CW / 2.0, y, 0xFFF1F5FA, 2, 1.2);

        // Rail: a thin line under it.
        double tx = 200, tw = 320, ty = y + 26;
        g.m_280509_((int) tx, (int) ty, (int) (tx + tw), (int) ty + 1, 0x40FFFFFF);
        // The rail fills by (amount - 1) / (max - 1): an amount of 6 with a max of 11 fills it
        // halfway. With a max of 1 or less it reads full.
        double f = max <= 1 ? 1 : (amount - 1) / (double) (max - 1);
        DefenseFx.beginGlow(g);
        DefenseFx.line(tx, ty + 0.5, tx + tw * f, ty + 0.5, 2, DefenseFx.alpha(COLORS[to], 0.9));
        DefenseFx.dot(tx + tw * f, ty + 0.5, 8, DefenseFx.alpha(COLORS[to], 0.8));
        DefenseFx.endGlow();
        hot(tx - 6, ty - 8, tw + 12, 16, "Amount", "Drag to choose how much to receive. You give twice as much.", () -> dragging = true);
        // Step buttons each side, and the readout beneath.
        String[][] steps = {{"-", "-1  (SHIFT: -10)"}, {"+", "+1  (SHIFT: +10)"}, {"MAX", "Receive as much as you can afford."}};
        double[] xs = {168, 528, 556};
        for (int k = 0; k < 3; k++) {
            double bx = xs[k], bw = k == 2 ? 40 : 24;
            boolean hv = mx >= bx && mx < bx + bw && my >= ty - 9 && my < ty + 9;
            DefenseFx.slant(g, bx, ty - 9, bw, 18, 4, hv ? 0xE0203044 : 0xC80A111C);
            outline(g, bx, ty - 9, bw, 18, 4, hv ? 0xFFFFFFFF : 0xFF4A5A70);
            g.m_280056_(f_96547_, steps[k][0], (int) (bx + bw / 2.0 - f_96547_.m_92895_(steps[k][0]) / 2.0), (int) ty - 4, 0xFFE0EAF4, false);
            int kk = k;
            hot(bx, ty - 9, bw, 18, steps[k][0], steps[k][1],
                () -> { int step = m_96638_() ? 10 : 1;
                    // MAX takes the affordable count, and the clamp then lifts it to at least 1.
                    amount = kk == 0 ? amount - step : kk == 1 ? amount + step : affordable();
                    clampAmount(); play(SoundEvents.f_12215_.m_203334_(), 1.5f + kk * 0.1f, 0.3f); });
        }
        g.m_280056_(f_96547_, "RECEIVE " + num(amount) + (max > 0 ? "  /  MAX " + num(max) : ""),
            (int) tx, (int) ty + 8, 0xFF8FA6BC, false);

        // The transmute: two-tone, with a sweep of light when it can fire.
        boolean can = bal != null && max >= 1 && waiting < 0;
        double bx = 580, by = y + 44, bw = 120, bh = 26;
        boolean hv = can && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        int c = DefenseFx.mix(COLORS[from], COLORS[to], 0.5 + 0.5 * Math.sin(t * 2));
        DefenseFx.slant(g, bx, by, bw, bh, 9, can ? (hv ? DefenseFx.mix(c, 0xFFFFFFFF, 0.25) : c) : 0xE0141C28);
        if (can) {
            DefenseFx.beginGlow(g);
            double s = bx + ((t * 0.8) % 1.6 - 0.3) * bw;
            DefenseFx.gquad(s, by, s + 20, by, s + 11, by + bh, s - 9, by + bh,
                DefenseFx.alpha(0xFFFFFFFF, 0.35), DefenseFx.alpha(0xFFFFFFFF, 0), DefenseFx.alpha(0xFFFFFFFF, 0), DefenseFx.alpha(0xFFFFFFFF, 0.35));
            DefenseFx.endGlow();
        }
        centred(g, waiting >= 0 ? "..." : "TRANSMUTE", bx + bw / 2.0, by + 9, can ? 0xFF081018 : 0xFF687689, 2, 1);
        String why = bal == null ? "Reading your balances..."
            : max < 1 ? "You need at least 2 " + PointExchange.NAMES[from] + "."
            : "Give " + num(amount * 2.0) + " " + PointExchange.NAMES[from] + " for " + num(amount) + " " + PointExchange.NAMES[to] + ".";
        hot(bx, by, bw, bh, "Transmute", why, can ? this::transmute : () -> {});
    }

    private void transmute() {
        // Only one trade can be pending at a time. A new trade gets a new nonce, so any late
        // answer to an earlier request is ignored.
        if (waiting >= 0) return;
        waiting = ++nonce;
        sentAt = System.nanoTime();
        ModNetwork.CHANNEL.sendToServer(new PacketPointExchange(from, to, amount, waiting));
        play(SoundEvents.f_11739_, 1.2f, 0.5f);
        // Payment flies out the moment the request does.
        int n = Math.min(48, amount * 2);
        for (int k = 0; k < n; k++)
            motes.add(new double[]{0, 0, 0, 0, 0, 0, -k * 0.025, 0.5 + random.nextDouble() * 0.2, 2, COLORS[from], 0, (random.nextDouble()-0.5)*80, random.nextDouble()*60});
    }

    /** After the transmute: a flare of what came back, or the refusal. */
    private void result(GuiGraphics g, double t) {
        double u = since(doneAt);
        if (u < 1.8) {
            // The flare fades in over 0.1 s and out over its last 0.4 s. For the first 0.15 s it
            // shrinks from 1.8 times size down to normal.
            double a = Math.min(1, u / 0.1) * Math.min(1, (1.8 - u) / 0.4), sc = u < 0.15 ? 1.8 - 0.8 * DefenseFx.ease(u / 0.15) : 1.0;
            g.m_280168_().m_85836_(); g.m_280168_().m_85837_(CW / 2.0, 96, 300); g.m_280168_().m_85841_((float) sc, (float) sc, 1);
            centred(g, "+" + num(lastReceived) + " " + PointExchange.SHORT[to], 0, 0, DefenseFx.alpha(COLORS[to], a), 3, 1.8);
            g.m_280168_().m_85849_();
        }
        double f = since(failAt);
        if (f < 1.4) centred(g, "THE EXCHANGE WAS REFUSED", CW / 2.0, 96, DefenseFx.alpha(0xFFFF5A6A, Math.min(1, (1.4 - f) / 0.4)), 3, 1.2);
    }

    @Override public boolean m_6375_(double rawX, double rawY, int button) {
        double x = viewport.x(rawX), y = viewport.y(rawY);
        // Buttons other than the left one are consumed without doing anything.
        if (button != 0) return true;
        Hot h = hotAt(x, y);
        // Pressing the rail starts a drag and sets the amount to the click point at once.
        if (h != null) { h.action().run(); if (dragging) drag(x); return true; }

        // Clicking a sigil: the receive one swaps sides; any other unchosen one
        // becomes the give and the receive in turn.
        if (hover >= 0) {
            // Clicking the receive seat swaps the two sides. The next unchosen click then sets the
            // receive side.
            if (hover == to) { int k = from; from = to; to = k; nextGive = false; }
            else if (hover != from) {
                // Unchosen seats alternate between giving and receiving. Clicking the give seat
                // changes nothing but still plays the sound.
                if (nextGive) from = hover; else to = hover;
                nextGive = !nextGive;
            }
            selectAt = System.nanoTime();
            clampAmount();
            play(SoundEvents.f_144243_, 1.0f + hover * 0.15f, 0.5f);
        }
        return true;
    }

    private void drag(double x) {
        int max = Math.max(1, affordable());
        double f = Math.max(0, Math.min(1, (x - 200) / 320.0));
        // The rail's 320 units map onto 1..max: with a max of 11, the midpoint gives 1 + round(0.5
        // × 10) = 6.
        amount = 1 + (int) Math.round(f * (max - 1));
        clampAmount();
    }

    @Override public boolean m_7979_(double rawX, double rawY, int button, double dx, double dy) {
        if (dragging) drag(viewport.x(rawX));
        return true;
    }

    @Override public boolean m_6348_(double rawX, double rawY, int button) {
        dragging = false;
        return true;
    }

    @Override public boolean m_6050_(double rawX, double rawY, double delta) {
        // Each scroll notch steps the amount by 1, or by 10 while shift is held.
        amount += (int) Math.signum(delta) * (m_96638_() ? 10 : 1);
        clampAmount();
        return true;
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }

    /**
     * This override returns false.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void m_280273_(GuiGraphics g) { }
}
