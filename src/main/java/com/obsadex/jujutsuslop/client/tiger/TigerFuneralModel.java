/*
 * Loads a bone-animated triangle mesh from a JSON resource and draws it with per-material textures
 * and colors. The constructor parses and validates materials, parts and two looping clips, and any
 * bad data ends it with an IOException. m_6973_ fills the shared per-bone pose array by blending
 * the idle clip with the walk clip, and draw reads that array when it emits vertices. Poses are
 * overwritten in place, so setup must run before drawing each frame. The normal pass runs only
 * while the renderer has set buffers, and renderGlow redraws emissive parts in a second pass.
 */
package com.obsadex.jujutsuslop.client.tiger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.tenshadows.TigerFuneralEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class TigerFuneralModel extends EntityModel<TigerFuneralEntity> {
    /**
     * Holds a texture plus a base tint and a glow tint. Drawing reads four components (red, green,
     * blue, alpha) from whichever tint it uses, and the glow pass only draws materials marked
     * emissive.
     */
    private record Material(net.minecraft.resources.ResourceLocation texture, float[] color, boolean emissive,
                            float[] glow) {
    }

    /**
     * A group of triangles bound to one bone. Each vertex takes eight floats (x, y, z, u, v, then
     * normal x, y, z), and each triangle takes three vertices, so the array length is a multiple
     * of 24.
     */
    private record Part(int bone, int material, float[] vertices) {
    }

    /**
     * frames[f][b] is bone b's matrix at key frame f. The key frames are spread evenly over length
     * seconds, with the first at time zero and the last at length.
     */
    private record Clip(float length, Matrix4f[][] frames) {
        Matrix4f sample(float seconds, int bone, Matrix4f out) {
            // Wraps seconds into [0, length), negatives included, and maps the result to a
            // fractional frame index. Example with length 2 and five frames: seconds -0.5 wraps to
            // 1.5, which is 0.75 of the loop, so position is 3.0.
            float position = (seconds % length + length) % length / length * (frames.length - 1);
            int frame = (int) position;
            // Interpolates componentwise between neighbouring key frames and writes the result
            // into out. This needs at least two frames, which clip() enforces.
            return out.set(frames[frame][bone]).lerp(frames[frame + 1][bone], position - frame);
        }
    }

    private final List<Material> materials = new ArrayList<>();
    private final List<Part> parts = new ArrayList<>();
    /**
     * One matrix per bone, rewritten in place by m_6973_ and read by draw.
     */
    private final Matrix4f[] pose;
    private final Clip idle;
    private final Clip walk;
    /**
     * Reused for each walk sample so posing allocates nothing per bone.
     */
    private final Matrix4f scratch = new Matrix4f();
    /**
     * Buffer source for the current render call. TigerFuneralRenderer sets and clears it, and
     * m_7695_ draws nothing while it is null.
     */
    MultiBufferSource buffers;

    public TigerFuneralModel(ResourceManager resources) throws IOException {
        JsonObject root;
        try (var reader = resources.m_215593_(new net.minecraft.resources.ResourceLocation("jujutsuslop",
                        "models/entity/tiger_funeral.mesh.json"))
                .m_215508_()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The format tag is checked before any other section is read.
        if (!"jslop.tiger_mesh.v1".equals(root.get("format").getAsString())) {
            throw new IOException("Unknown Tiger mesh format");
        }
        // The bones array only supplies the bone count. Each pose starts as an identity matrix
        // until the first m_6973_.
        int bones = root.getAsJsonArray("bones").size();
        pose = new Matrix4f[bones];
        for (int i = 0; i < bones; i++) {
            pose[i] = new Matrix4f();
        }
        for (JsonElement value : root.getAsJsonArray("materials")) {
            var object = value.getAsJsonObject();
            var texture = new net.minecraft.resources.ResourceLocation(object.get("texture").getAsString());
            // Looks up the texture through the resource manager and drops the result, so a failing
            // lookup stops loading here.
            resources.m_215593_(texture);
            materials.add(new Material(texture, array(object.getAsJsonArray("color")),
                    object.get("emissive").getAsBoolean(), array(object.getAsJsonArray("glow_color"))));
        }
        // Materials are read before parts so that each part's material index can be range-checked
        // against the list.
        for (JsonElement value : root.getAsJsonArray("parts")) {
            var object = value.getAsJsonObject();
            int bone = object.get("bone").getAsInt();
            int material = object.get("material").getAsInt();
            float[] vertices = array(object.getAsJsonArray("vertices"));
            // Rejects any part whose bone or material index is out of range, or whose vertex array
            // is empty or does not hold whole triangles.
            if (bone < 0 || bone >= bones || material < 0 || material >= materials.size() || vertices.length == 0
                    || vertices.length % 24 != 0) {
                throw new IOException("Invalid Tiger part");
            }
            parts.add(new Part(bone, material, vertices));
        }
        var animations = root.getAsJsonObject("animations");
        this.idle = clip(animations.getAsJsonObject("idle"), bones);
        this.walk = clip(animations.getAsJsonObject("walk"), bones);
        if (parts.isEmpty()) {
            throw new IOException("Empty Tiger mesh");
        }
    }

    private static float[] array(JsonArray array) throws IOException {
        float[] values = new float[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsFloat();
            // Rejects NaN and infinities, so no matrix, color or vertex can carry them into posing
            // or rendering.
            if (!Float.isFinite(values[i])) {
                throw new IOException("Nonfinite Tiger data");
            }
        }
        return values;
    }

    private static Clip clip(JsonObject object, int bones) throws IOException {
        JsonArray frameArray = object.getAsJsonArray("frames");
        Matrix4f[][] frames = new Matrix4f[frameArray.size()][bones];
        // Two frames is the minimum that sample() can interpolate between.
        if (frames.length < 2) {
            throw new IOException("Missing Tiger animation frames");
        }
        for (int frame = 0; frame < frames.length; frame++) {
            JsonArray current = frameArray.get(frame).getAsJsonArray();
            if (current.size() != bones) {
                throw new IOException("Tiger animation bone mismatch");
            }
            for (int bone = 0; bone < bones; bone++) {
                JsonArray matrix = current.get(bone).getAsJsonArray();
                float[] values = array(matrix);
                if (values.length != 16) {
                    throw new IOException("Invalid Tiger matrix");
                }
                // JOML's set(float[]) reads the 16 values in column-major order.
                frames[frame][bone] = new Matrix4f().set(values);
            }
        }
        float length = object.get("length").getAsFloat();
        // Written as !(length > 0) so that NaN also fails, because any comparison with NaN is
        // false.
        if (!(length > 0.0F) || !Float.isFinite(length)) {
            throw new IOException("Invalid clip duration");
        }
        return new Clip(length, frames);
    }

    @Override
    public void m_6973_(TigerFuneralEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Walk weight is limbSwingAmount times three, clamped to [0, 1], then smoothstepped. An
        // amount of 0.1 gives 0.3 and then 0.09 × 2.4 = 0.216. Any amount of one third or more
        // gives the full walk pose.
        float blend = Mth.m_14036_(limbSwingAmount * 3.0F, 0.0F, 1.0F);
        blend *= blend * (3.0F - 2.0F * blend);
        for (int bone = 0; bone < pose.length; bone++) {
            // Idle runs on age in seconds (20 ticks per second), while walk runs on limb swing
            // progress, so movement drives the walk cycle.
            idle.sample(ageInTicks / 20.0F, bone, pose[bone]);
            walk.sample(limbSwing * 0.23F, bone, scratch);
            pose[bone].lerp(scratch, blend);
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer ignored, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        // The supplied consumer is ignored because each material needs its own render type from
        // the buffer source.
        if (buffers != null) draw(poseStack, buffers, packedLight, packedOverlay, red, green, blue, alpha, false);
    }

    public void renderGlow(PoseStack poseStack, MultiBufferSource bufferSource) {
        // The glow pass uses a fixed packed light value, no overlay and a white tint, so only each
        // material's glow color shows.
        draw(poseStack, bufferSource, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F, true);
    }

    private void draw(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay,
                      float red, float green, float blue, float alpha, boolean glow) {
        // The outer push and the fixed upward translation apply to every part. The matching pop at
        // the end restores the caller's stack.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, 1.501D, 0.0D);
        for (Part part : parts) {
            Material material = materials.get(part.material);
            if (glow && !material.emissive) continue;
            float[] materialColor = glow ? material.glow : material.color;
            // Glow and base passes request different render types for the same texture.
            VertexConsumer consumer = bufferSource.m_6299_(glow
                    ? RenderType.m_110488_(material.texture)
                    : RenderType.m_110458_(material.texture));
            poseStack.m_85836_();
            // Positions get the bone matrix, and the normal matrix gets its inverse transpose.
            // This keeps normals perpendicular to surfaces under scaled or sheared bone
            // transforms.
            poseStack.m_252931_(pose[part.bone]);
            poseStack.m_85850_().m_252943_().mul(new Matrix3f(pose[part.bone]).invert().transpose());
            PoseStack.Pose matrix = poseStack.m_85850_();
            float[] vertices = part.vertices;
            // Glow vertices are pushed 0.00012 along their normal, so the glow shell sits just
            // outside the base surface instead of competing with it for depth.
            float offset = glow ? 0.00012F : 0.0F;
            for (int base = 0; base < vertices.length; base += 24) {
                for (int corner = 0; corner < 4; corner++) {
                    // Each triangle is sent as a four-corner quad whose last corner repeats the
                    // third vertex, at offsets 0, 8, 16 and 16.
                    int vertex = base + Math.min(corner, 2) * 8;
                    consumer.m_252986_(matrix.m_252922_(),
                                    vertices[vertex] + vertices[vertex + 5] * offset,
                                    vertices[vertex + 1] + vertices[vertex + 6] * offset,
                                    vertices[vertex + 2] + vertices[vertex + 7] * offset)
                            .m_85950_(materialColor[0] * red, materialColor[1] * green,
                                    materialColor[2] * blue, alpha * materialColor[3])
                            .m_7421_(vertices[vertex + 3], vertices[vertex + 4])
                            .m_86008_(packedOverlay).m_85969_(packedLight)
                            .m_252939_(matrix.m_252943_(), vertices[vertex + 5], vertices[vertex + 6],
                                    vertices[vertex + 7])
                            .m_5752_();
                }
            }
            // This pop undoes the per-part push, so the next part starts again from the shared
            // offset.
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }
}
