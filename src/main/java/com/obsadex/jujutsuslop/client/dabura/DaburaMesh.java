/*
 * Loads a triangle mesh from a JSON resource once, checks it, and keeps it as per-bone arrays of
 * packed vertex data to draw on a player model's bones. The constructor turns each component into
 * a Part whose floats are ready for drawing. render chooses which parts to draw, applies each
 * bone's transform on a pushed pose, and passes the floats to draw, which writes them to a vertex
 * consumer. A part's material index selects a base texture and, where one exists, an emissive
 * texture drawn as a second pass over the same triangles.
 */
package com.obsadex.jujutsuslop.client.dabura;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Vector3f;

final class DaburaMesh {
    static final ResourceLocation HEAD = texture("dabura_head");
    /**
     * BASE and GLOW are indexed by the same material number. The third material has no emissive
     * texture, so GLOW holds null there and render skips the second pass.
     */
    private static final ResourceLocation[] BASE = {HEAD, texture("dabura_body"), texture("dabura_hair")};
    private static final ResourceLocation[] GLOW = {texture("dabura_head_emissive"), texture("dabura_body_emissive"), null};
    /**
     * The only bone names the constructor accepts; render maps each of them to a model part.
     */
    private static final Set<String> BONES = Set.of("head", "torso", "left_arm", "right_arm", "left_leg", "right_leg");
    private final List<Part> parts;

    /**
     * vertices holds 24 floats per triangle: three corners, each as x, y, z, u, v, nx, ny, nz.
     */
    private record Part(String bone, int material, float[] vertices) {}

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("jujutsuslop", "textures/entity/dabura/" + name + ".png");
    }

    /**
     * A wrong format, an unknown bone, an out-of-range material, a near-zero-area triangle, a
     * non-finite value or an empty component list all throw IOException, so no mesh is built from
     * partly valid data.
     */
    DaburaMesh(ResourceManager resources) throws IOException {
        ResourceLocation location = new ResourceLocation("jujutsuslop", "models/entity/dabura.mesh.json");
        List<Part> loaded = new ArrayList<>();
        try (BufferedReader reader = resources.m_215593_(location).m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!"typemine.character_mesh.v1".equals(root.get("format").getAsString()))
                throw new IOException("Unsupported Dabura mesh format");
            for (JsonElement item : root.getAsJsonArray("components")) {
                JsonObject part = item.getAsJsonObject();
                String bone = part.get("bone").getAsString();
                int material = part.get("material").getAsInt();
                if (!BONES.contains(bone) || material < 0 || material >= BASE.length)
                    throw new IOException("Invalid Dabura bone or material");
                JsonArray points = part.getAsJsonArray("vertices");
                JsonArray triangles = part.getAsJsonArray("triangles");
                // Sized exactly at 3 corners × 8 floats per triangle; a component with 10
                // triangles gets 240 floats, and offset ends at 240.
                float[] packed = new float[triangles.size() * 24];
                int offset = 0;
                for (JsonElement triangleElement : triangles) {
                    JsonObject triangle = triangleElement.getAsJsonObject();
                    JsonArray indices = triangle.getAsJsonArray("vertices");
                    JsonArray uvs = triangle.getAsJsonArray("uv");
                    // Corners are read in the order 0, 2, 1. Negating y below is a reflection,
                    // which reverses winding, and swapping two corners reverses it back, so the
                    // cross-product normal keeps the same side of the face as in the source.
                    int[] order = {0, 2, 1};
                    Vector3f[] corners = new Vector3f[3];
                    for (int corner = 0; corner < 3; corner++) {
                        JsonArray point = points.get(indices.get(order[corner]).getAsInt()).getAsJsonArray();
                        // Source coordinates are divided by 16 and y is negated, so a point at (8,
                        // 16, 0) becomes (0.5, -1, 0).
                        corners[corner] = new Vector3f(point.get(0).getAsFloat() / 16F,
                                -point.get(1).getAsFloat() / 16F, point.get(2).getAsFloat() / 16F);
                    }
                    Vector3f normal = new Vector3f(corners[1]).sub(corners[0])
                            .cross(new Vector3f(corners[2]).sub(corners[0]));
                    // Checks the squared cross-product length, so near-zero-area triangles are
                    // rejected before normalize would divide by almost nothing.
                    if (normal.lengthSquared() < 1.0E-14F) throw new IOException("Degenerate Dabura triangle");
                    normal.normalize();
                    // All three corners share the one face normal, and UVs are read in the same 0,
                    // 2, 1 order so each UV stays with its corner.
                    for (int corner = 0; corner < 3; corner++) {
                        JsonArray uv = uvs.get(order[corner]).getAsJsonArray();
                        for (float value : new float[]{corners[corner].x, corners[corner].y, corners[corner].z,
                                uv.get(0).getAsFloat(), uv.get(1).getAsFloat(), normal.x, normal.y, normal.z}) {
                            if (!Float.isFinite(value)) throw new IOException("Invalid Dabura vertex");
                            packed[offset++] = value;
                        }
                    }
                }
                loaded.add(new Part(bone, material, packed));
            }
        }
        if (loaded.isEmpty()) throw new IOException("Empty Dabura mesh");
        // Immutable copy; parts never changes after construction.
        parts = List.copyOf(loaded);
    }

    /**
     * With onlyBone null, every part whose bone is visible is drawn; with a name, only that bone's
     * parts are drawn, even if the bone is hidden. spectator limits drawing to head parts.
     */
    void render(PlayerModel<AbstractClientPlayer> model, PoseStack pose, MultiBufferSource buffers,
                int light, int overlay, String onlyBone, boolean spectator) {
        for (Part part : parts) {
            if (onlyBone != null && !part.bone.equals(onlyBone)) continue;
            if (spectator && !part.bone.equals("head")) continue;
            ModelPart bone = switch (part.bone) {
                case "head" -> model.f_102808_;
                case "torso" -> model.f_102810_;
                case "left_arm" -> model.f_102812_;
                case "right_arm" -> model.f_102811_;
                case "left_leg" -> model.f_102814_;
                // Reached only for right_leg, the one accepted name left after the other cases.
                default -> model.f_102813_;
            };
            // Hidden bones are skipped in the full draw but not when a single bone is requested,
            // which lets callers draw an arm whatever its visibility flag.
            if (!bone.f_104207_ && onlyBone == null) continue;
            // The pose is pushed before the bone transform and popped after both passes, so one
            // part's transform does not carry into the next.
            pose.m_85836_();
            bone.m_104299_(pose);
            draw(part.vertices, pose.m_85850_(), buffers.m_6299_(RenderType.m_110458_(BASE[part.material])), light, overlay, 0F);
            if (GLOW[part.material] != null) {
                // Emissive pass over the same triangles with the fixed light value 15728880 and
                // the default overlay. Each vertex is pushed 0.00012 along its normal, so this
                // layer sits just outside the base surface instead of at the same depth.
                draw(part.vertices, pose.m_85850_(),
                        buffers.m_6299_(RenderType.m_234338_(GLOW[part.material])),
                        15728880, OverlayTexture.f_118083_, 0.00012F);
            }
            pose.m_85849_();
        }
    }

    /**
     * Writes each triangle as a group of four vertices, with Math.min(k, 2) repeating the third
     * corner; for the triangle at offset 24 the reads are 24, 32, 40, 40. offset moves each
     * position along its normal, and 0 leaves it in place.
     */
    private static void draw(float[] vertices, PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float offset) {
        for (int triOffset = 0; triOffset < vertices.length; triOffset += 24) {
            for (int k = 0; k < 4; k++) {
                int index = triOffset + Math.min(k, 2) * 8;
                float nx = vertices[index + 5], ny = vertices[index + 6], nz = vertices[index + 7];
                out.m_252986_(pose.m_252922_(), vertices[index] + nx * offset,
                        vertices[index + 1] + ny * offset, vertices[index + 2] + nz * offset)
                        .m_85950_(1F, 1F, 1F, 1F)
                        .m_7421_(vertices[index + 3], vertices[index + 4])
                        .m_86008_(overlay).m_85969_(light)
                        .m_252939_(pose.m_252943_(), nx, ny, nz)
                        .m_5752_();
            }
        }
    }
}
