/*
 * Computes sixteen tail joint matrices from a travelling sine sway and uses them to bend mesh
 * vertices according to their tail weights. update must run before deform in each frame, because
 * deform only reads the poses it leaves. Each joint matrix is its parent's matrix followed by a
 * rotation about its pivot, so bends accumulate down the chain.
 */
package com.obsadex.jujutsuslop.client.agito;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Procedural tail sway: a chain of sixteen joint poses rotated about their pivots, blended per vertex by tail weight. */
public final class AgitoTailMotion {
	private final float[][] joints;
	private final float period;
	private final Matrix4f[] poses;
	private final Vector3f tmpA = new Vector3f();
	private final Vector3f tmpB = new Vector3f();

	/**
	 * Requires exactly sixteen finite pivots of three floats and a positive, finite period; pivots
	 * are cloned, so later edits to the caller's arrays have no effect.
	 */
	public AgitoTailMotion(float[][] joints, float period) {
		if (joints.length != 16 || !Float.isFinite(period) || period <= 0)
			throw new IllegalArgumentException("Invalid Agito tail rig");
		this.joints = new float[joints.length][];
		this.period = period;
		poses = new Matrix4f[joints.length];
		for (int i = 0; i < joints.length; i++) {
			if (joints[i].length != 3) throw new IllegalArgumentException("Invalid tail joint");
			for (float value : joints[i]) if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite tail joint");
			this.joints[i] = joints[i].clone();
			poses[i] = new Matrix4f();
		}
	}

	public void update(float seconds, float strength) {
		double phase = Math.PI * 2.0 * (seconds % period) / period;
		poses[0].identity();
		for (int j = 1; j < poses.length; j++) {
			// Amplitude grows toward the tip, with yaw going from 1.05° at joint 1 to 4.2° at
			// joint 15. Each joint lags the previous one by 0.54 rad in yaw and 0.36 rad in pitch,
			// and pitch runs at twice the frequency.
			float u = (j - 1) / 14.0f;
			float yaw = (float) (Math.toRadians(4.2) * (0.25 + 0.75 * u)
					* Math.sin(phase - (j - 1) * 0.54)) * strength;
			float pitch = (float) (Math.toRadians(1.6) * (0.20 + 0.80 * u)
					* Math.sin(2.0 * phase - (j - 1) * 0.36 + 0.6)) * strength;
			float[] p = joints[j - 1];
			poses[j].set(poses[j - 1]).translate(p[0], p[1], p[2])
					.rotateY(yaw).rotateX(pitch).translate(-p[0], -p[1], -p[2]);
		}
	}

	public void deform(float[] source, float[] weights, float[] target) {
		for (int i = 0, vertex = 0; i < source.length; i += 8, vertex++) {
			float w = weights[vertex];
			// Weight 3.25 blends poses 3 and 4 by 0.25; weight 15 caps lo at 14 with blend 1,
			// giving pose 15 alone.
			int lo = Math.min(14, (int) w);
			float blend = w - lo;
			tmpA.set(source[i], source[i + 1], source[i + 2]);
			tmpB.set(tmpA);
			poses[lo].transformPosition(tmpA);
			poses[lo + 1].transformPosition(tmpB);
			tmpA.lerp(tmpB, blend);
			target[i] = tmpA.x;
			target[i + 1] = tmpA.y;
			target[i + 2] = tmpA.z;
			target[i + 3] = source[i + 3];
			target[i + 4] = source[i + 4];

			tmpA.set(source[i + 5], source[i + 6], source[i + 7]);
			tmpB.set(tmpA);
			poses[lo].transformDirection(tmpA);
			poses[lo + 1].transformDirection(tmpB);
			// Normals are renormalized because a lerp between two unit vectors can come out
			// shorter than one.
			tmpA.lerp(tmpB, blend).normalize();
			target[i + 5] = tmpA.x;
			target[i + 6] = tmpA.y;
			target[i + 7] = tmpA.z;
		}
	}
}
