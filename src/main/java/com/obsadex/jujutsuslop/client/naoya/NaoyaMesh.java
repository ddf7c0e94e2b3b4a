/*
 * Loads a character mesh from a JSON resource into per-bone triangle arrays and draws them
 * attached to the bones of a PlayerModel. The constructor checks the format tag, each component's
 * bone and material index, each triangle's area and every packed value, and throws IOException on
 * any failure, so a built instance holds at least one valid part. render picks parts by bone name
 * and spectator flag, applies each bone's transform, and hands the packed floats to draw, with the
 * texture chosen by the part's material.
 */
package com.obsadex.jujutsuslop.client.naoya;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

final class NaoyaMesh {
  static final ResourceLocation HEAD = texture("naoya_skin");
  /**
   * Indexed by a part's material, so materials must lie in 0 to 3; HEAD at index 0 is also the
   * texture the renderer reports.
   */
  private static final ResourceLocation[] BASE = {
    HEAD,
    texture("naoya_clothing"),
    texture("naoya_hakama"),
    texture("naoya_zori")
  };
  private static final Set<String> BONES = Set.of("head", "torso", "left_arm", "right_arm", "left_leg", "right_leg");
  private final List<Part> parts;

  private static ResourceLocation texture(String name) {
    return new ResourceLocation("jujutsuslop", "textures/entity/naoya/" + name + ".png");
  }

  NaoyaMesh(ResourceManager resources) throws IOException {
    ResourceLocation location = new ResourceLocation("jujutsuslop", "models/entity/naoya.mesh.json");
    for (ResourceLocation texture : BASE) {
      resources.m_215593_(texture);
    }
    List<Part> loaded = new ArrayList<>();
    try (BufferedReader reader = resources.m_215593_(location).m_215508_()) {
      JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
      if (!"typemine.character_mesh.v1".equals(root.get("format").getAsString())) {
        throw new IOException("Unsupported Naoya mesh format");
      }
      for (JsonElement item : root.getAsJsonArray("components")) {
        JsonObject part = item.getAsJsonObject();
        String bone = part.get("bone").getAsString();
        int material = part.get("material").getAsInt();
        if (!BONES.contains(bone) || material < 0 || material >= BASE.length) {
          throw new IOException("Invalid Naoya bone or material");
        }
        JsonArray points = part.getAsJsonArray("vertices");
        JsonArray triangles = part.getAsJsonArray("triangles");
        // Each triangle corner packs 8 floats: position, uv and normal.
        float[] packed = new float[triangles.size() * 24];
        // offset advances by 8 per corner, so after 2 triangles it reaches 48, which is exactly
        // the array's length.
        int offset = 0;
        for (JsonElement triangleItem : triangles) {
          JsonObject triangle = triangleItem.getAsJsonObject();
          JsonArray indices = triangle.getAsJsonArray("vertices");
          JsonArray uvs = triangle.getAsJsonArray("uv");
          // Swapped corners keep the winding correct after the Y flip below.
          int[] order = {0, 2, 1};
          Vector3f[] v = new Vector3f[3];
          for (int corner = 0; corner < 3; corner++) {
            JsonArray point = points.get(indices.get(order[corner]).getAsInt()).getAsJsonArray();
            // Coordinates are divided by 16 and Y is negated, so a point (8, 16, 0) becomes (0.5,
            // -1.0, 0.0).
            v[corner] = new Vector3f(point.get(0).getAsFloat() / 16.0f,
              -point.get(1).getAsFloat() / 16.0f,
              point.get(2).getAsFloat() / 16.0f);
          }
          // The face normal is the cross product of the two edges from corner 0, taken in the
          // swapped order, and all three corners share it, which gives flat shading.
          Vector3f normal = new Vector3f(v[1]).sub(v[0]).cross(new Vector3f(v[2]).sub(v[0]));
          // A squared length under 1e-14 means the corners are collinear or coincide, and
          // normalizing would divide by nearly zero.
          if (normal.lengthSquared() < 1.0e-14f) {
            throw new IOException("Degenerate Naoya triangle");
          }
          normal.normalize();
          for (int corner = 0; corner < 3; corner++) {
            JsonArray uv = uvs.get(order[corner]).getAsJsonArray();
            for (float value : new float[] {
                v[corner].x, v[corner].y, v[corner].z, uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                normal.x, normal.y, normal.z
            }) {
              // Rejects NaN or infinite positions, UVs or normals, whether they come from the JSON
              // or from the cross product of very large coordinates.
              if (!Float.isFinite(value)) {
                throw new IOException("Invalid Naoya vertex");
              }
              packed[offset++] = value;
            }
          }
        }
        loaded.add(new Part(bone, material, packed));
      }
    }
    if (loaded.isEmpty()) {
      throw new IOException("Empty Naoya mesh");
    }
    parts = List.copyOf(loaded);
  }

  void render(PlayerModel<AbstractClientPlayer> model, PoseStack pose, MultiBufferSource buffers,
      int light, int overlay, String onlyBone, boolean spectator) {
    for (Part part : parts) {
      // && binds tighter than ||, so a part is skipped when a specific bone was requested and this
      // is not it, or when drawing a spectator and this is not the head.
      if (onlyBone != null && !part.bone.equals(onlyBone) || spectator && !part.bone.equals("head")) {
        continue;
      }
      // The constructor limits bones to six names, so default only ever receives right_leg.
      ModelPart bone = switch (part.bone) {
        case "head" -> model.f_102808_;
        case "torso" -> model.f_102810_;
        case "left_arm" -> model.f_102812_;
        case "right_arm" -> model.f_102811_;
        case "left_leg" -> model.f_102814_;
        default -> model.f_102813_;
      };
      // When onlyBone is set, this check is bypassed, so a requested arm draws even while its
      // bone's f_104207_ is false.
      if (!bone.f_104207_ && onlyBone == null) {
        continue;
      }
      pose.m_85836_();
      bone.m_104299_(pose);
      draw(part.vertices, pose.m_85850_(), buffers.m_6299_(RenderType.m_110458_(BASE[part.material])),
        light, overlay, 0.0f);
      pose.m_85849_();
    }
  }

  private static void draw(float[] vertices, PoseStack.Pose pose, VertexConsumer out, int light,
      int overlay, float offset) {
    for (int base = 0; base < vertices.length; base += 24) {
      // Triangles go out as quads with the last corner repeated.
      for (int k = 0; k < 4; k++) {
        // Math.min(k, 2) maps k = 0..3 to corners 0, 1, 2, 2, so index runs base, base+8, base+16,
        // base+16.
        int index = base + Math.min(k, 2) * 8;
        float nx = vertices[index + 5];
        float ny = vertices[index + 6];
        float nz = vertices[index + 7];
        // Each corner is pushed along its normal by offset, and render passes 0.0f, so positions
        // go out unchanged; the colour is opaque white so the texture shows as is.
        out.m_252986_(pose.m_252922_(), vertices[index] + nx * offset,
            vertices[index + 1] + ny * offset,
            vertices[index + 2] + nz * offset)
          .m_85950_(1.0f, 1.0f, 1.0f, 1.0f)
          .m_7421_(vertices[index + 3], vertices[index + 4])
          .m_86008_(overlay)
          .m_85969_(light)
          .m_252939_(pose.m_252943_(), nx, ny, nz)
          .m_5752_();
      }
    }
  }

  private record Part(String bone, int material, float[] vertices) {}
}
