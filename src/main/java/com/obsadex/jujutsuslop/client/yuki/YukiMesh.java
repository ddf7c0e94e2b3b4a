/*
 * Parses a JSON character mesh into per-bone triangle batches and draws them on a PlayerModel's
 * bones. The constructor checks the format string, each component's bone name and material index,
 * and every triangle, scaling points by 1/16 with Y negated and baking a face normal into each
 * vertex; any problem aborts construction with an IOException. render walks the parts, filters
 * them by one bone or head-only, applies that bone's transform and draws the packed floats with
 * the material's texture. Parts are immutable after construction, so one instance can be rendered
 * repeatedly.
 */
package com.obsadex.jujutsuslop.client.yuki;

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

/** Yuki's player mesh, loaded from a JSON resource and attached to the player model's bones. */
final class YukiMesh {
    /**
     * Index 0 of BASE; the player renderer also returns it as its texture.
     */
    static final ResourceLocation HEAD = texture("yuki_head_hair");
    /**
     * A component's material number indexes this array, so only 0 and 1 are accepted.
     */
    private static final ResourceLocation[] BASE = {HEAD, texture("yuki_body")};
    /**
     * The only bone names a component may use; because of this, render's switch falls to its
     * default only for right_leg.
     */
    private static final Set<String> BONES = Set.of("head", "hair_back", "torso", "left_arm", "right_arm", "left_leg", "right_leg");

    private static ResourceLocation texture(final String id) {
        return new ResourceLocation("jujutsuslop", "textures/entity/yuki/" + id + ".png");
    }

    /**
     * vertices holds 24 floats per triangle, 8 per corner in the order x, y, z, u, v, nx, ny, nz.
     */
    private record Part(String bone, int material, float[] vertices) {}

    private final List<Part> parts;

    YukiMesh(final ResourceManager manager) throws IOException {
        final ResourceLocation resource = new ResourceLocation("jujutsuslop", "models/entity/yuki.mesh.json");
        // Each texture location goes to the manager before parsing and the result is discarded, so
        // only an exception from that call affects construction.
        for (final ResourceLocation texture : BASE) {
            manager.m_215593_(texture);
        }
        final List<Part> loaded = new ArrayList<>();
        try (BufferedReader reader = manager.m_215593_(resource).m_215508_()) {
            final JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!"typemine.character_mesh.v1".equals(root.get("format").getAsString())) {
                throw new IOException("Unsupported Yuki mesh format");
            }
            for (final JsonElement item : root.getAsJsonArray("components")) {
                final JsonObject part = item.getAsJsonObject();
                final String bone = part.get("bone").getAsString();
                final int material = part.get("material").getAsInt();
                if (!BONES.contains(bone) || material < 0 || material >= BASE.length) {
                    throw new IOException("Invalid Yuki bone or material");
                }
                final JsonArray points = part.getAsJsonArray("vertices");
                final JsonArray triangles = part.getAsJsonArray("triangles");
                // Sized up front at 24 floats per triangle; a component with no triangles yields
                // an empty array and is still kept.
                final float[] packed = new float[triangles.size() * 24];
                int offset = 0;
                for (final JsonElement t : triangles) {
                    final JsonObject tri = t.getAsJsonObject();
                    final JsonArray indices = tri.getAsJsonArray("vertices");
                    final JsonArray uvs = tri.getAsJsonArray("uv");
                    final int[] order = {0, 2, 1}; // Y is flipped below, so the winding is reversed.
                    final Vector3f[] v = new Vector3f[3];
                    for (int k = 0; k < 3; k++) {
                        final JsonArray p = points.get(indices.get(order[k]).getAsInt()).getAsJsonArray();
                        // Points are divided by 16 and Y is negated: [8, 24, -4] becomes (0.5,
                        // -1.5, -0.25).
                        v[k] = new Vector3f(p.get(0).getAsFloat() / 16f, -p.get(1).getAsFloat() / 16f, p.get(2).getAsFloat() / 16f);
                    }
                    // Cross product of the two edges from the first reordered corner; its length
                    // is twice the triangle's area, so collinear or repeated corners give zero.
                    final Vector3f normal = new Vector3f(v[1]).sub(v[0]).cross(new Vector3f(v[2]).sub(v[0]));
                    // The squared length is compared, so the cutoff on the normal's length itself
                    // is 1e-7.
                    if (normal.lengthSquared() < 1.0e-14f) {
                        throw new IOException("Degenerate Yuki triangle");
                    }
                    normal.normalize();
                    for (int k = 0; k < 3; k++) {
                        // UVs are read in the same reversed order as the points so each corner
                        // keeps its own texture pair.
                        final JsonArray uv = uvs.get(order[k]).getAsJsonArray();
                        for (final float value : new float[]{v[k].x, v[k].y, v[k].z, uv.get(0).getAsFloat(),
                                uv.get(1).getAsFloat(), normal.x, normal.y, normal.z}) {
                            // Positions, UVs and the normal are all checked, so NaN or infinite
                            // input is rejected before it is packed.
                            if (!Float.isFinite(value)) {
                                throw new IOException("Invalid Yuki vertex");
                            }
                            packed[offset++] = value;
                        }
                    }
                }
                loaded.add(new Part(bone, material, packed));
            }
        }
        // Only a file with no components reaches this; components with zero triangles still count.
        if (loaded.isEmpty()) {
            throw new IOException("Empty Yuki mesh");
        }
        parts = List.copyOf(loaded);
    }

    void render(final PlayerModel<AbstractClientPlayer> model, final PoseStack pose,
                final MultiBufferSource buffers, final int light, final int overlay,
                final String onlyBone, final boolean headOnly) {
        for (final Part part : parts) {
            // Both filters apply together: with onlyBone "left_arm" and headOnly true, nothing is
            // drawn.
            if ((onlyBone != null && !part.bone.equals(onlyBone)) || (headOnly && !part.bone.equals("head"))) {
                continue;
            }
            final ModelPart bone = switch (part.bone) {
                case "head" -> model.f_102808_;
                // hair_back shares the torso's bone and is shifted afterwards by 0.2625 along Z.
                case "torso", "hair_back" -> model.f_102810_;
                case "left_arm" -> model.f_102812_;
                case "right_arm" -> model.f_102811_;
                case "left_leg" -> model.f_102814_;
                default -> model.f_102813_;
            };
            // Hidden bones are skipped for full-body rendering; a single requested bone is
            // drawn regardless of its visibility.
            if (!bone.f_104207_ && onlyBone == null) continue;
            // This call and the one after the draw are paired for every part that gets past the
            // skips above; the continue statements come before it so the pair stays balanced.
            pose.m_85836_();
            bone.m_104299_(pose);
            if (part.bone.equals("hair_back")) {
                pose.m_85837_(0.0, 0.0, 0.2625);
            }
            // Material was range-checked at load, so the BASE index cannot go out of bounds.
            draw(part.vertices, pose.m_85850_(), buffers.m_6299_(RenderType.m_110458_(BASE[part.material])),
                    light, overlay, 0f);
            pose.m_85849_();
        }
    }

    private static void draw(final float[] vertices, final PoseStack.Pose pose,
                             final VertexConsumer consumer, final int light, final int overlay,
                             final float normalOffset) {
        for (int base = 0; base < vertices.length; base += 24) {
            // Corners 0,1,2,3 read vertex slots 0,1,2,2, so each triangle is sent as four vertices
            // with the last one doubled.
            for (int k = 0; k < 4; k++) {
                final int i = base + Math.min(k, 2) * 8;
                final float nx = vertices[i + 5];
                final float ny = vertices[i + 6];
                final float nz = vertices[i + 7];
                consumer.m_252986_(pose.m_252922_(), vertices[i] + nx * normalOffset,
                                vertices[i + 1] + ny * normalOffset, vertices[i + 2] + nz * normalOffset)
                        .m_85950_(1f, 1f, 1f, 1f).m_7421_(vertices[i + 3], vertices[i + 4])
                        .m_86008_(overlay).m_85969_(light).m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
            }
        }
    }

}
