/*
 * Draws the Piercing Ox from a triangle mesh read from a JSON resource, with each triangle rigidly
 * bound to one of the six root parts of ModelPiercing_Ox. The constructor validates the format,
 * the bone order, the materials and the parts, and it records each root's inverse rest transform.
 * Each animation call drives the native model and then stores, for each root, its new transform
 * times that inverse as a pose matrix. Drawing sends every part's triangles through its bone's
 * pose with its material's texture and color, and a second pass draws only the emissive materials.
 * Drawing through m_7695_ happens only while the renderer has set the buffers field.
 */
package com.obsadex.jujutsuslop.client.ox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.tenshadows.PiercingOxEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.jujutsucraft.client.model.ModelPiercing_Ox;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class PiercingOxModel extends EntityModel<PiercingOxEntity> {
    /**
     * The fourth color component multiplies alpha, and glowTexture is null for non-emissive
     * materials.
     */
    private record Material(ResourceLocation texture, float[] color, ResourceLocation glowTexture) {}
    /**
     * Vertices hold 8 floats per vertex and 24 per triangle: position, two texture coordinates,
     * then a normal.
     */
    private record Part(int bone, int material, float[] vertices) {}

    private final List<Material> materials = new ArrayList<>();
    private final List<Part> parts = new ArrayList<>();
    private final ModelPiercing_Ox<PiercingOxEntity> nativeModel;
    private final ModelPart[] roots;
    /**
     * Both arrays are indexed like roots and the mesh bone list, and pose is rewritten on every
     * animation call.
     */
    private final Matrix4f[] pose = new Matrix4f[6];
    private final Matrix4f[] bindInverse = new Matrix4f[6];
    /**
     * PiercingOxRenderer sets this only for the span of one render call. m_7695_ needs it because
     * each part requests a render type for its own material texture instead of using one passed
     * consumer.
     */
    MultiBufferSource buffers;

    public PiercingOxModel(ResourceManager resources) throws IOException {
        ModelPart rootPart = ModelPiercing_Ox.createBodyLayer().m_171564_();
        this.nativeModel = new ModelPiercing_Ox<>(rootPart);
        // This order must match the expected bone names checked below, because part bone indices
        // select from this array.
        this.roots = new ModelPart[] {
            nativeModel.head,
            nativeModel.body,
            nativeModel.LeftLeg,
            nativeModel.RightLeg,
            nativeModel.LeftArm,
            nativeModel.RightArm
        };
        for (int i = 0; i < roots.length; i++) {
            pose[i] = new Matrix4f();
            // This rest transform comes from the freshly built parts, so a root the animation
            // leaves unchanged gets an identity pose and its vertices draw as stored.
            bindInverse[i] = transform(roots[i], new Matrix4f()).invert();
        }

        JsonObject root;
        try (var reader = resources.m_215593_(new ResourceLocation("jujutsuslop", "models/entity/piercing_ox.mesh.json")).m_215508_()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (!"jslop.piercing_ox_mesh.v1".equals(root.get("format").getAsString())) {
            throw new IOException("Unknown Piercing Ox mesh format");
        }
        String[] expected = {"head", "body", "LeftLeg", "RightLeg", "LeftArm", "RightArm"};
        JsonArray bones = root.getAsJsonArray("bones");
        if (bones.size() != 6) {
            throw new IOException("Piercing Ox must have six native roots");
        }
        for (int i = 0; i < 6; i++) {
            if (!expected[i].equals(bones.get(i).getAsString())) {
                throw new IOException("Piercing Ox bone order mismatch");
            }
        }

        for (JsonElement e : root.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject();
            ResourceLocation texture = new ResourceLocation(m.get("texture").getAsString());
            resources.m_215593_(texture); // fail loudly if the texture is missing
            ResourceLocation glow = m.get("emissive").getAsBoolean()
                ? new ResourceLocation(m.get("emissive_texture").getAsString())
                : null;
            if (glow != null) {
                resources.m_215593_(glow);
            }

            float[] color = array(m.getAsJsonArray("color"));
            if (color.length != 4) {
                throw new IOException("Invalid Ox material color");
            }
            materials.add(new Material(texture, color, glow));
        }

        for (JsonElement e : root.getAsJsonArray("parts")) {
            JsonObject p = e.getAsJsonObject();
            int bone = p.get("bone").getAsInt();
            int material = p.get("material").getAsInt();
            float[] v = array(p.getAsJsonArray("vertices"));
            // For example, 48 floats (two triangles) pass, while 30 floats, a bone of 6, or a
            // material index equal to the number of materials are all rejected.
            if (bone < 0 || bone >= 6 || material < 0 || material >= materials.size() || v.length == 0 || v.length % 24 != 0) {
                throw new IOException("Invalid Ox mesh part");
            }
            parts.add(new Part(bone, material, v));
        }
        if (parts.isEmpty()) {
            throw new IOException("Empty Piercing Ox mesh");
        }
    }

    /**
     * Converts the array element by element and throws IOException on any NaN or infinite value,
     * so bad data stops loading.
     */
    private static float[] array(JsonArray a) throws IOException {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsFloat();
            if (!Float.isFinite(out[i])) {
                throw new IOException("Nonfinite Ox mesh data");
            }
        }
        return out;
    }

    /**
     * Offsets are divided by 16 and y is lowered by 1.5, so a y offset of 24 lands at 0; the 1.501
     * raise in draw offsets this. The rotation is applied with rotateZYX, and scale is applied
     * last.
     */
    private static Matrix4f transform(ModelPart p, Matrix4f out) {
        return out.identity()
            .translate(p.f_104200_ / 16.0f, p.f_104201_ / 16.0f - 1.5f, p.f_104202_ / 16.0f)
            .rotateZYX(p.f_104205_, p.f_104204_, p.f_104203_)
            .scale(p.f_233553_, p.f_233554_, p.f_233555_);
    }

    @Override
    public void m_6973_(PiercingOxEntity entity, float swing, float amount, float age, float yaw, float pitch) {
        for (ModelPart root : roots) {
            root.m_233569_();
        }
        EntityModel<PiercingOxEntity> driver = nativeModel;
        driver.m_6973_(entity, swing, amount, age, yaw, pitch);
        for (int i = 0; i < 6; i++) {
            // The current transform times the inverse rest transform maps rest-space mesh vertices
            // to their animated place.
            transform(roots[i], pose[i]).mul(bindInverse[i]);
        }
    }

    @Override
    public void m_7695_(PoseStack stack, VertexConsumer ignored, int light, int overlay, float r, float g, float b, float alpha) {
        // The passed consumer is ignored, and nothing is drawn unless the renderer has supplied
        // buffers.
        if (buffers != null) {
            draw(stack, buffers, light, overlay, r, g, b, alpha, false);
        }
    }

    public void renderGlow(PoseStack stack, MultiBufferSource buffers) {
        // Uses a fixed light, white tint and glow=true, so only emissive materials draw and each
        // keeps only its material alpha.
        draw(stack, buffers, 15728880, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f, true);
    }

    private void draw(PoseStack stack, MultiBufferSource buffers, int light, int overlay, float r, float g, float b, float alpha, boolean glow) {
        stack.m_85836_();
        stack.m_85837_(0.0, 1.501, 0.0); // keep the native local model aligned with LivingEntityRenderer
        for (Part part : parts) {
            Material mat = materials.get(part.material);
            // The glow pass skips materials without an emissive texture, while the base pass draws
            // every part.
            if (glow && mat.glowTexture == null) {
                continue;
            }
            VertexConsumer out = buffers.m_6299_(glow ? RenderType.m_110488_(mat.glowTexture) : RenderType.m_110458_(mat.texture));
            float cr = glow ? 1.0f : mat.color[0];
            float cg = glow ? 1.0f : mat.color[1];
            float cb = glow ? 1.0f : mat.color[2];

            stack.m_85836_();
            stack.m_252931_(pose[part.bone]);
            // Normals need the inverse transpose of the pose because a bone's scale may be
            // non-uniform. It is multiplied onto the stack's existing normal matrix.
            stack.m_85850_().m_252943_().mul(new Matrix3f(pose[part.bone]).invert().transpose());
            PoseStack.Pose p = stack.m_85850_();
            float[] v = part.vertices;
            // In the glow pass each vertex moves 0.00012 along its stored normal, so the glow
            // surface sits just off the base surface instead of coinciding with it.
            float offset = glow ? 0.00012f : 0.0f;
            for (int tri = 0; tri < v.length; tri += 24) {
                for (int k = 0; k < 4; k++) {
                    // k runs 0, 1, 2, 2, so each triangle is sent as four vertices with the third
                    // repeated; for tri = 24 the indices are 24, 32, 40, 40.
                    int i = tri + Math.min(k, 2) * 8;
                    out.m_252986_(p.m_252922_(), v[i] + v[i + 5] * offset, v[i + 1] + v[i + 6] * offset, v[i + 2] + v[i + 7] * offset)
                        .m_85950_(cr * r, cg * g, cb * b, alpha * mat.color[3])
                        .m_7421_(v[i + 3], v[i + 4])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(p.m_252943_(), v[i + 5], v[i + 6], v[i + 7])
                        .m_5752_();
                }
            }
            // Popping here lets the next part's pose start again from the outer translated matrix.
            stack.m_85849_();
        }
        stack.m_85849_();
    }
}
