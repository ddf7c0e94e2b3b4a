/*
 * Loads the Sukuna character mesh from JSON into one packed float array per component, then draws
 * those arrays on the bones of a HumanoidModel. The constructor checks the format tag, bone name,
 * textures, triangle area and every number, throwing IOException on the checked failures. Each
 * triangle is stored as three vertices of eight floats. render finds the model part for each
 * component, applies its transform, and hands the array to draw with the base texture and again
 * with the emission texture if present.
 */
package com.obsadex.jujutsuslop.client.sukuna;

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

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

/** Immediate renderer for the packed triangle mesh loaded from the Sukuna mesh JSON. */
final class SukunaMesh {
    static final ResourceLocation HEAD = texture("sukuna_head_plate006");

    private static final Set<String> BONES = Set.of("body", "head", "torso", "left_arm", "right_arm", "left_leg", "right_leg");
    /**
     * vertices holds 24 floats per triangle, three vertices of x, y, z, u, v, nx, ny, nz; glow is
     * null when there is no emission texture.
     */
    private record Part(String bone, ResourceLocation texture, ResourceLocation glow, float[] vertices) {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("jujutsuslop", "textures/entity/sukuna/" + name + ".png");
    }

    private final List<Part> parts;

    SukunaMesh(ResourceManager resources) throws IOException {
        ResourceLocation location = new ResourceLocation("jujutsuslop", "models/entity/sukuna.mesh.json");
        List<Part> loaded = new ArrayList<>();
        try (BufferedReader reader = resources.m_215593_(location).m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // Any format tag other than jslop.character_mesh.v1 is rejected before components are
            // read.
            if (!"jslop.character_mesh.v1".equals(root.get("format").getAsString())) {
                throw new IOException("Unsupported Sukuna mesh format");
            }
            for (JsonElement item : root.getAsJsonArray("components")) {
                JsonObject part = item.getAsJsonObject();
                String bone = part.get("bone").getAsString();
                // Look up every referenced texture so a missing one fails the load.
                ResourceLocation base = new ResourceLocation(part.get("texture").getAsString());
                ResourceLocation glow = part.has("emission_texture") && !part.get("emission_texture").isJsonNull()
                    ? new ResourceLocation(part.get("emission_texture").getAsString()) : null;
                resources.m_215593_(base);
                if (glow != null) {
                    resources.m_215593_(glow);
                }
                // The bone check runs after the texture lookups, so a component with both a bad
                // texture and a bad bone fails on the texture.
                if (!BONES.contains(bone)) {
                    throw new IOException("Invalid Sukuna bone or material");
                }
                JsonArray points = part.getAsJsonArray("vertices");
                JsonArray triangles = part.getAsJsonArray("triangles");
                // Sized from the triangle count: 10 triangles give 240 floats, filled in order
                // through offset.
                float[] packed = new float[triangles.size() * 24];
                int offset = 0;
                for (JsonElement t : triangles) {
                    JsonObject tri = t.getAsJsonObject();
                    JsonArray indices = tri.getAsJsonArray("vertices");
                    JsonArray uvs = tri.getAsJsonArray("uv");
                    // Reading corners in order 0, 2, 1 reverses the winding, offsetting the mirror
                    // introduced by negating y below.
                    int[] order = new int[] {0, 2, 1};
                    Vector3f[] v = new Vector3f[3];
                    for (int k = 0; k < 3; k++) {
                        JsonArray point = points.get(indices.get(order[k]).getAsInt()).getAsJsonArray();
                        // Divided by 16 with y negated, so a point (8, 16, 0) becomes (0.5, -1.0,
                        // 0.0).
                        v[k] = new Vector3f(point.get(0).getAsFloat() / 16F, -point.get(1).getAsFloat() / 16F, point.get(2).getAsFloat() / 16F);
                    }
                    // Normal from the cross product of the two edges in the reordered winding; a
                    // near-zero length means no area, so the load fails rather than normalising a
                    // zero vector.
                    Vector3f normal = new Vector3f(v[1]).sub(v[0]).cross(new Vector3f(v[2]).sub(v[0]));
                    if (normal.lengthSquared() < 1.0E-14F) throw new IOException("Degenerate Sukuna triangle");
                    normal.normalize();
                    for (int k = 0; k < 3; k++) {
                        JsonArray uv = uvs.get(order[k]).getAsJsonArray();
                        // Every packed value, UVs and normals included, must be finite, so a NaN
                        // or infinity aborts the whole load.
                        for (float value : new float[] {
                            v[k].x, v[k].y, v[k].z, uv.get(0).getAsFloat(), uv.get(1).getAsFloat(),
                            normal.x, normal.y, normal.z
                        }) {
                            if (!Float.isFinite(value)) throw new IOException("Invalid Sukuna vertex");
                            packed[offset++] = value;
                        }
                    }
                }
                loaded.add(new Part(bone, base, glow, packed));
            }
        }
        if (loaded.isEmpty()) throw new IOException("Empty Sukuna mesh");
        parts = List.copyOf(loaded);
    }

    void render(HumanoidModel<?> model, PoseStack pose, MultiBufferSource buffers, int light, int overlay, String onlyBone, boolean spectator) {
        // onlyBone limits drawing to one bone's components and also draws them when the part is
        // hidden; spectator keeps only head components.
        for (Part part : parts) {
            if (onlyBone != null && !part.bone.equals(onlyBone)) continue;
            if (spectator && !part.bone.equals("head")) continue;
            // torso and body share one part, and the default arm can only be reached by right_leg,
            // since other names were rejected at load.
            ModelPart bone = switch (part.bone) {
                case "head" -> model.f_102808_;
                case "torso", "body" -> model.f_102810_;
                case "left_arm" -> model.f_102812_;
                case "right_arm" -> model.f_102811_;
                case "left_leg" -> model.f_102814_;
                default -> model.f_102813_;
            };
            if (!bone.f_104207_ && onlyBone == null) continue;
            // Each component pushes its own pose, so its bone transform and body offset do not
            // leak into the next component.
            pose.m_85836_();
            bone.m_104299_(pose);
            // body components are shifted 0.75 along y after the bone transform; torso components
            // are not.
            if (part.bone.equals("body")) pose.m_85837_(0.0D, 0.75D, 0.0D);
            draw(part.vertices, pose.m_85850_(), buffers.m_6299_(RenderType.m_110458_(part.texture)), light, overlay, 0.0F);
            if (part.glow != null) {
                // The glow pass uses full brightness 0xF000F0, a fixed overlay, and pushes
                // vertices 0.00012 along their normals so it sits just above the base surface
                // instead of fighting it in depth.
                draw(part.vertices, pose.m_85850_(), buffers.m_6299_(RenderType.m_234338_(part.glow)), 0xF000F0, OverlayTexture.f_118083_, 0.00012F);
            }
            pose.m_85849_();
        }
    }

    private static void draw(float[] vertices, PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float offset) {
        // k = 0, 1, 2, 3 reads slots tri + 0, 8, 16 and 16; offset moves each position along its
        // normal, so 0 leaves it unchanged.
        for (int tri = 0; tri < vertices.length; tri += 24) {
            for (int k = 0; k < 4; k++) { // fourth vertex repeats the third, so each quad draws one triangle
                int i = tri + Math.min(k, 2) * 8;
                float nx = vertices[i + 5], ny = vertices[i + 6], nz = vertices[i + 7];
                out.m_252986_(pose.m_252922_(), vertices[i] + nx * offset, vertices[i + 1] + ny * offset, vertices[i + 2] + nz * offset)
                    .m_85950_(1F, 1F, 1F, 1F).m_7421_(vertices[i + 3], vertices[i + 4]).m_86008_(overlay).m_85969_(light)
                    .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
            }
        }
    }
}
