/*
 * Loads a gzipped JSON hand rig once, checks that each node's parent comes before it, and poses it
 * frame by frame. get() caches the parsed rig in a static field, or records a failure so loading
 * is not retried until reset() clears both. A Pose keeps one world matrix per node and reuses it
 * across frames. evaluate() walks the nodes in array order, interpolates their sampled channels at
 * 60 frames per second and composes each local transform onto the parent's matrix. Nodes with a
 * Living record have their sampled rotation replaced by procedural sway from living().
 */
package com.obsadex.jujutsuslop.client.mahito;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Validated hand hierarchy, posed from sampled frames plus procedural motion. */
final class PerfectionRig {
    /**
     * A negative parent marks a root. Each sample row needs at least 13 floats: evaluate reads 0-2
     * as translation, 3-6 as a quaternion with w first, 7-9 as scale, and living() reads channel
     * 10 of a parent.
     */
    record Node(String name, int parent, float[][] samples, Living living) {}
    /**
     * A hand index below 8 selects the larger "halo" amplitudes. wrist is the index of the node
     * whose scale channel, divided by scale, fades the motion in.
     */
    record Living(int hand, String kind, int wrist, float scale) {}
    record Mesh(int node, Face[] faces) {}
    record Face(float[] normal, float[][] vertices) {}

    final Node[] nodes;
    final Mesh[] meshes;
    final Face[] hand;
    final Vector3f[] endpoints;
    static PerfectionRig instance;

    /**
     * Clearing both fields lets the next get() attempt the load again.
     */
    static void reset() {
        instance = null;
        failed = false;
    }

    static boolean failed;

    /**
     * Returns null after any failure: a missing resource, bad gzip data, malformed JSON, or a rig
     * rejected by the constructor.
     */
    static PerfectionRig get() {
        if (instance == null && !failed) {
            try (var stream = Minecraft.m_91087_().m_91098_().m_215595_(new ResourceLocation("jujutsuslop", "models/domain/self_embodiment.rig.json.gz"));
                 var rd = new InputStreamReader(new GZIPInputStream(stream), StandardCharsets.UTF_8)) {
                instance = new PerfectionRig(JsonParser.parseReader(rd).getAsJsonObject());
            } catch (Exception e) {
                failed = true;
                JujutsuSlop.LOGGER.error("Perfection rig unavailable; retaining native JJC hands", e);
            }
        }
        return instance;
    }

    private static float[] array(JsonArray a) {
        float[] r = new float[a.size()];
        for (int i = 0; i < r.length; i++) r[i] = a.get(i).getAsFloat();
        return r;
    }

    private static Face[] faces(JsonArray a) {
        Face[] f = new Face[a.size()];
        for (int i = 0; i < f.length; i++) {
            JsonObject o = a.get(i).getAsJsonObject();
            JsonArray v = o.getAsJsonArray("vertices");
            float[][] vs = new float[v.size()][];
            for (int j = 0; j < vs.length; j++) vs[j] = array(v.get(j).getAsJsonArray());
            f[i] = new Face(array(o.getAsJsonArray("normal")), vs);
        }
        return f;
    }

    private PerfectionRig(JsonObject data) {
        JsonArray n = data.getAsJsonArray("nodes");
        nodes = new Node[n.size()];
        for (int i = 0; i < nodes.length; i++) {
            JsonObject o = n.get(i).getAsJsonObject();
            JsonArray s = o.getAsJsonArray("samples");
            float[][] samples = new float[s.size()][];
            for (int j = 0; j < samples.length; j++) samples[j] = array(s.get(j).getAsJsonArray());
            Living living = null;
            if (o.has("living")) {
                JsonObject l = o.getAsJsonObject("living");
                living = new Living(l.get("hand").getAsInt(), l.get("kind").getAsString(), l.get("wrist").getAsInt(), l.get("scale").getAsFloat());
            }
            nodes[i] = new Node(o.get("name").getAsString(), o.get("parent").getAsInt(), samples, living);
            // Also rejects parent == i. Every node may only reference an earlier node, so evaluate
            // can read world[parent] already computed in the same pass.
            if (nodes[i].parent >= i) throw new IllegalArgumentException("Non-topological hand rig");
        }
        JsonArray m = data.getAsJsonArray("meshes");
        meshes = new Mesh[m.size()];
        for (int i = 0; i < meshes.length; i++) {
            JsonObject o = m.get(i).getAsJsonObject();
            meshes[i] = new Mesh(o.get("node").getAsInt(), faces(o.getAsJsonArray("faces")));
        }
        hand = faces(data.getAsJsonArray("hand"));
        JsonArray ends = data.getAsJsonArray("endpoints");
        endpoints = new Vector3f[ends.size()];
        for (int i = 0; i < ends.size(); i++) {
            float[] a = array(ends.get(i).getAsJsonArray());
            // Reads only the first three floats of each endpoint; shorter arrays throw.
            endpoints[i] = new Vector3f(a[0], a[1], a[2]);
        }
    }

    Pose pose() { return new Pose(); }

    final class Pose {
        final Matrix4f[] world = new Matrix4f[nodes.length];
        /**
         * Holds the interpolated 13 channels per node from the latest evaluate call.
         */
        final float[][] values = new float[nodes.length][13];
        private final Quaternionf qa = new Quaternionf();
        private final Quaternionf qb = new Quaternionf();

        Pose() {
            for (int i = 0; i < world.length; i++) world[i] = new Matrix4f();
        }

        void evaluate(double time) {
            // Converts seconds to frames and clamps negative time to 0. For example, 0.525 s gives
            // frame 31.5, so lo 31, hi 32, f 0.5. With 20 samples, lo and hi both become 19, so
            // the last frame holds.
            double frame = Math.max(0.0, time * 60.0);
            for (int i = 0; i < nodes.length; i++) {
                Node n = nodes[i];
                int lo = Math.min((int) frame, n.samples.length - 1);
                int hi = Math.min(lo + 1, n.samples.length - 1);
                float f = (float) (frame - Math.floor(frame));
                float[] a = n.samples[lo], b = n.samples[hi], v = values[i];
                for (int j = 0; j < v.length; j++) v[j] = a[j] + (b[j] - a[j]) * f;
                // JOML's set takes x, y, z, w, so the stored w at index 3 goes last.
                qa.set(a[4], a[5], a[6], a[3]);
                qb.set(b[4], b[5], b[6], b[3]);
                qa.slerp(qb, f).normalize();
                if (n.living != null) {
                    float[] r = living(n, time);
                    // rotationZYX overwrites the slerped rotation entirely, with r[0] about X,
                    // r[1] about Y and r[2] about Z.
                    qa.rotationZYX(r[2], r[1], r[0]);
                }
                Matrix4f m = world[i];
                if (n.parent >= 0) m.set(world[n.parent]); else m.identity();
                // Applies translate, then rotate, then scale, all in the parent's space.
                m.translate(v[0], v[1], v[2]).rotate(qa).scale(v[7], v[8], v[9]);
            }
        }

        private float[] living(Node n, double t) {
            PerfectionRig.Living l = n.living;
            int i = l.hand;
            boolean halo = i < 8;
            // Reads the wrist's scale channel from this pass only if the wrist index is below this
            // node's index; otherwise the value comes from the previous evaluate. A ratio of 0.725
            // gives (0.725-0.45)/0.55 = 0.5. Ratios of 0.45 or less give 0, and 1.0 or more give
            // 1.
            double w = clamp((values[l.wrist][7] / l.scale - 0.45) / 0.55, 0.0, 1.0);
            // Smoothstep easing: 0.5 stays 0.5, 0.25 becomes 0.15625.
            w = w * w * (3.0 - 2.0 * w);
            // o is an angular rate whose period in seconds is 6.1 + (hand % 7) * 0.31, so hand 3
            // gives 7.03 s. p shifts the phase by a fixed step per hand index.
            double o = 2.0 * Math.PI / (6.1 + i % 7 * 0.31), p = i * 2.39996323;
            double[] r = new double[3];
            String k = l.kind;
            if (k.equals("wrist")) {
                for (int ax = 0; ax < 3; ax++) {
                    double amp = (halo ? new double[] {4.8, 6.0, 3.2} : new double[] {1.7, 2.4, 1.3})[ax];
                    // The 0.78 and 0.22 weights sum to 1, so each axis stays within its amplitude
                    // in degrees.
                    r[ax] = rad(amp) * (0.78 * wave(t, o * (0.73 + ax * 0.16), p + ax * 0.91) + 0.22 * wave(t, o * (1.31 + ax * 0.07), p * 1.37 + ax));
                }
            } else if (k.startsWith("finger")) {
                // The character after "finger" must be a digit. Finger 1 keeps phase p, and finger
                // 3 lags by 1.28 rad.
                int finger = k.charAt(6) - '0';
                boolean base = k.endsWith("base");
                double ph = p - (finger - 1) * 0.64;
                double rate = o * (1.0 + (finger - 2.5) * 0.035);
                double amp = base ? (halo ? 6.0 : 2.2) : (halo ? 8 : 3);
                double secondary = base ? (halo ? 2.5 : 0.8) : (halo ? 3.0 : 0.7);
                // 1 + wave ranges from 0 to 2, so the primary curl goes only one way, from 0 to
                // twice amp. The secondary wave adds a smaller two-sided wobble.
                r[0] = rad(amp) * (1.0 + wave(t, rate, ph + (base ? 0.0 : -0.55))) + rad(secondary) * wave(t, rate * (base ? 1.71 : 1.57), ph + (base ? 1.1 : 0.4));
                double rest = values[n.parent][10];
                // Clamps the total curl, rest plus offset, to -3..87 degrees for bases and -2..90
                // otherwise, then removes rest so r[0] stays an offset. For example, rest 80° with
                // offset 12° on a base clamps to 87°, leaving 7°.
                r[0] = clamp(rest + r[0], rad(base ? -3.0 : -2.0), rad(base ? 87.0 : 90.0)) - rest;
                if (base) r[2] = rad(halo ? 0.85 : 0.25) * wave(t, rate * 0.79, ph + 0.5);
            } else if (k.startsWith("thumb")) {
                boolean base = k.endsWith("base");
                double amp = base ? (halo ? 3.8 : 1.3) : (halo ? 5.0 : 1.8);
                // 0.4 + wave ranges from -0.6 to 1.4, so the thumb curls mostly one way.
                r[0] = rad(amp) * (0.4 + wave(t, o * 0.83, p + (base ? 0.5 : 0.0)));
                double rest = values[n.parent][10];
                r[0] = clamp(rest + r[0], rad(-2.0), rad(90.0)) - rest;
                if (base) r[2] = rad(amp * 0.45) * wave(t, o * 0.67, p + 1.6);
            }
            // Scales all three angles by w. At w 0 the node gets a zero rotation, not its sampled
            // one.
            return new float[] {(float) (r[0] * w), (float) (r[1] * w), (float) (r[2] * w)};
        }
    }

    private static double rad(double d) { return Math.toRadians(d); }
    private static double wave(double t, double o, double p) { return Math.sin(t * o + p); }
    /**
     * If a exceeds b, the result is a.
     */
    static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
}
