/*
 * Renders the technique atlas as a wireframe geodesic sphere whose nodes are the catalogue
 * entries, and records where selectable nodes land so a pointer position can be mapped back to an
 * entry. The static block builds the mesh once. Each draw builds a Camera from the flight view and
 * mouse offset and projects every vertex once. It then paints back to front: star field, far
 * edges, tinted near faces, near edges, orbit arcs, the in-flight link, depth-sorted nodes and the
 * reticle. The hits list is rebuilt by every draw, so hit answers for the latest frame and returns
 * -1 before any draw.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class TechniqueAtlasArt {
    private static final double TAU = Math.PI * 2;
    /**
     * Projected point: screen x and y, camera-space depth z (negative means turned toward the
     * viewer) and the perspective factor q used to scale sizes.
     */
    private record P(double x, double y, double z, double scale) {}
    /**
     * Unit-sphere vertices, deduplicated edges and triangle faces, filled once by the static block
     * and only read afterwards.
     */
    private static final List<Vector3f> VERTICES = new ArrayList<>();
    private static final List<int[]> EDGES = new ArrayList<>();
    private static final List<int[]> FACES = new ArrayList<>();
    /**
     * Packs an undirected index pair into one long with the smaller index in the high half, so
     * (3,1) and (1,3) both give (1L << 32) | 3.
     */
    private static long key(int a, int b) { return ((long)Math.min(a, b) << 32) | Math.max(a, b); }
    /**
     * Returns the vertex index for the midpoint of edge a-b, appending a normalized midpoint only
     * the first time that edge is met in this level, so triangles sharing an edge also share its
     * new vertex.
     */
    private static int mid(int a, int b, Map<Long, Integer> cache) {
        return cache.computeIfAbsent(key(a, b), k -> {
            VERTICES.add(new Vector3f(VERTICES.get(a)).add(VERTICES.get(b)).normalize());
            return VERTICES.size() - 1;
        });
    }
    static {
        // Golden ratio; the twelve points below are the icosahedron's corners, pushed onto the
        // unit sphere.
        float h = (float)((1 + Math.sqrt(5)) / 2);
        float[][] raw = {{-1,h,0},{1,h,0},{-1,-h,0},{1,-h,0},{0,-1,h},{0,1,h},{0,-1,-h},{0,1,-h},{h,0,-1},{h,0,1},{-h,0,-1},{-h,0,1}};
        for (float[] p : raw) VERTICES.add(new Vector3f(p[0], p[1], p[2]).normalize());
        int[][] base = {{0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},{1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},{3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},{4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}};
        List<int[]> faces = new ArrayList<>(Arrays.asList(base));
        // Two splits of every triangle into four: 20 faces become 80 and then 320, and 12 vertices
        // become 42 and then 162.
        for (int level = 0; level < 2; level++) {
            // A fresh cache per level, since only edges of the current face list are split.
            Map<Long, Integer> midpoints = new HashMap<>(); List<int[]> next = new ArrayList<>();
            for (int[] f : faces) {
                int a = mid(f[0], f[1], midpoints), b = mid(f[1], f[2], midpoints), c = mid(f[2], f[0], midpoints);
                next.add(new int[]{f[0],a,c}); next.add(new int[]{f[1],b,a}); next.add(new int[]{f[2],c,b}); next.add(new int[]{a,b,c});
            }
            faces = next;
        }
        FACES.addAll(faces);
        // Each interior edge belongs to two faces; the seen set keeps one copy, giving 480 edges
        // for the final mesh.
        Set<Long> seen = new HashSet<>();
        for (int[] f : faces) for (int i = 0; i < 3; i++) {
            int a = f[i], b = f[(i + 1) % 3]; long k = key(a, b);
            if (seen.add(k)) EDGES.add(new int[]{a,b});
        }
    }
    /**
     * Per-frame projection state derived from the flight view plus the mouse offset, which adds a
     * small parallax shift of twice the offset.
     */
    private static final class Camera {
        final Quaternionf rotation; final double radius, bank, cx, cy;
        Camera(TechniqueAtlasFlight.View view, double mx, double my) {
            rotation = new Quaternionf(view.rotation());
            // The sphere shrinks as the camera lifts mid-flight: lift 1 gives 157 × 0.82 ≈ 128.7.
            radius = 157 * (1 - 0.18 * view.lift());
            bank = view.bank();
            cx = 480 + Math.sin(view.bank()) * 150 + mx * 2;
            cy = 267 - view.lift() * 12 + my * 2;
        }
        P point(Vector3f p) {
            Vector3f v = new Vector3f(p).rotate(rotation).mul((float)radius);
            // Perspective factor 650 / (650 + z): z = 0 gives 1, and z = −157 gives about 1.32, so
            // nearer points spread out and grow.
            double q = 650F / (650F + v.z), cosine = Math.cos(bank), sine = Math.sin(bank);
            // Rolls the projected point by the bank angle around the screen centre before
            // offsetting it.
            return new P(cx + (v.x * cosine - v.y * sine) * q, cy + (v.x * sine + v.y * cosine) * q, v.z, q);
        }
    }
    private record Hit(int index, double x, double y, double depth) {}
    private final List<Hit> hits = new ArrayList<>();

    public int hit(double x, double y) {
        // Only targets within 11 pixels count, compared as squared distance; on equal distance the
        // earlier target wins.
        Hit nearest = null; double distance = 11 * 11;
        for (Hit h : hits) {
            double d = (x - h.x) * (x - h.x) + (y - h.y) * (y - h.y);
            if (d < distance) { distance = d; nearest = h; }
        }
        return nearest == null ? -1 : nearest.index;
    }

    public void draw(GuiGraphics g, TechniqueAtlasFlight.View flight, List<Integer> eligible, double t, double commit, double mx, double my) {
        hits.clear();
        Camera camera = new Camera(flight, mx, my);
        TechniqueCatalogue.Entry selected = TechniqueCatalogue.ALL.get(flight.destination());
        int primary = TechniqueSelectionArt.flowerColor(selected.seal(), selected.technique());
        int secondary = TechniqueSelectionArt.flowerSecondary(selected.seal(), selected.technique());

        /* deep star field, culled to the facing side and the visible frame */
        for (int i = 0; i < 170; i++) {
            // Fibonacci spiral of 170 evenly spread directions using the golden angle in radians,
            // so the star field needs no stored table.
            double y = 1 - 2 * (i + .5) / 170, a = i * 2.399963, r = Math.sqrt(1 - y * y);
            Vector3f star = new Vector3f((float)(Math.cos(a) * r), (float)y, (float)(Math.sin(a) * r)).rotate(camera.rotation);
            // Keeps only stars on the side turned toward the viewer (z at or below −0.12).
            if (star.z > -.12) continue;
            // Stars use their own stronger perspective; the denominator is at least 0.62 after the
            // cull above, so it never reaches zero.
            double sx = 480 + star.x * 380 / (-star.z + .5), sy = 267 + star.y * 300 / (-star.z + .5);
            if (sx < 268 || sx > 699 || sy < 103 || sy > 450) continue;
            // Every seventeenth star is drawn larger, and every third one uses the cream colour
            // instead of the technique's colour.
            TechniqueSelectionArt.star(g, sx, sy, i % 17 == 0 ? 2 : 1, ArchiveVisuals.alpha(i % 3 == 0 ? 0xFFF0E5C6 : primary, .18 + .25 * -star.z));
        }

        // Projected once per frame so edges and faces share the same screen positions.
        P[] points = new P[VERTICES.size()];
        for (int i = 0; i < points.length; i++) points[i] = camera.point(VERTICES.get(i));

        for (int[] e : EDGES) {
            // Depth is normalized by the radius to roughly −1..1; positive means the far half,
            // which is drawn first and fades with distance.
            P a = points[e[0]], b = points[e[1]]; double depth = (a.z + b.z) / (2 * camera.radius);
            if (depth > 0) stroke(g, a, b, .45, ArchiveVisuals.alpha(secondary, .055 + .045 * (1 - depth)));
        }
        /* faint tint on every fourth face of the near hemisphere */
        for (int i = 0; i < FACES.size(); i++) {
            int[] f = FACES.get(i); P a = points[f[0]], b = points[f[1]], c = points[f[2]];
            double depth = (a.z + b.z + c.z) / (3 * camera.radius);
            // Tints only faces clearly on the near side and only every fourth face; among those,
            // indices divisible by eight take the primary colour.
            if (depth >= -.12 || i % 4 != 0) continue;
            TechniqueSigilArt.fill(g, ArchiveVisuals.alpha(i % 8 == 0 ? primary : secondary, .018 + .024 * -depth), a.x, a.y, b.x, b.y, c.x, c.y, a.x, a.y);
        }
        // Near edges are drawn after the face tints so the lines stay on top of them.
        for (int[] e : EDGES) {
            P a = points[e[0]], b = points[e[1]]; double depth = (a.z + b.z) / (2 * camera.radius);
            if (depth <= 0) stroke(g, a, b, .55, ArchiveVisuals.alpha(primary, .13 + .16 * -depth));
        }

        /* three constellation arcs around the sphere */
        for (int orbit = 0; orbit < 3; orbit++) {
            Vector3f prev = null;
            for (int j = 0; j <= 128; j++) {
                double a = j * TAU / 128;
                // Each arc is a 128-segment unit circle tilted by angles that differ per orbit,
                // lifted to radius 1.035 so it floats just above the mesh.
                Vector3f p = new Vector3f((float)Math.cos(a), (float)Math.sin(a), 0)
                        .rotateY((float)(orbit * Math.PI / 3 + .31)).rotateX((float)(orbit * .37 + .4)).mul(1.035F);
                if (prev != null) {
                    P x = camera.point(prev), y = camera.point(p);
                    // The first orbit is thicker and cream; a segment is brighter (0.28 against
                    // 0.07) when its two ends sum to the near side.
                    stroke(g, x, y, orbit == 0 ? 0.8 : 0.45, ArchiveVisuals.alpha(orbit == 0 ? 0xFFF0E5C6 : secondary, x.z + y.z < 0 ? 0.28 : 0.07));
                }
                prev = p;
            }
        }

        /* while in flight, draw the link from the origin node to the destination */
        if (flight.origin() != flight.destination() && flight.progress() < 1.0) constructLink(g, camera, flight, primary, secondary);
        Integer[] order = new Integer[TechniqueCatalogue.ALL.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Sorts by projected depth from largest to smallest, so far nodes are painted first and
        // near emblems cover them.
        Arrays.sort(order, (a, b) -> Double.compare(camera.point(TechniqueAtlasFlight.node(b)).z, camera.point(TechniqueAtlasFlight.node(a)).z));
        for (int index : order) {
            Vector3f n = TechniqueAtlasFlight.node(index); P p = camera.point(n);
            boolean allowed = eligible.contains(index), chosen = index == flight.destination(), departing = index == flight.origin() && flight.progress() < 1;
            // Nodes beyond 5% of the radius on the far side skip the full marker and never get a
            // hit target.
            if (p.z > camera.radius * 0.05) {
                /* nodes behind the sphere show only as dim stars, and only when eligible */
                if (allowed) TechniqueSelectionArt.star(g, p.x, p.y, 1, ArchiveVisuals.alpha(secondary, .10));
                continue;
            }
            // Eligible nodes brighten from 0.35 to 1 as they turn toward the viewer; ineligible
            // ones stay at 0.10.
            double facing = Math.max(0, -p.z / camera.radius), strength = allowed ? .35 + .65 * facing : .10;
            TechniqueCatalogue.Entry entry = TechniqueCatalogue.ALL.get(index);
            int tint = TechniqueSelectionArt.flowerColor(entry.seal(), entry.technique());
            if (allowed) hits.add(new Hit(index, p.x, p.y, p.z));
            if (chosen || departing) {
                /* the destination shows its full emblem; the departing one shrinks and fades out */
                double scale = chosen ? 0.80 : 0.12 + 0.68 * (1 - flight.progress());
                emblem(g, camera, index, n, p, scale, t, chosen ? strength : strength * (1 - flight.progress()), chosen, commit);
            } else {
                ArchiveVisuals.polygon(g, p.x, p.y, 3.5 * p.scale, 4, Math.PI / 4, ArchiveVisuals.alpha(tint, strength * .70));
                TechniqueSelectionArt.star(g, p.x, p.y, 1.5, ArchiveVisuals.alpha(0xFFE0E5E9, strength * .85));
                if (facing > .55 && allowed) TechniqueSigilArt.smallRune(g, p.x, p.y - 10 * p.scale, 4.5 * p.scale, entry.seal(), ArchiveVisuals.alpha(tint, strength), secondary, t);
            }
        }

        /* when the destination faces the camera, drop hit targets of other nodes hidden under its emblem */
        P hero = camera.point(TechniqueAtlasFlight.node(flight.destination()));
        // Only when the destination is within the front 20% of the sphere; its emblem disk of
        // radius 73 at scale 0.80 covers about 58 × q pixels, about 77 at full facing for radius
        // 157.
        if (hero.z < -camera.radius * .80) {
            double cover = 73 * 0.80 * hero.scale;
            // Removes targets farther back than the destination whose centres fall inside that
            // disk, so clicks there select the destination.
            hits.removeIf(h -> h.index != flight.destination() && h.depth > hero.z && Math.hypot(h.x - hero.x, h.y - hero.y) < cover);
        }
        /* fixed atlas reticle, fading while the camera lifts */
        double lock = 1 - flight.lift();
        for (int side : new int[]{-1, 1}) {
            double x = 480 + side * 106;
            ArchiveVisuals.line(g, x, 249, x, 282, ArchiveVisuals.alpha(0xFFE0E5E9, .18 + .25 * lock));
            ArchiveVisuals.line(g, x, 249, x - side * 7, 242, ArchiveVisuals.alpha(primary, .4 * lock));
            ArchiveVisuals.line(g, x, 282, x - side * 7, 289, ArchiveVisuals.alpha(primary, .4 * lock));
        }
        g.m_280262_();
    }

    /**
     * Rotates the start node by a fraction u of the route rotation via slerp from identity, at
     * radius 1.06 so the link sits above the arcs.
     */
    private static P routePoint(Camera camera, Vector3f start, Quaternionf route, double u) {
        return camera.point(new Vector3f(start).rotate(new Quaternionf().slerp(route, (float)u)).mul(1.06F));
    }

    /**
     * Draws the link from the origin node to the destination, growing with the flight's progress
     * and ending in a flare at its head.
     */
    private static void constructLink(GuiGraphics g, Camera camera, TechniqueAtlasFlight.View flight, int primary, int secondary) {
        Vector3f start = TechniqueAtlasFlight.node(flight.origin()), end = TechniqueAtlasFlight.node(flight.destination());
        Quaternionf route = new Quaternionf().rotationTo(start, end);
        // The head reaches the destination at progress 0.46; the whole link fades from progress
        // 0.80 and is gone at 1.
        double progress = flight.progress(), head = Math.min(1, progress / 0.46), fade = 1 - Math.max(0, (progress - .80) / .20);
        for (int j = 0; j < 96; j++) {
            // The last drawn segment is clipped to end exactly at the head.
            double u = j / 96.0, v = Math.min((j + 1) / 96.0, head);
            if (u >= head) break;
            P a = routePoint(camera, start, route, u), b = routePoint(camera, start, route, v);
            // settled measures how long ago the head passed this segment, reaching 1 after 0.075
            // of progress; until then the segment jitters and glows.
            double age = Math.max(0, progress - v * .46), settled = Math.min(1, age / .075), depth = a.z + b.z < 0 ? 1 : .16;
            // Unit normal to the segment on screen; the 0.001 floor keeps coinciding endpoints
            // from dividing by zero.
            double nx = -(b.y - a.y), ny = b.x - a.x, len = Math.max(.001, Math.hypot(nx, ny)); nx /= len; ny /= len;
            // Segments are pushed sideways in alternating directions by 2 to 4 pixels, shrinking
            // to zero as they settle; j = 4 unsettled gives +3.
            double offset = (1 - settled) * (j % 2 == 0 ? 1 : -1) * (2 + j % 3);
            P aa = new P(a.x + nx * offset, a.y + ny * offset, a.z, a.scale), bb = new P(b.x + nx * offset, b.y + ny * offset, b.z, b.scale);
            double brightness = (.46 + .46 * (1 - settled)) * depth * fade;
            stroke(g, aa, bb, 4.5, ArchiveVisuals.alpha(secondary, brightness * .12));
            stroke(g, aa, bb, .85 + .45 * (1 - settled), ArchiveVisuals.alpha(settled < .65 ? 0xFFE0E5E9 : 0xFFF0E5C6, brightness));
            // Every third unsettled segment also gets a short crosswise shard in the primary
            // colour.
            if (settled < 1 && j % 3 == 0) {
                double shard = (1 - settled) * 2.2;
                TechniqueSigilArt.stroke(g, aa.x - nx * shard, aa.y - ny * shard, aa.x + nx * shard, aa.y + ny * shard, .6, ArchiveVisuals.alpha(primary, brightness * .75));
            }
        }
        P tip = routePoint(camera, start, route, head); double depth = tip.z < 0 ? 1 : .16;
        // Before arrival the flare fades in over the first 0.035 of progress; after arrival it
        // fades out over 0.18, gone by progress 0.64.
        double ignition = head < 1 ? Math.min(1, progress / .035) : Math.max(0, 1 - (progress - .46) / .18);
        if (ignition > 0) {
            double strength = ignition * depth;
            ArchiveVisuals.disk(g, (int)Math.round(tip.x), (int)Math.round(tip.y), 6, ArchiveVisuals.alpha(secondary, .08 * strength));
            TechniqueSelectionArt.star(g, tip.x, tip.y, 3, ArchiveVisuals.alpha(0xFFE0E5E9, .95 * strength));
            // After arrival the ring widens from radius 4 to 16 as it fades.
            ArchiveVisuals.ring(g, tip.x, tip.y, head < 1 ? 4 : 4 + (1 - ignition) * 12, head < 1 ? 4 : 4 + (1 - ignition) * 12, progress * 8, Math.PI * 1.44, ArchiveVisuals.alpha(primary, .55 * strength));
            for (int k = 0; k < 5; k++) {
                // Five sparks circle the head, spinning and pulsing with progress.
                double angle = k * TAU / 5 + progress * 7, r = 5 + 3 * Math.sin(progress * 31 + k * 2);
                double x = tip.x + Math.cos(angle) * r, y = tip.y + Math.sin(angle) * r;
                TechniqueSigilArt.stroke(g, x, y, x + Math.cos(angle) * 1.5, y + Math.sin(angle) * 1.5, .65, ArchiveVisuals.alpha(secondary, .5 * strength));
            }
        }
    }

    /**
     * Draws a node's emblem as a flat patch lying on the sphere. It maps the emblem's local x and
     * y axes to the projected screen offsets of the node's tangent directions, then draws the
     * disk, rings, sigil and, for the destination, orbiting glyphs and the commit burst in local
     * units.
     */
    private static void emblem(GuiGraphics g, Camera camera, int index, Vector3f n, P p, double scale, double t, double light, boolean selected, double commit) {
        Quaternionf anchor = TechniqueAtlasFlight.facing(index).conjugate();
        // Tangent axes from the inverse of the node's facing rotation, scaled by scale / radius so
        // one local unit spans about scale pixels before perspective.
        Vector3f right = new Vector3f(1, 0, 0).rotate(anchor).mul((float)(scale / camera.radius));
        Vector3f down = new Vector3f(0, 1, 0).rotate(anchor).mul((float)(scale / camera.radius));
        P u = camera.point(new Vector3f(n).add(right)), v = camera.point(new Vector3f(n).add(down));
        // Affine 2D map: the first column is the image of local x, the second the image of local
        // y, and the translation is the node's screen position.
        Matrix4f m = new Matrix4f()
                .m00((float)(u.x - p.x)).m01((float)(u.y - p.y))
                .m10((float)(v.x - p.x)).m11((float)(v.y - p.y))
                .m30((float)p.x).m31((float)p.y);
        TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(index);
        int primary = TechniqueSelectionArt.flowerColor(e.seal(), e.technique()), secondary = TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique());
        g.m_280168_().m_85836_(); g.m_280168_().m_252931_(m);
        // The backing disk keeps at least 0.87 × 0.2 ≈ 0.17 opacity even when the light reaches 0.
        ArchiveVisuals.disk(g, 0, 0, 73, ArchiveVisuals.alpha(0xFF030611, .87 * Math.min(1, light + .2)));
        ArchiveVisuals.ring(g, 0, 0, 76, 76, t * .03, TAU, ArchiveVisuals.alpha(primary, .4 * light));
        ArchiveVisuals.ring(g, 0, 0, 82, 82, -t * .04, TAU * .73, ArchiveVisuals.alpha(0xFFF0E5C6, .28 * light));
        TechniqueSigilArt.draw(g, e.seal(), e.technique(), t, ArchiveVisuals.alpha(primary, light), ArchiveVisuals.alpha(secondary, light));
        // Six glyphs orbit at local radius 96, just outside the rings, slowly turning against
        // time.
        if (selected) for (int j = 0; j < 6; j++) {
            double a = j * TAU / 6 - t * .025;
            TechniqueCosmicGlyphs.draw(g, Math.cos(a) * 96, Math.sin(a) * 96, 10, j + e.seal(), ArchiveVisuals.alpha(primary, .65 * light), ArchiveVisuals.alpha(secondary, .65 * light), t);
        }
        if (selected && commit > 0) {
            // On commit the burst ring grows from radius 80 to 190 while fading to nothing at
            // commit 1.
            double burst = 80 + commit * 110;
            ArchiveVisuals.ring(g, 0, 0, burst, burst, 0, TAU, ArchiveVisuals.alpha(0xFFE0E5E9, (1 - commit) * .8));
        }
        g.m_280168_().m_85849_(); g.m_280262_();
    }

    private static void stroke(GuiGraphics g, P a, P b, double width, int color) { TechniqueSigilArt.stroke(g, a.x, a.y, b.x, b.y, width, color); }
}
