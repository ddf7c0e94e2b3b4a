/*
 * Loads one skinned Rika mesh from a JSON resource and draws its triangles attached to GeckoLib
 * bones. Parsing builds a material list, groups parts by bone name, and checks the vertex layout,
 * mane morph bases and tail attachments against the expected counts. Each render samples the
 * shared motion at the entity's looping game time and cancels the bone's rest transform so the
 * model-space vertices follow the pose on the stack. It then applies mane deformation or a tail
 * joint matrix per part. Rest matrices and their inverses are cached per bone object for the life
 * of the mesh.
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

public final class FullRikaMesh {
    /**
     * rest holds the loaded vertices, and deformed is the buffer actually drawn. deformed is a
     * separate copy only for mane parts with morphs; otherwise it is the same array as rest.
     * tailJoint is -1 when the part follows no tail joint.
     */
    private record Part(int material, float[] rest, float[][] morphs, float[] deformed, int tailJoint) {
    }

    private final List<RenderType> materials = new ArrayList<>();
    private final Map<String, List<Part>> parts = new HashMap<>();
    /**
     * Keyed by bone identity rather than equality, so each bone instance gets its own cached rest
     * transform.
     */
    private final Map<GeoBone, Matrix4f> bind = new IdentityHashMap<>();
    private final Map<GeoBone, Matrix4f> inverseBind = new IdentityHashMap<>();
    private final FullRikaMotion motion;

    public FullRikaMesh(ResourceManager resources, String file) throws IOException {
        // The defaults expect 41 mane parts and 24 tail-attached parts; 24 is also passed to the
        // motion as its joint count.
        this(resources, file, 41, 24);
    }

    public FullRikaMesh(ResourceManager resources, String file, int expectedHairSheets, int expectedJoints)
            throws IOException {
        JsonObject root;
        try (BufferedReader reader = resources.m_215593_(
                new ResourceLocation("jujutsuslop", "models/entity/" + file + ".mesh.json")).m_215508_()) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The format tag must match exactly; any other value fails the whole load with an
        // IOException.
        if (!"jslop.full_rika.motion.v2".equals(root.get("format").getAsString())) {
            throw new IOException("Unknown full Rika format");
        }
        motion = new FullRikaMotion(root, expectedJoints);

        for (JsonElement entry : root.getAsJsonArray("materials")) {
            ResourceLocation location = new ResourceLocation(entry.getAsJsonObject().get("texture").getAsString());
            // The lookup's result is discarded. It makes a missing texture fail the load now
            // rather than at draw time.
            resources.m_215593_(location);
            materials.add(RenderType.m_110458_(location));
        }

        int hairs = 0;
        int tails = 0;
        for (JsonElement entry : root.getAsJsonArray("parts")) {
            JsonObject p = entry.getAsJsonObject();
            // Each vertex is a position, a texture UV and a normal, read during rendering at
            // offsets 0-2, 3-4 and 5-7.
            float[] v = FullRikaMotion.array(p.getAsJsonArray("vertices"));
            int material = p.get("material").getAsInt();
            // Vertices are 8 floats each, three per triangle.
            if (v.length == 0 || v.length % 24 != 0 || material < 0 || material >= materials.size()) {
                throw new IOException("Invalid full Rika geometry");
            }

            float[][] morphs = null;
            if (p.has("hair_morphs")) {
                JsonArray channels = p.getAsJsonArray("hair_morphs");
                if (channels.size() != 6) throw new IOException("Expected six mane bases");
                morphs = new float[6][];
                // Example: a 240-float part has 30 vertices, so each of the six bases must hold 90
                // floats.
                for (int i = 0; i < 6; i++) {
                    morphs[i] = FullRikaMotion.array(channels.get(i).getAsJsonArray());
                    // Each basis holds a position offset per vertex.
                    if (morphs[i].length != v.length / 8 * 3) throw new IOException("Mane basis size mismatch");
                }
                hairs++;
            }

            int joint = p.has("tail_joint") ? p.get("tail_joint").getAsInt() : -1;
            // A part attaches to at most one tail joint index below motion.tail.length, and a tail
            // part may not also carry mane morphs.
            if (joint < -1 || joint >= motion.tail.length || joint >= 0 && morphs != null) {
                throw new IOException("Invalid tail attachment");
            }
            if (joint >= 0) tails++;
            // Parts are grouped under their bone name in file order. A morphing part gets its own
            // copy of the vertices, so deformation never overwrites the rest data.
            parts.computeIfAbsent(p.get("bone").getAsString(), ignored -> new ArrayList<>())
                    .add(new Part(material, v, morphs, morphs == null ? v : v.clone(), joint));
        }
        // Both counts must match exactly; a file with more or fewer mane or tail parts than
        // expected is rejected.
        if (hairs != expectedHairSheets || tails != expectedJoints) {
            throw new IOException("Incomplete Rika animation geometry");
        }
    }

    private Matrix4f bind(GeoBone bone) {
        Matrix4f cached = bind.get(bone);
        if (cached != null) return cached;
        BoneSnapshot rest = bone.getInitialSnapshot();
        // Built recursively from the root, so a child's matrix includes every ancestor's rest
        // transform. Each result is cached, so each bone is computed once.
        Matrix4f m = bone.getParent() == null ? new Matrix4f() : new Matrix4f(bind(bone.getParent()));
        // Offsets and pivots are divided by 16 to reach model units, and the X offset alone is
        // negated. Rotation is applied about the pivot in Z, Y, X order.
        m.translate(-rest.getOffsetX() / 16F, rest.getOffsetY() / 16F, rest.getOffsetZ() / 16F)
                .translate(bone.getPivotX() / 16F, bone.getPivotY() / 16F, bone.getPivotZ() / 16F)
                .rotateZ(rest.getRotZ()).rotateY(rest.getRotY()).rotateX(rest.getRotX())
                .scale(rest.getScaleX(), rest.getScaleY(), rest.getScaleZ())
                .translate(-bone.getPivotX() / 16F, -bone.getPivotY() / 16F, -bone.getPivotZ() / 16F);
        bind.put(bone, m);
        return m;
    }

    public void render(Entity entity, GeoBone bone, PoseStack stack, MultiBufferSource buffers,
                       float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // A bone with no parts in this mesh draws nothing.
        List<Part> attached = parts.get(bone.getName());
        if (attached == null) return;
        RikaShading shade = RikaShading.of(entity);
        if (shade != null) shade.bone(bone.getName());
        // Game time wraps at the loop length in ticks, and the partial tick is added before
        // converting to seconds. Example: a 2.5 s period is 50 ticks, so game time 1234 with
        // partial 0.5 samples 34.5 / 20 = 1.725 s. Sampling updates the motion's weights and tail
        // matrices, which every part drawn below shares.
        motion.sample((entity.m_9236_().m_46467_() % (long) (motion.period() * 20.0) + partial) / 20.0);

        // The cached inverse rest transform cancels the bone's rest placement. Vertices stored in
        // model space therefore end up relative to whatever the pose already on the stack applies.
        Matrix4f inverse = inverseBind.computeIfAbsent(bone, ignored -> new Matrix4f(bind(bone)).invert());
        stack.m_85836_();
        stack.m_252931_(inverse);
        // Normals need the inverse transpose of the same linear part, so the normal matrix is
        // multiplied by it to keep lighting consistent with the moved positions.
        stack.m_85850_().m_252943_().mul(new Matrix3f(inverse).invert().transpose());
        // Every push is paired with a pop in a finally block, so the caller's stack stays balanced
        // even if drawing throws.
        try {
            for (Part part : attached) {
                // Each call re-derives the mane part's vertices from the rest data and the current
                // weights, writing them into its own buffer.
                if (part.morphs != null) PartialRikaShadow.deform(part.rest, part.morphs, motion.weights, part.deformed);
                stack.m_85836_();
                try {
                    // A tail part also takes its joint's sampled matrix, with the matching normal
                    // correction.
                    if (part.tailJoint >= 0) {
                        Matrix4f delta = motion.tail[part.tailJoint];
                        stack.m_252931_(delta);
                        stack.m_85850_().m_252943_().mul(new Matrix3f(delta).invert().transpose());
                    }
                    VertexConsumer out = buffers.m_6299_(materials.get(part.material));
                    PoseStack.Pose pose = stack.m_85850_();
                    float[] v = part.deformed;
                    // When the entity has shading, a frame derived from the pose is passed to
                    // every vertex. Otherwise vertices are written directly with the caller's
                    // tint, overlay and light.
                    if (shade != null) {
                        Matrix4f frame = shade.frame(pose);
                        for (int tri = 0; tri < v.length; tri += 24) {
                            // Each triangle is sent as four vertices whose last corner repeats the
                            // third. For the triangle starting at 24, the indices are 24, 32, 40,
                            // 40.
                            for (int corner = 0; corner < 4; corner++) {
                                int i = tri + Math.min(corner, 2) * 8;
                                shade.vertex(out, pose, frame, v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4],
                                        v[i + 5], v[i + 6], v[i + 7], red, green, blue, alpha, overlay, light);
                            }
                        }
                    } else {
                        for (int tri = 0; tri < v.length; tri += 24) {
                            for (int corner = 0; corner < 4; corner++) {
                                int i = tri + Math.min(corner, 2) * 8;
                                out.m_252986_(pose.m_252922_(), v[i], v[i + 1], v[i + 2]).m_85950_(red, green, blue, alpha)
                                        .m_7421_(v[i + 3], v[i + 4]).m_86008_(overlay).m_85969_(light)
                                        .m_252939_(pose.m_252943_(), v[i + 5], v[i + 6], v[i + 7]).m_5752_();
                            }
                        }
                    }
                } finally {
                    stack.m_85849_();
                }
            }
        } finally {
            stack.m_85849_();
        }
    }
}
