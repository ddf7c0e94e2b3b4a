/*
 * Loads triangle geometry for named model bones from a JSON resource and draws it on those bones,
 * with optional per-vertex offsets animated over a looping period. The constructor checks format,
 * timing, textures and geometry and throws IOException on any problem. Each render call computes
 * six oscillator weights, deforms morphing parts through PartialRikaShadow, cancels the bone's
 * rest transform on the pose, and emits every vertex through RikaShading or straight to the
 * buffer.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

public final class PartialRikaMesh {
  private record Material(RenderType renderType) {}
  /**
   * rest holds 8 floats per vertex and 24 per triangle; morphs, when present, are six arrays of 3
   * offsets per vertex; deformed is a private copy for morphing parts and the rest array itself
   * otherwise.
   */
  private record Part(int material, float[] rest, float[][] morphs, float[] deformed) {}

  private final List<Material> materials = new ArrayList<>();
  private final Map<String, List<Part>> parts = new HashMap<>();
  /**
   * Both caches are keyed by object identity, so each GeoBone instance computes its rest matrix
   * and inverse once.
   */
  private final Map<GeoBone, Matrix4f> bind = new IdentityHashMap<>();
  private final Map<GeoBone, Matrix4f> inverseBind = new IdentityHashMap<>();
  /**
   * Scratch refilled at the start of each render call and read by every part's deform.
   */
  private final float[] weights = new float[6];
  private final float period;
  private final float billow;
  private final float flutter;

  public PartialRikaMesh(ResourceManager manager) throws IOException {
    final JsonObject root;
    try (BufferedReader reader = manager.m_215593_(
        new ResourceLocation("jujutsuslop", "models/entity/partial_rika.mesh.json")).m_215508_()) {
      root = JsonParser.parseReader(reader).getAsJsonObject();
    }
    if (!"jslop.partial_rika.v1".equals(root.get("format").getAsString())) throw new IOException("Unknown Partial Rika format");
    period = root.get("period_seconds").getAsFloat();
    billow = root.get("billow_strength").getAsFloat();
    flutter = root.get("wisp_flutter").getAsFloat();
    if (!Float.isFinite(period) || period <= 0 || !Float.isFinite(billow) || !Float.isFinite(flutter)) {
      throw new IOException("Invalid shadow timing");
    }

    for (final JsonElement value : root.getAsJsonArray("materials")) {
      final ResourceLocation texture = new ResourceLocation(value.getAsJsonObject().get("texture").getAsString());
      manager.m_215593_(texture); // Throws if the texture is missing.
      materials.add(new Material(RenderType.m_110458_(texture)));
    }
    for (final JsonElement value : root.getAsJsonArray("parts")) {
      final JsonObject object = value.getAsJsonObject();
      final float[] vertices = array(object.getAsJsonArray("vertices"));
      final int material = object.get("material").getAsInt();
      // Geometry must be whole triangles of 3 vertices × 8 floats = 24 floats, so 48 floats is two
      // triangles.
      if (vertices.length == 0 || vertices.length % 24 != 0 || material < 0 || material >= materials.size()) {
        throw new IOException("Invalid Partial Rika geometry");
      }
      final float[][] morphs;
      if (object.has("morphs")) {
        final JsonArray rawMorphs = object.getAsJsonArray("morphs");
        if (rawMorphs.size() != 6) throw new IOException("Expected six shadow bases");
        morphs = new float[6][];
        for (int i = 0; i < morphs.length; ++i) {
          morphs[i] = array(rawMorphs.get(i).getAsJsonArray());
          // One xyz offset per vertex: 24 floats (3 vertices) need 9 offsets.
          if (morphs[i].length != vertices.length / 8 * 3) throw new IOException("Shadow basis size mismatch");
        }
      } else morphs = null;
      parts.computeIfAbsent(object.get("bone").getAsString(), ignored -> new ArrayList<>())
          .add(new Part(material, vertices, morphs, morphs == null ? vertices : vertices.clone()));
    }
    if (parts.isEmpty()) throw new IOException("Empty Partial Rika mesh");
  }

  private static float[] array(JsonArray source) throws IOException {
    final float[] values = new float[source.size()];
    for (int i = 0; i < values.length; ++i) {
      values[i] = source.get(i).getAsFloat();
      if (!Float.isFinite(values[i])) throw new IOException("Nonfinite Partial Rika geometry");
    }
    return values;
  }

  /**
   * Recurses to the root and appends this bone's rest step to a copy of its parent's cached
   * matrix, so parent entries are never modified.
   */
  private Matrix4f bind(GeoBone bone) {
    final Matrix4f cached = bind.get(bone);
    if (cached != null) return cached;
    final BoneSnapshot rest = bone.getInitialSnapshot();
    final Matrix4f result = bone.getParent() == null ? new Matrix4f() : new Matrix4f(bind(bone.getParent()));
    // Units are divided by 16 to get blocks and the X offset is negated; the bone then scales and
    // rotates about its pivot, with points rotated about X first, then Y, then Z.
    result.translate(-rest.getOffsetX() / 16f, rest.getOffsetY() / 16f, rest.getOffsetZ() / 16f)
        .translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f)
        .rotateZ(rest.getRotZ()).rotateY(rest.getRotY()).rotateX(rest.getRotX())
        .scale(rest.getScaleX(), rest.getScaleY(), rest.getScaleZ())
        .translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    bind.put(bone, result);
    return result;
  }

  public void render(Entity entity, GeoBone bone, PoseStack pose, MultiBufferSource bufferSource, float partialTick,
      int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    final List<Part> owned = parts.get(bone.getName());
    if (owned == null) return;
    final RikaShading shade = RikaShading.of(entity);
    if (shade != null) shade.bone(bone.getName());

    // Loop time in seconds: with period 4 the modulus is 80 ticks, so counter 1000 and partialTick
    // 0.5 give (40 + 0.5) / 20 = 2.025.
    final double seconds = (entity.m_9236_().m_46467_() % (long) (period * 20f) + partialTick) / 20.0;
    // Same six weights as FullRikaMotion: sine and cosine of harmonics 1 to 3, the last scaled by
    // flutter.
    for (int i = 0; i < 3; ++i) {
      final double phase = (double) (i + 1) * Math.PI * 2.0 * seconds / period;
      final float strength = i == 2 ? flutter : billow;
      weights[i * 2] = (float) Math.sin(phase) * strength;
      weights[i * 2 + 1] = (float) Math.cos(phase) * strength;
    }

    // The pose is multiplied by the inverse of the bone's rest transform, cancelling it for the
    // mesh; the entry's 3x3 matrix gets the inverse-transpose of that inverse, which keeps normals
    // perpendicular under the same change.
    final Matrix4f reverse = inverseBind.computeIfAbsent(bone, value -> new Matrix4f(bind(value)).invert());
    pose.m_85836_();
    pose.m_252931_(reverse);
    pose.m_85850_().m_252943_().mul(new Matrix3f(reverse).invert().transpose());
    // The call in finally runs even if drawing throws, keeping it paired with the call made before
    // the multiply.
    try {
      for (Part part : owned) {
        if (part.morphs != null) PartialRikaShadow.deform(part.rest, part.morphs, weights, part.deformed);
        final VertexConsumer out = bufferSource.m_6299_(materials.get(part.material).renderType);
        final PoseStack.Pose entry = pose.m_85850_();
        final float[] vertices = part.deformed;
        if (shade != null) {
          final Matrix4f frame = shade.frame(entry);
          // Same 0, 1, 2, 2 corner order as below, with the frame computed once per part.
          for (int triangle = 0; triangle < vertices.length; triangle += 24) {
            for (int vertex = 0; vertex < 4; ++vertex) {
              final int i = triangle + Math.min(vertex, 2) * 8;
              shade.vertex(out, entry, frame, vertices[i], vertices[i + 1], vertices[i + 2],
                  vertices[i + 3], vertices[i + 4], vertices[i + 5], vertices[i + 6], vertices[i + 7],
                  red, green, blue, alpha, packedOverlay, packedLight);
            }
          }
        } else for (int triangle = 0; triangle < vertices.length; triangle += 24) {
          for (int vertex = 0; vertex < 4; ++vertex) {
            // Each triangle is emitted as a quad with its last corner repeated.
            final int i = triangle + Math.min(vertex, 2) * 8;
            out.m_252986_(entry.m_252922_(), vertices[i], vertices[i + 1], vertices[i + 2])
                .m_85950_(red, green, blue, alpha).m_7421_(vertices[i + 3], vertices[i + 4])
                .m_86008_(packedOverlay).m_85969_(packedLight)
                .m_252939_(entry.m_252943_(), vertices[i + 5], vertices[i + 6], vertices[i + 7]).m_5752_();
          }
        }
      }
    } finally {
      pose.m_85849_();
    }
  }
}
