package com.obsadex.jujutsuslop.client.mahito;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The static lattice of branch links around the core, baked once into a vertex buffer, plus the
 * tethers that tie the rig's endpoints, limbs and palms to that lattice or to other parts and are
 * drawn every frame from the current pose.
 */
final class PerfectionField implements AutoCloseable {
    final VertexBuffer buffer;

    static final float SPACING = 14f;
    /**
     * Lattice lines run at these offsets, in grid cells, across each axis: four lanes per cross
     * axis, so 16 lines per axis and 48 in all.
     */
    static final int[] LANES = {-3, -1, 1, 3};
    /**
     * Each lattice line runs from cell -REACH to REACH, so 96 links per line before obstacles drop
     * any.
     */
    static final int REACH = 48;
    /**
     * Cells whose largest coordinate is within this many steps of the origin count as core:
     * jittered, densely handed and usable as endpoint and palm targets.
     */
    static final int CORE = 4;
    // floats per packed face: normal and centre, then four six-float vertices
    static final int STRIDE = 30;

    record Part(PerfectionRig.Face[] faces, Matrix4f transform, float radius, Vector3f center, float extent) {}

    // Distance from the core the sweep front has reached at the given clip age: it starts 5.8
    // seconds in and accelerates three seconds after that.
    static double front(double age) {
        // Before 5.8 seconds u is negative and the front sits behind the core, so no fixed tether
        // fades in yet.
        double u = age - 5.8;
        double late = Math.max(0.0, u - 3.0);
        // At age 10.8, u is 5 and late is 2, giving 24*5 + 30*4 = 240.
        return 24.0 * u + 30.0 * late * late;
    }

    private final List<float[]> baked = new ArrayList<>();

    // A part's faces in world space, packed per face as normal and centre followed by each vertex's
    // position, uv and distance from the core; computed on first use and cached.
    float[] baked(int part) {
        while (baked.size() <= part) baked.add(null);
        float[] packed = baked.get(part);
        if (packed != null) return packed;
        Part p = parts.get(part);
        // STRIDE of 30 assumes every face has exactly four vertices; a face with more would write
        // into the next face's slots.
        packed = new float[p.faces().length * STRIDE];
        Matrix3f normalMatrix = p.transform().normal(new Matrix3f());
        Vector3f n = new Vector3f(), o = new Vector3f();
        int at = 0;
        for (PerfectionRig.Face face : p.faces()) {
            normalMatrix.transform(n.set(face.normal()[0], face.normal()[1], face.normal()[2])).normalize();
            packed[at] = n.x;
            packed[at + 1] = n.y;
            packed[at + 2] = n.z;
            float cx = 0f, cy = 0f, cz = 0f;
            int v = at + 6;
            for (float[] vx : face.vertices()) {
                p.transform().transformPosition(o.set(vx[0], vx[1], vx[2]));
                packed[v] = o.x; packed[v + 1] = o.y; packed[v + 2] = o.z;
                // V is flipped here, so it reads from the other edge of the texture.
                packed[v + 3] = vx[3]; packed[v + 4] = 1f - vx[4];
                // The point (0, 4.4, 4.7) is the core centre that the lattice and front() are
                // measured from.
                packed[v + 5] = o.distance(0f, 4.4f, 4.7f);
                // Summing a quarter of each vertex gives the centroid of a four-vertex face.
                cx += o.x / 4f; cy += o.y / 4f; cz += o.z / 4f;
                v += 6;
            }
            packed[at + 3] = cx; packed[at + 4] = cy; packed[at + 5] = cz;
            at += STRIDE;
        }
        baked.set(part, packed);
        return packed;
    }

    private static Part part(PerfectionRig.Face[] faces, Matrix4f transform, float depth) {
        // Bounds are taken in world space, so radius-independent culling can use centre and extent
        // directly.
        Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE), world = new Vector3f();
        for (PerfectionRig.Face f : faces) for (float[] v : f.vertices()) {
            transform.transformPosition(world.set(v[0], v[1], v[2]));
            lo.min(world);
            hi.max(world);
        }
        Vector3f centre = new Vector3f(lo).add(hi).mul(0.5f);
        // The extent is the half-diagonal of the world box plus a 0.2 margin, so it encloses every
        // vertex.
        return new Part(faces, transform, depth, centre, centre.distance(hi) + 0.2f);
    }

    final List<Part> parts = new ArrayList<>();

    interface Sink {
        void accept(PerfectionRig.Face[] faces, Matrix4f transform, float alpha);
    }

    // A strand from a point on node `from` either to a point on node `to` or, when `to` is negative,
    // to the fixed world point; knuckle tethers also carry a pair of hands at their middle.
    record Tether(int from, Vector3f fromLocal, int to, Vector3f toLocal,
                  Vector3f fixed, boolean knuckle, float width, float size) {}

    final List<Tether> tethers = new ArrayList<>();
    private PerfectionRig.Face[] shaftFaces, handFaces;

    void tethers(PerfectionRig.Pose pose, double age, Sink sink) {
        Vector3f a = new Vector3f(), b = new Vector3f();
        for (Tether t : tethers) {
            pose.world[t.from()].transformPosition(a.set(t.fromLocal()));
            if (t.to() < 0) b.set(t.fixed());
            else pose.world[t.to()].transformPosition(b.set(t.toLocal()));
            float len = a.distance(b);
            // A zero-length strand has no direction for rotationTo, so it is skipped.
            if (len < 1e-3) continue;
            float alpha;
            if (t.to() < 0) {
                float invert = new Vector3f(a).lerp(b, 0.5f).distance(0f, 4.4f, 4.7f);
                // Fixed tethers fade in over a 4-unit band as the sweep front passes their
                // midpoint's distance from the core.
                alpha = (float) smooth(invert - 2f, invert + 2f, front(age));
            } else {
                // Node-to-node tethers fade out as they stretch: fully shown up to 1.2, gone at
                // 2.5 and beyond.
                alpha = (float) smooth(2.5, 1.2, len);
            }
            if (alpha < 0.01f) continue;
            // The shaft mesh runs along local +Y from 0 to 1, so it is turned onto the strand and
            // scaled by its length.
            Quaternionf q = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), new Vector3f(b).sub(a).normalize());
            sink.accept(shaftFaces, new Matrix4f().translation(a).rotate(q).scale(t.width(), len, t.width()), alpha);
            if (t.knuckle()) {
                Vector3f mid = a.lerp(b, 0.5f, new Vector3f());
                float scale = 0.24f * t.size();
                sink.accept(handFaces, new Matrix4f().translation(mid).rotate(q).translate(0f, -0.52f, 0f).scale(scale), alpha);
                // The second hand is flipped half a turn about Z and nudged 0.1 along Z so the
                // pair face each other instead of overlapping.
                sink.accept(handFaces, new Matrix4f().translation(mid).rotate(q).rotateZ((float) Math.PI)
                    .translate(0f, -0.52f, 0.1f).scale(scale), alpha);
            }
        }
    }

    static private double smooth(double a, double b, double x) {
        // Works for a > b as well, giving a falling edge; a equal to b divides by zero.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    private final List<Obstacle> obstacles = new ArrayList<>();
    int latticeLinks;
    int blocked;

    private record Obstacle(int node, Matrix4f world, Matrix4f inverse, Vector3f lo, Vector3f hi) {}

    PerfectionField(PerfectionRig rig, long seed) {
        PerfectionRig.Pose rest = rig.pose();
        int frames = 0;
        for (PerfectionRig.Node node : rig.nodes) frames = Math.max(frames, node.samples().length);
        // Evaluated at the last sample frame at 60 frames per second, so links are checked against
        // the settled pose, not the first frame.
        rest.evaluate(frames / 60.0);

        // Everything a link may be checked against: each mesh's local bounds with its node's world
        // transform in the settled pose.
        for (PerfectionRig.Mesh mesh : rig.meshes) {
            Matrix4f world = rest.world[mesh.node()];
            // A node scaled to nearly nothing is hidden, so it would only block links wrongly.
            if (world.getScale(new Vector3f()).lengthSquared() < 1e-7) continue; // collapsed node
            Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
            for (PerfectionRig.Face f : mesh.faces()) for (float[] v : f.vertices()) {
                // Bounds stay in mesh-local space; obstructed() carries each segment into that
                // space via the inverse.
                lo.min(new Vector3f(v[0], v[1], v[2]));
                hi.max(new Vector3f(v[0], v[1], v[2]));
            }
            obstacles.add(new Obstacle(mesh.node(), new Matrix4f(world), new Matrix4f(world).invert(), lo, hi));
        }

        // The builder is sized at 24 MiB up front for the whole baked lattice.
        BufferBuilder b = new BufferBuilder(24 * 1024 * 1024);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        Random r = new Random(seed);

        // Lazy integer-keyed lattice: a cell's point depends only on the seed and its coordinates,
        // never on visit order. Cells within CORE of the centre are jittered.
        Map<String, Vector3f> grid = new HashMap<>();
        Function<int[], Vector3f> at = c -> grid.computeIfAbsent(key(c[0], c[1], c[2]), k -> {
            // Seeding from the cell coordinates keeps each point stable however the lanes are
            // walked or the cache fills.
            Random cr = new Random(seed ^ ((long) c[0] * 73856093) ^ ((long) c[1] * 19349663) ^ ((long) c[2] * 83492791));
            int shell = Math.max(Math.abs(c[0]), Math.max(Math.abs(c[1]), Math.abs(c[2])));
            float wobble = shell <= CORE ? 2.0f : 0f;
            return new Vector3f(
                c[0] * SPACING + (cr.nextFloat() - 0.5f) * wobble,
                c[1] * SPACING + 4.4f + (cr.nextFloat() - 0.5f) * wobble,
                c[2] * SPACING + 4.7f + (cr.nextFloat() - 0.5f) * wobble);
        });

        PerfectionRig.Face[] shaft = Arrays.stream(rig.meshes).filter(m -> rig.nodes[m.node()].name().equals("BRANCH 01 | shaft"))
            .findFirst().orElseThrow().faces();
        // largest faces first
        PerfectionRig.Face[] hand = rig.hand.clone();
        // Sorting the copy leaves rig.hand in its own order.
        Arrays.sort(hand, Comparator.comparingDouble(f -> -area(f)));
        shaftFaces = shaft;
        handFaces = hand;

        List<Vector3f[]> lattice = new ArrayList<>();
        // core lattice points an unobstructed link reaches
        Map<String, Vector3f> nodes = new HashMap<>();

        List<Vector3f> tips = new ArrayList<>();
        for (int axis = 0; axis < 3; axis++) for (int s1 : LANES) for (int s2 : LANES) {
            int lane = 0;
            for (int i = -REACH; i < REACH; i++) {
                int[] ac = new int[3], bc = new int[3];
                ac[axis] = i; bc[axis] = i + 1; ac[(axis + 1) % 3] = s1; bc[(axis + 1) % 3] = s1;
                ac[(axis + 2) % 3] = s2; bc[(axis + 2) % 3] = s2;
                Vector3f pa = at.apply(ac), pb = at.apply(bc);
                // links an obstacle blocks are dropped whole and counted in blocked
                if (obstructed(pa, pb, 0)) { blocked++; continue; }
                // The shell is the end nearer the origin, so a link crossing the centre counts as
                // shell 0.
                int shell = Math.min(Math.abs(i), Math.abs(i + 1));
                // Links thicken with distance: shell 5 gives 70/70 = 1, shell 10 gives 2; the
                // floor of 1 covers the core.
                float thick = Math.max(1f, shell * SPACING / 70f);
                // Lane counts only unblocked links, so hands land on every second link in the core
                // and every fourth outside.
                boolean eighth = shell < CORE ? lane % 2 == 0 : lane % 4 == 0;
                lane++;
                link(b, pa, pb, shaft, hand, eighth, (0.7f + 0.6f * r.nextFloat()) * thick, 0.65f * thick);
                lattice.add(new Vector3f[]{pa, pb});
                latticeLinks++;
                if (shell <= CORE) {
                    nodes.put(key(ac[0], ac[1], ac[2]), pa);
                    nodes.put(key(bc[0], bc[1], bc[2]), pb);
                }
            }
        }

        // Each rig endpoint reaches for a nearby core node: by a tether from the branch shaft end it
        // sits on, or otherwise by a fixed link.
        for (Vector3f p : rig.endpoints) {
            ArrayList<Vector3f> order = new ArrayList<>(nodes.values());
            order.sort(Comparator.comparingDouble(q -> q.distanceSquared(p)));
            // Throws if no core link survived, since nodes would then be empty.
            Vector3f target = order.get(0);
            // the nearest of the closest twelve whose path is clear, else the nearest
            for (int i = 0; i < Math.min(12, order.size()); i++) {
                if (!obstructed(p, order.get(i), 1.2f)) {
                    // Taking a farther node because the nearest was blocked also adds to blocked.
                    if (i > 0) blocked++;
                    target = order.get(i);
                    break;
                }
            }
            // the branch shaft end closest to the endpoint
            int host = -1;
            Vector3f pivot = null; float best = Float.MAX_VALUE;
            for (PerfectionRig.Mesh mesh : rig.meshes) {
                if (!rig.nodes[mesh.node()].name().endsWith("| shaft")) continue;
                if (!rig.nodes[mesh.node()].name().startsWith("BRANCH")) continue;
                Matrix4f w = rest.world[mesh.node()];
                for (float y : new float[] {0f, 1f}) {
                    float d = w.transformPosition(new Vector3f(0f, y, 0f)).distance(p);
                    // Only the shaft's two local ends, y 0 and y 1, are candidates.
                    if (d < best) { best = d; host = mesh.node(); pivot = new Vector3f(0f, y, 0f); }
                }
            }
            // An endpoint within half a unit of a shaft end is tethered instead, so it follows
            // that shaft when it moves.
            if (host >= 0 && best <= 0.5f) {
                tethers.add(new Tether(host, pivot, -1, null, new Vector3f(target), true, 0.65f, 0.8f));
                // Remembered so the forearm and shaft pass does not tether the same end twice.
                tips.add(p);
                continue;
            }
            link(b, p, target, shaft, hand, true, 0.8f);
        }

        // Forearm and shaft ends that hang a short way off another part, and not too close to it or
        // the lattice, are tethered to that part's nearest surface point.
        for (PerfectionRig.Mesh mesh : rig.meshes) {
            String name = rig.nodes[mesh.node()].name();
            if (!name.contains("forearm") && !name.contains("shaft")) continue;
            Matrix4f w = rest.world[mesh.node()];
            if (w.getScale(new Vector3f()).lengthSquared() < 1e-7) continue;
            Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
            for (PerfectionRig.Face f : mesh.faces()) for (float[] v : f.vertices()) {
                lo.min(new Vector3f(v[0], v[1], v[2]));
                hi.max(new Vector3f(v[0], v[1], v[2]));
            }
            // the ends lie along the longest local axis
            Vector3f ext = new Vector3f(hi).sub(lo);
            // Ties go to x, then y.
            int axis = ext.x >= ext.y && ext.x >= ext.z ? 0 : ext.y >= ext.z ? 1 : 2;
            // the smaller cross-section extent in world units sets the tether width
            float cross = Math.min(axis == 0 ? ext.y : ext.x, axis == 2 ? ext.y : ext.z)
                * w.getScale(new Vector3f()).x;
            // A cross of 0.26 maps to width 1; anything under 0.104 is held at 0.4.
            float thick = Math.max(0.4f, cross / 0.26f);
            for (int end = 0; end < 2; end++) {
                Vector3f attach = new Vector3f(lo).add(hi).mul(0.5f);
                attach.setComponent(axis, end == 0 ? lo.get(axis) : hi.get(axis));
                Vector3f world = w.transformPosition(new Vector3f(attach));
                // an end already holding an endpoint tether needs no other
                if (tips.stream().anyMatch(p -> p.distance(world) < 0.5f)) continue;
                // nearest point on any other part's bounds
                float best = Float.MAX_VALUE; Obstacle hit = null; Vector3f fixed = null;
                for (Obstacle o : obstacles) {
                    if (o.node() == mesh.node()) continue;
                    Vector3f probe = o.inverse().transformPosition(new Vector3f(world));
                    Vector3f nearest = new Vector3f(Math.max(o.lo().x, Math.min(probe.x, o.hi().x)),
                        Math.max(o.lo().y, Math.min(probe.y, o.hi().y)), Math.max(o.lo().z, Math.min(probe.z, o.hi().z)));
                    float d = o.world().transformPosition(new Vector3f(nearest)).distance(world);
                    if (d < best) { best = d; hit = o; fixed = nearest; }
                }
                for (Vector3f[] seg : lattice) {
                    Vector3f d = new Vector3f(seg[1]).sub(seg[0]);
                    float t = Math.max(0, Math.min(1, new Vector3f(world).sub(seg[0]).dot(d) / d.lengthSquared()));
                    best = Math.min(best, new Vector3f(d).mul(t).add(seg[0]).distance(world));
                }
                // best now covers the lattice too: tethers are made only for gaps over 0.35 and
                // under 2.5.
                if (!(best > 0.35f && best < 2.5f)) continue;
                // When the lattice was nearer, hit still names the nearest part, so the tether
                // goes to that part.
                if (hit == null || hit.node() == mesh.node()) continue;
                tethers.add(new Tether(mesh.node(), attach, hit.node(), fixed, null, false, thick, 1f));
            }
        }

        // Palms clear of other groups' arms and of the lattice reach for the nearest clear core node,
        // or failing that for a nearby arm of another group.
        for (PerfectionRig.Mesh mesh : rig.meshes) {
            String plate = rig.nodes[mesh.node()].name();
            if (!plate.endsWith("| palm")) continue;
            Matrix4f pw = rest.world[mesh.node()];
            if (pw.getScale(new Vector3f()).lengthSquared() < 1e-7) continue;
            Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
            for (PerfectionRig.Face f : mesh.faces()) for (float[] v : f.vertices()) {
                lo.min(new Vector3f(v[0], v[1], v[2]));
                hi.max(new Vector3f(v[0], v[1], v[2]));
            }
            Vector3f local = new Vector3f(lo).add(hi).mul(0.5f);
            Vector3f plateWorld = pw.transformPosition(new Vector3f(local));
            // Throws if a name ending in "| palm" somehow lacked '|' is impossible here, so the
            // prefix up to '|' is always found and names the palm's group.
            String group = plate.substring(0, plate.indexOf('|'));
            float best = Float.MAX_VALUE; Obstacle arm = null; Vector3f fixed = null;
            for (Obstacle o : obstacles) {
                String owner = rig.nodes[o.node()].name();
                boolean cousin = owner.contains("shaft") || owner.contains("forearm");
                // Arms of the palm's own group are not considered.
                if (!cousin || owner.startsWith(group)) continue;
                Vector3f probe = o.inverse().transformPosition(new Vector3f(plateWorld));
                Vector3f nearest = new Vector3f(Math.max(o.lo().x, Math.min(probe.x, o.hi().x)),
                    Math.max(o.lo().y, Math.min(probe.y, o.hi().y)), Math.max(o.lo().z, Math.min(probe.z, o.hi().z)));
                float d = o.world().transformPosition(new Vector3f(nearest)).distance(plateWorld);
                if (d < best) { best = d; arm = o; fixed = nearest; }
            }
            float plateGap = Float.MAX_VALUE;
            for (Vector3f[] seg : lattice) {
                Vector3f d = new Vector3f(seg[1]).sub(seg[0]);
                float t = Math.max(0, Math.min(1, new Vector3f(plateWorld).sub(seg[0]).dot(d) / d.lengthSquared()));
                plateGap = Math.min(plateGap, new Vector3f(d).mul(t).add(seg[0]).distance(plateWorld));
            }
            if (best < 0.6f || plateGap < 0.6f) continue; // an arm or the lattice already touches it
            ArrayList<Vector3f> order = new ArrayList<>(nodes.values());
            order.sort(Comparator.comparingDouble(q -> q.distanceSquared(plateWorld)));
            Vector3f target = null;
            // Up to 24 candidates are tried, twice the endpoint search; if none is clear there is
            // no fallback to the nearest.
            for (int i = 0; i < Math.min(24, order.size()); i++) {
                if (!obstructed(plateWorld, order.get(i), 1f)) {
                    target = order.get(i);
                    break;
                }
            }
            if (target != null) {
                tethers.add(new Tether(mesh.node(), local, -1, null, new Vector3f(target), true, 0.65f, 0.8f));
            } else if (arm != null && best < 2.4f) {
                tethers.add(new Tether(mesh.node(), local, arm.node(), fixed, null, false, 0.65f, 1f));
            }
        }

        buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        BufferUploader.m_231208_();
    }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    private boolean obstructed(Vector3f a, Vector3f b, float skip) {
        Vector3f d = new Vector3f(b).sub(a);
        float length = d.length();
        if (length < 1e-4) return false;
        d.div(length);
        // The first skip units from a are ignored, so a segment starting on or inside a part can
        // leave it.
        Vector3f start = new Vector3f(d).mul(Math.min(skip, length)).add(a);
        Vector3f p = new Vector3f(), q = new Vector3f();
        for (Obstacle o : obstacles) {
            o.inverse().transformPosition(p.set(start));
            o.inverse().transformPosition(q.set(b));
            // a world-space margin of 0.3 expressed in the obstacle's local units
            float skin = 0.3f * o.inverse().getScale(new Vector3f()).x;
            float t0 = 0f, t1 = 1f;
            boolean clear = false;
            for (int axis = 0; axis < 3; axis++) {
                float pa = p.get(axis), pd = q.get(axis) - pa, h0 = o.lo().get(axis) - skin, h1 = o.hi().get(axis) + skin;
                // A segment parallel to a slab either lies outside it entirely or is unconstrained
                // on that axis.
                if (Math.abs(pd) < 1e-6) {
                    if (pa < h0 || pa > h1) { clear = true; break; }
                    continue;
                }
                float ta = (h0 - pa) / pd, tb = (h1 - pa) / pd;
                if (ta > tb) { float s = ta; ta = tb; tb = s; }
                t0 = Math.max(t0, ta);
                t1 = Math.min(t1, tb);
                // The segment's slab intervals do not overlap, so it misses this box.
                if (t0 > t1) { clear = true; break; }
            }
            // Any single box hit blocks the link.
            if (!clear) return true;
        }
        return false;
    }

    private static double area(PerfectionRig.Face face) {
        // parallelogram spanned by the first vertex's two edges
        float[][] v = face.vertices();
        Vector3f u = new Vector3f(v[1][0] - v[0][0], v[1][1] - v[0][1], v[1][2] - v[0][2]);
        Vector3f w = new Vector3f(v[3][0] - v[0][0], v[3][1] - v[0][1], v[3][2] - v[0][2]);
        return u.cross(w).length();
    }

    // A shaft stretched between two points, optionally with a pair of hands at its middle, emitted
    // into the static buffer and recorded as parts.
    private void link(BufferBuilder b, Vector3f a, Vector3f c, PerfectionRig.Face[] shaft, PerfectionRig.Face[] hand, boolean eighth, float elbow) {
        link(b, a, c, shaft, hand, eighth, elbow, 0.65f);
    }
    private void link(BufferBuilder b, Vector3f a, Vector3f c, PerfectionRig.Face[] shaft, PerfectionRig.Face[] hand, boolean eighth, float elbow, float thickness) {
        Vector3f delta = new Vector3f(c).sub(a);
        float length = delta.length();
        Quaternionf rotation = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), delta.normalize());
        // The link's shaft reuses the same +Y unit-length mapping as tethers.
        Matrix4f transform = new Matrix4f().translation(a).rotate(rotation).scale(thickness, length, thickness);
        // Hands share their shaft's depth so the whole link fades together.
        float depth = a.lerp(c, 0.5f, new Vector3f()).distance(0f, 4.4f, 4.7f);
        parts.add(part(shaft, transform, depth));
        PerfectionRenderer.emit(b, shaft, transform, 1f);
        if (eighth) {
            Vector3f elbowAt = a.lerp(c, 0.5f, new Vector3f());
            float size = 0.24f * elbow;
            Matrix4f upper = new Matrix4f().translation(elbowAt).rotate(rotation)
                .translate(0f, -0.52f, 0f).scale(size);
            PerfectionRenderer.emit(b, hand, upper, 1f);
            parts.add(part(hand, upper, depth));
            // Same mirrored pair as knuckle tethers in tethers().
            Matrix4f lower = new Matrix4f().translation(elbowAt).rotate(rotation).rotateZ((float) Math.PI)
                .translate(0f, -0.52f, 0.1f).scale(size);
            PerfectionRenderer.emit(b, hand, lower, 1f);
            parts.add(part(hand, lower, depth));
        }
    }

    @Override
    public void close() { buffer.close(); }
}
