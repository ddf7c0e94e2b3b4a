/*
 * Parses a looping tail animation and hair oscillation settings from a JSON rig, throwing
 * IOException on any missing, non-finite or inconsistent value. Each sample call turns a time in
 * seconds into six oscillator weights and one matrix per tail joint, overwriting the public
 * weights and tail arrays in place, so read them after sampling. openEye and array are static
 * helpers that use no instance state.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FullRikaMotion {
  private record Joint(Vector3f translation, Quaternionf rotation, Vector3f scale) {}
  private final double period;
  private final float billow;
  private final float flutter;
  /**
   * Keyframe times in seconds, strictly increasing from 0 up to the period; samples[s][j] is joint
   * j's transform at times[s].
   */
  private final double[] times;
  private final Joint[][] samples;
  private final Vector3f translation = new Vector3f();
  private final Vector3f scale = new Vector3f();
  private final Quaternionf rotation = new Quaternionf();
  public final float[] weights = new float[6];
  public final Matrix4f[] tail;
  /**
   * Last wrapped time sampled; NaN is unequal to every value, so the first call always computes.
   */
  private double previous = Double.NaN;

  public FullRikaMotion(JsonObject rig) throws IOException {
    this(rig, 24);
  }

  public FullRikaMotion(JsonObject rig, int expectedJoints) throws IOException {
    final JsonObject hair = rig.getAsJsonObject("hair_motion");
    period = hair.get("period_seconds").getAsDouble();
    billow = hair.get("billow_strength").getAsFloat();
    flutter = hair.get("flutter_strength").getAsFloat();
    final JsonObject motion = rig.getAsJsonObject("tail_motion");
    if (!Double.isFinite(period) || period <= 0.0 || !Float.isFinite(billow) || !Float.isFinite(flutter) || motion.get("period_seconds").getAsDouble() != period) throw new IOException("Invalid Rika timing");
    final int joints = motion.get("joint_count").getAsInt();
    if (joints != expectedJoints || joints < 1 || joints > 256) throw new IOException("Unexpected Rika articulated joint count: " + joints);
    tail = new Matrix4f[joints];
    for (int i = 0; i < joints; i++) tail[i] = new Matrix4f();
    final JsonArray raw = motion.getAsJsonArray("samples");
    if (raw.size() < 2) throw new IOException("Missing tail samples");
    times = new double[raw.size()];
    samples = new Joint[times.length][joints];
    for (int s = 0; s < times.length; ++s) {
      final JsonObject sample = raw.get(s).getAsJsonObject();
      times[s] = sample.get("seconds").getAsDouble();
      if (!Double.isFinite(times[s]) || s > 0 && times[s] <= times[s - 1]) throw new IOException("Invalid tail sample times");
      final JsonArray values = sample.getAsJsonArray("joints");
      if (values.size() != joints) throw new IOException("Tail sample size mismatch");
      for (int i = 0; i < joints; i++) {
        final JsonObject joint = values.get(i).getAsJsonObject();
        final float[] p = array(joint.getAsJsonArray("translation"));
        final float[] q = array(joint.getAsJsonArray("quaternion_wxyz"));
        final float[] sc = array(joint.getAsJsonArray("scale"));
        if (p.length != 3 || sc.length != 3 || q.length != 4) throw new IOException("Invalid tail transform");
        // The file stores w first, while JOML's constructor takes x, y, z, w.
        final Quaternionf rotation = new Quaternionf(q[1], q[2], q[3], q[0]);
        // Squared lengths below 0.5 and non-positive scales are rejected; any other quaternion is
        // normalized to a unit rotation.
        if (rotation.lengthSquared() < .5F || sc[0] <= 0 || sc[1] <= 0 || sc[2] <= 0) throw new IOException("Degenerate tail transform");
        samples[s][i] = new Joint(new Vector3f(p), rotation.normalize(), new Vector3f(sc));
      }
    }
    // The keys must start at 0 and end at the period within 1e-5, so they span exactly one loop.
    if (times[0] != 0.0 || Math.abs(times[times.length - 1] - period) > 1.0e-5) throw new IOException("Incomplete tail loop");
  }

  public double period() { return period; }

  public void sample(double time) {
    // Wraps into [0, period), negatives included: with period 4, -1 gives (-1 + 4) % 4 = 3 and 4
    // gives 0.
    time = (time % period + period) % period;
    if (time == previous) return;
    previous = time;
    for (int i = 0; i < 3; ++i) {
      // Harmonics 1 to 3 of the loop, the last scaled by flutter; at time = period/4 the weights
      // are billow, 0, 0, -billow, -flutter, 0 up to rounding.
      final double phase = (double) (i + 1) * Math.PI * 2.0 * time / period;
      final float strength = i == 2 ? flutter : billow;
      weights[i * 2] = (float) Math.sin(phase) * strength;
      weights[i * 2 + 1] = (float) Math.cos(phase) * strength;
    }
    // Finds the first key at or after time, capped at the last key: keys 0, 0.5, 1.0 and time 0.75
    // give next 2, current 1 and fraction 0.5, while time 0.5 stops at next 1 with fraction 1.
    int next = 1;
    while (next < times.length - 1 && times[next] < time) ++next;
    final int current = next - 1;
    final float fraction = (float) ((time - times[current]) / (times[next] - times[current]));
    for (int i = 0; i < tail.length; ++i) {
      final Joint a = samples[current][i], b = samples[next][i];
      a.translation.lerp(b.translation, fraction, translation);
      a.scale.lerp(b.scale, fraction, scale);
      a.rotation.slerp(b.rotation, fraction, rotation);
      tail[i].translationRotateScale(translation, rotation, scale);
    }
  }

  public static boolean openEye(String requested, String active) {
    // Uses requested unless it is null or "undefined", otherwise active; true only when that
    // choice is "pure_love".
    return "pure_love".equals(requested != null && !"undefined".equals(requested) ? requested : active);
  }

  public static float[] array(JsonArray values) throws IOException {
    final float[] result = new float[values.size()];
    for (int i = 0; i < result.length; ++i) {
      result[i] = values.get(i).getAsFloat();
      if (!Float.isFinite(result[i])) throw new IOException("Nonfinite Rika mesh value");
    }
    return result;
  }

}
