/*
 * Loads the Agito mesh, materials, bone animation clips and tail rig from one JSON resource, and
 * rejects malformed data with IOException. Each frame, the animation method blends idle, walk or
 * sprint with an optional death, guard or attack clip into one matrix per bone in pose. It then
 * has AgitoTailMotion bend the tail-weighted vertices into each part's animated array. Drawing
 * reads pose and animated, so animation must run before rendering in the same frame. The base pass
 * draws only while the renderer has placed a buffer source in buffers, and the glow pass redraws
 * emissive materials at full brightness with a slight outward offset.
 */
package com.obsadex.jujutsuslop.client.agito;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.tenshadows.AgitoEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Agito mesh loaded from JSON, with skeletal clips, tail deformation and emissive material glow. */
public final class AgitoModel extends EntityModel<AgitoEntity> {
	/**
	 * glow and glowTexture feed the glow pass; for non-emissive materials glowTexture is just the
	 * base texture and the glow pass skips them. color and glow are read as four channels, the
	 * fourth scaling alpha.
	 */
	private record Material(ResourceLocation texture, float[] color, boolean emissive, float[] glow, ResourceLocation glowTexture) {
	}

	/**
	 * vertices holds triangles of three vertices, eight floats each: position at 0 to 2, normal at
	 * 5 to 7, and two values at 3 to 4 that deformation copies unchanged. animated is the same
	 * array as vertices when there are no tail weights, otherwise a copy the tail rewrites every
	 * frame.
	 */
	private record Part(int bone, int material, float[] vertices, float[] tailWeights, float[] animated) {
	}

	private record Clip(float length, boolean loop, Matrix4f[][] frames) {
		Matrix4f sample(float seconds, int bone, Matrix4f out) {
			// Looping time wraps into 0 to length even for negative input: seconds -0.5 with
			// length 2 gives -0.5 % 2 = -0.5, plus 2 is 1.5, and mod 2 stays 1.5.
			float time = loop ? ((seconds % length) + length) % length : Mth.m_14036_(seconds, 0.0f, length);
			float position = time / length * (frames.length - 1);
			// The cap keeps frame + 1 in range when time equals length: with 5 frames, position 4
			// gives frame 3 and lerp factor 1, landing exactly on the last frame. It needs at
			// least two frames, which clip() enforces.
			int frame = Math.min((int) position, frames.length - 2);
			return out.set(frames[frame][bone]).lerp(frames[frame + 1][bone], position - frame);
		}
	}

	private final List<Material> materials = new ArrayList<>();
	private final List<Part> parts = new ArrayList<>();
	/**
	 * One current matrix per bone, overwritten by every m_6973_ call and read by draw.
	 */
	private final Matrix4f[] pose;
	private final Map<String, Clip> clips = new HashMap<>();
	private final Clip idle, walk, sprint;
	/**
	 * Temporary that holds each second sample before it is blended into pose.
	 */
	private final Matrix4f scratch = new Matrix4f();
	private final AgitoTailMotion tail;
	/**
	 * Set by AgitoRenderer only for the span of its render call; m_7695_ draws nothing while it is
	 * null.
	 */
	MultiBufferSource buffers;

	public AgitoModel(ResourceManager resources) throws IOException {
		JsonObject root;
		try (BufferedReader reader = resources.m_215593_(new ResourceLocation("jujutsuslop", "models/entity/agito.mesh.json")).m_215508_()) {
			root = JsonParser.parseReader(reader).getAsJsonObject();
		}
		if (!"jslop.agito_mesh.v1".equals(root.get("format").getAsString()))
			throw new IOException("Unknown Agito mesh format");
		JsonObject rig = root.getAsJsonObject("tail_motion");
		JsonArray joints = rig.getAsJsonArray("joints");
		float[][] pivots = new float[joints.size()][];
		for (int i = 0; i < pivots.length; i++)
			pivots[i] = array(joints.get(i).getAsJsonArray());
		// AgitoTailMotion validates joints and period itself and throws IllegalArgumentException,
		// not IOException.
		tail = new AgitoTailMotion(pivots, rig.get("period").getAsFloat());
		// The bone count comes only from the length of the bones array, whose entries are never
		// read; every part bone index and every animation frame is checked against it.
		int count = root.getAsJsonArray("bones").size();
		pose = new Matrix4f[count];
		for (int i = 0; i < count; i++)
			pose[i] = new Matrix4f();

		for (JsonElement element : root.getAsJsonArray("materials")) {
			JsonObject m = element.getAsJsonObject();
			ResourceLocation texture = new ResourceLocation(m.get("texture").getAsString());
			resources.m_215593_(texture);
			boolean emissive = m.get("emissive").getAsBoolean();
			// emissive_texture is only required when emissive is true.
			ResourceLocation glowTexture = emissive ? new ResourceLocation(m.get("emissive_texture").getAsString()) : texture;
			resources.m_215593_(glowTexture);
			materials.add(new Material(texture, array(m.getAsJsonArray("color")), emissive,
					array(m.getAsJsonArray("glow_color")), glowTexture));
		}
		for (JsonElement element : root.getAsJsonArray("parts")) {
			JsonObject p = element.getAsJsonObject();
			int bone = p.get("bone").getAsInt();
			int material = p.get("material").getAsInt();
			float[] v = array(p.getAsJsonArray("vertices"));
			// Vertex data must be whole triangles: multiples of 24 floats, three vertices of
			// eight.
			if (bone < 0 || bone >= count || material < 0 || material >= materials.size() || v.length == 0 || v.length % 24 != 0)
				throw new IOException("Invalid Agito part");
			float[] weights = p.has("tail_weights") ? array(p.getAsJsonArray("tail_weights")) : null;
			if (weights != null) {
				// One weight per vertex, e.g. 48 floats means 6 vertices and 6 weights; the 0 to
				// 15 range matches the sixteen tail poses.
				if (weights.length != v.length / 8) throw new IOException("Agito tail weight count mismatch");
				for (float weight : weights) if (weight < 0 || weight > 15) throw new IOException("Agito tail weight outside joint palette");
			}
			parts.add(new Part(bone, material, v, weights, weights == null ? v : v.clone()));
		}
		for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("animations").entrySet())
			clips.put(entry.getKey(), clip(entry.getValue().getAsJsonObject(), count));
		// Checking these names here lets the animation method fetch death and guard without null
		// checks.
		for (String required : List.of("idle", "walk", "sprint", "death", "guard", "punch_right", "punch_left"))
			if (!clips.containsKey(required)) throw new IOException("Missing Agito animation: " + required);
		idle = clips.get("idle");
		walk = clips.get("walk");
		sprint = clips.get("sprint");
		if (parts.isEmpty()) throw new IOException("Empty Agito mesh");
	}

	private static float[] array(JsonArray array) throws IOException {
		float[] out = new float[array.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = array.get(i).getAsFloat();
			if (!Float.isFinite(out[i])) throw new IOException("Nonfinite Agito data");
		}
		return out;
	}

	private static Clip clip(JsonObject object, int bones) throws IOException {
		JsonArray frameArray = object.getAsJsonArray("frames");
		Matrix4f[][] frames = new Matrix4f[frameArray.size()][bones];
		if (frameArray.size() < 2) throw new IOException("Missing Agito animation frames");
		for (int f = 0; f < frames.length; f++) {
			JsonArray boneArray = frameArray.get(f).getAsJsonArray();
			if (boneArray.size() != bones) throw new IOException("Agito animation bone mismatch");
			for (int b = 0; b < bones; b++) {
				float[] v = array(boneArray.get(b).getAsJsonArray());
				if (v.length != 16) throw new IOException("Invalid Agito matrix");
				// JOML reads the 16 floats in column-major order.
				frames[f][b] = new Matrix4f().set(v);
			}
		}
		float length = object.get("length").getAsFloat();
		// A positive length keeps the division in Clip.sample defined.
		if (length <= 0 || !Float.isFinite(length)) throw new IOException("Invalid clip duration");
		return new Clip(length, object.get("loop").getAsBoolean(), frames);
	}

	@Override
	public void m_6973_(AgitoEntity entity, float swing, float amount, float age, float yaw, float pitch) {
		// Locomotion weight rises three times faster than amount and is then smoothed by 3b² -
		// 2b³: b = 0.25 gives 0.0625 × 2.5 = 0.15625, while b = 0.5 stays 0.5.
		float blend = Mth.m_14036_(amount * 3.0f, 0.0f, 1.0f);
		blend = blend * blend * (3.0f - 2.0f * blend);
		// age minus the entity's f_19797_ gives the fraction between ticks, used to smooth the
		// death and attack timers.
		float partial = Mth.m_14036_(age - entity.f_19797_, 0.0f, 1.0f);
		float attackAge = entity.attackAge(partial);
		Clip special = null;
		float specialTime = 0.0f;
		float weight = 1.0f;
		// Only one special clip is applied, chosen in this order: death while f_20919_ is
		// positive, then guard when m_21254_() is true (held at its one-second pose), then an
		// attack while attackAge lies in 0 to 0.62.
		if (entity.f_20919_ > 0) {
			special = clips.get("death");
			// Death time converts ticks at 20 per second, e.g. f_20919_ 10 with partial 0.5
			// samples 0.525 s.
			specialTime = (entity.f_20919_ + partial) / 20.0f;
		} else if (entity.m_21254_()) {
			special = clips.get("guard");
			specialTime = 1.0f;
		} else if (attackAge >= 0 && attackAge < 0.62f) {
			special = clips.get(entity.attackClip());
			specialTime = attackAge;
			// The attack fades in over its first 0.06 s and out over its last 0.12 s, each factor
			// passed through m_14036_ with bounds 0 and 1; e.g. at 0.56 the fall-off term is 0.06
			// / 0.12 = 0.5.
			weight = Mth.m_14036_(attackAge / 0.06f, 0.0f, 1.0f) * Mth.m_14036_((0.62f - attackAge) / 0.12f, 0.0f, 1.0f);
		}
		// Layer order matters: idle is the base, locomotion is blended over it, and the special
		// clip goes last so that, by its weight, it overrides both.
		for (int b = 0; b < pose.length; b++) {
			idle.sample(age / 20.0f, b, pose[b]);
			(entity.m_20142_() ? sprint : walk).sample(age / 20.0f, b, scratch);
			pose[b].lerp(scratch, blend);
			if (special != null) {
				special.sample(specialTime, b, scratch);
				pose[b].lerp(scratch, weight);
			}
		}
		// Tail sway runs at strength 1 while alive and during death is scaled by 1 minus the death
		// time, e.g. 10 ticks gives 0.5.
		tail.update(age / 20.0f, entity.f_20919_ > 0 ? Mth.m_14036_(1.0f - ((entity.f_20919_ + partial) / 20.0f), 0.0f, 1.0f) : 1.0f);
		for (Part part : parts)
			if (part.tailWeights != null)
				tail.deform(part.vertices, part.tailWeights, part.animated);
	}

	@Override
	public void m_7695_(com.mojang.blaze3d.vertex.PoseStack stack, com.mojang.blaze3d.vertex.VertexConsumer ignored,
			int light, int overlay, float r, float g, float b, float a) {
		// The supplied consumer is ignored because each part fetches its own render type from
		// buffers.
		if (buffers != null)
			draw(stack, buffers, light, overlay, r, g, b, a, false);
	}

	public void renderGlow(com.mojang.blaze3d.vertex.PoseStack stack, MultiBufferSource buffers) {
		// Glow uses the packed light 0xF000F0 and an untinted white color.
		draw(stack, buffers, 0xF000F0, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f, true);
	}

	private void draw(com.mojang.blaze3d.vertex.PoseStack stack, MultiBufferSource buffers,
			int light, int overlay, float r, float g, float b, float alpha, boolean glow) {
		stack.m_85836_();
		// Lifts the whole mesh by 1.501 before any bone matrix applies; the outer push and pop
		// keep this from leaking to the caller.
		stack.m_85837_(0.0, 1.501, 0.0);
		for (Part part : parts) {
			Material mat = materials.get(part.material);
			if (glow && !mat.emissive) continue;
			float[] c = glow ? mat.glow : mat.color;
			// Glow parts draw glowTexture through a different render type from the base pass.
			VertexConsumer out = buffers.m_6299_(glow ? RenderType.m_110488_(mat.glowTexture) : RenderType.m_110458_(mat.texture));
			stack.m_85836_();
			stack.m_252931_(pose[part.bone]);
			// Normals take the inverse transpose of the bone's 3×3 part so non-uniform scale does
			// not skew them; a near-zero determinant has no inverse, so the part is skipped and
			// its push popped to keep the stack balanced.
			Matrix3f normal = new Matrix3f(pose[part.bone]);
			if (Math.abs(normal.determinant()) < 1.0e-8f) { stack.m_85849_(); continue; }
			stack.m_85850_().m_252943_().mul(normal.invert().transpose());
			PoseStack.Pose p = stack.m_85850_();
			float[] v = part.animated;
			// Glow vertices move 0.00012 along their normal so the glow shell sits just outside
			// the base surface.
			float offset = glow ? 0.00012f : 0.0f;
			// Each triangle is emitted as a quad with its last vertex repeated.
			for (int tri = 0; tri < v.length; tri += 24)
				for (int k = 0; k < 4; k++) {
					// k = 0 to 3 maps to vertices 0, 1, 2, 2; for tri = 24 this reads offsets 24,
					// 32, 40, 40.
					int i = tri + Math.min(k, 2) * 8;
					// Emissive materials get 0xF000F0 light in the base pass too; the material
					// color is multiplied by the tint, and alpha by the fourth color channel.
					out.m_252986_(p.m_252922_(), v[i] + v[i + 5] * offset,
							v[i + 1] + v[i + 6] * offset, v[i + 2] + v[i + 7] * offset)
							.m_85950_(c[0] * r, c[1] * g, c[2] * b, alpha * c[3]).m_7421_(v[i + 3], v[i + 4])
							.m_86008_(overlay).m_85969_(mat.emissive ? 0xF000F0 : light)
							.m_252939_(p.m_252943_(), v[i + 5], v[i + 6], v[i + 7]).m_5752_();
				}
			stack.m_85849_();
		}
		stack.m_85849_();
	}
}
