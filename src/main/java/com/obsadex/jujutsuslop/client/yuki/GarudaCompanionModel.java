/*
 * Loads a bone hierarchy and triangle parts from a JSON resource, then each frame poses a ten-bone
 * spine so it follows the client motion trail and draws the triangles under their bones. The
 * constructor builds the bone tree, a chain of bones from BodyMain down to each bone, and the
 * parts bound to those chains. m_6973_ places and turns BodyMain from the look angles or the trail
 * heading, then poseTrail walks the spine, turning trail points into each bone's offset and
 * rotation relative to its parent. renderParts applies a part's chain transforms in order before
 * emitting its vertices, so it draws whatever pose m_6973_ last set.
 */
package com.obsadex.jujutsuslop.client.yuki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.yuki.GarudaCompanionEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Triangle mesh loaded from JSON, with its spine posed along the client-side motion trail. */
public final class GarudaCompanionModel extends EntityModel<GarudaCompanionEntity> {
    /**
     * A part holds its bone chain from BodyMain to the bone it hangs on, its vertices as eight
     * floats each (position, texture coordinates, normal), and whether it is drawn in the glow
     * pass.
     */
    private record Part(ModelPart[] chain, float[] vertices, boolean eyes) {}
    public final ModelPart BodyMain;
    private final List<Part> parts;
    /**
     * Body1 through Body10 in nesting order, each the child of the one before; filled by the
     * constructor.
     */
    private final ModelPart[] spine = new ModelPart[10];

    public GarudaCompanionModel(ResourceManager resources) throws IOException {
        JsonObject data;
        // The reader is closed before any bone is built, so everything below works on the parsed
        // tree only.
        try (BufferedReader reader = resources.m_215593_(new ResourceLocation(
                "jujutsuslop", "models/entity/garuda_companion.mesh.json")).m_215508_()) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        MeshDefinition mesh = new MeshDefinition();
        Map<String, PartDefinition> definitions = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("bones").entrySet()) {
            JsonObject info = entry.getValue().getAsJsonObject();
            JsonArray pos = info.getAsJsonArray("position");
            JsonArray rot = info.getAsJsonArray("rotation");
            // A null parent attaches the bone to the mesh root; otherwise the parent must already
            // be in definitions, so bones must appear in the JSON after their parents.
            PartDefinition parent = info.get("parent").isJsonNull()
                    ? mesh.m_171576_() : definitions.get(info.get("parent").getAsString());
            // Bones get no cubes, only a pivot position and rotation from their three-element
            // arrays; all geometry comes from the parts list.
            definitions.put(entry.getKey(), parent.m_171599_(entry.getKey(), CubeListBuilder.m_171558_(),
                    PartPose.m_171423_(pos.get(0).getAsFloat(), pos.get(1).getAsFloat(), pos.get(2).getAsFloat(),
                            rot.get(0).getAsFloat(), rot.get(1).getAsFloat(), rot.get(2).getAsFloat())));
        }
        // BodyMain must be a direct child of the root, and the lookups below need Head under it
        // and Body1 to Body10 each nested in the previous.
        this.BodyMain = LayerDefinition.m_171565_(mesh, 512, 256).m_171564_().m_171324_("BodyMain");

        Map<String, ModelPart[]> chains = new HashMap<>();
        chains.put("Head", new ModelPart[] {BodyMain, BodyMain.m_171324_("Head")});
        List<ModelPart> current = new ArrayList<>();
        current.add(BodyMain);
        ModelPart bone = BodyMain;
        // Each chain lists bones from BodyMain down, in the order their transforms are applied;
        // for example Body3 maps to BodyMain, Body1, Body2, Body3.
        for (int i = 1; i <= 10; i++) {
            bone = bone.m_171324_("Body" + i);
            current.add(bone);
            spine[i - 1] = bone;
            chains.put("Body" + i, current.toArray(ModelPart[]::new));
        }

        List<Part> next = new ArrayList<>();
        // Only format 1 is accepted; this runs after the bone tree is built, so a bad bone section
        // fails first.
        if (data.get("format").getAsInt() != 1) {
            throw new IOException("Unsupported deployed Garuda mesh");
        }
        for (JsonElement entry : data.getAsJsonArray("parts")) {
            JsonObject partJson = entry.getAsJsonObject();
            // A part may hang only on Head or Body1 to Body10; any other bone name fails loading.
            ModelPart[] chain = chains.get(partJson.get("bone").getAsString());
            if (chain == null) throw new IOException("Unknown Garuda bone");
            JsonArray verticesJson = partJson.getAsJsonArray("vertices");
            // Twenty-four floats make one triangle, three vertices of eight floats, so 48 values
            // are two triangles while 50 are rejected.
            if (verticesJson.isEmpty() || verticesJson.size() % 24 != 0) {
                throw new IOException("Incomplete Garuda triangles");
            }
            float[] vertices = new float[verticesJson.size()];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = verticesJson.get(i).getAsFloat();
                if (!Float.isFinite(vertices[i])) throw new IOException("Nonfinite Garuda vertex");
            }
            next.add(new Part(chain, vertices, partJson.get("eyes").getAsBoolean()));
        }
        // A model with no parts is rejected; the stored list is an unmodifiable copy.
        if (next.isEmpty()) throw new IOException("Empty deployed Garuda model");
        this.parts = List.copyOf(next);
    }

    @Override
    public void m_6973_(GarudaCompanionEntity entity, float swing, float amount,
            float age, float yaw, float pitch) {
        // Default pose: look yaw and pitch in degrees become the Y and X rotations in radians.
        BodyMain.f_104204_ = yaw * 0.017453292f;
        BodyMain.f_104203_ = pitch * 0.017453292f;
        // Fraction of the current tick, clamped to 0..1, passed to the motion client for
        // interpolation.
        float partial = Mth.m_14036_(age - entity.f_19797_, 0f, 1f);
        GarudaMotionClient.Sample motion = GarudaMotionClient.sample(entity, partial);
        BodyMain.f_104200_ = 0f;
        BodyMain.f_104201_ = 18.6f;
        BodyMain.f_104202_ = 22.1378f;
        // When the motion state is managed or the smoothed speed exceeds 0.08, the trail heading
        // relative to the interpolated body yaw and the trail pitch replace the look angles.
        if (motion.managed() || motion.speed() > 0.08f) {
            float bodyYaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
            BodyMain.f_104204_ = Mth.m_14177_(motion.heading() - bodyYaw) * 0.017453292f;
            BodyMain.f_104203_ = motion.pitch() * 0.017453292f;
        }
        // Bank is already in radians and is applied as is in both cases.
        BodyMain.f_104205_ = motion.bank();
        // The point (0, -0.2, -22.1378) in BodyMain's space stays fixed at (0, 18.4, 0) by
        // subtracting its rotated vector; with zero rotation the position comes out as (0, 18.6,
        // 22.1378).
        Vector3f anchor = new Vector3f(0f, -0.2f, -22.1378f).rotate(new Quaternionf()
                .rotationZYX(BodyMain.f_104205_, BodyMain.f_104204_, BodyMain.f_104203_));
        BodyMain.m_104227_(-anchor.x, 18.4f - anchor.y, -anchor.z);
        // The spine reads BodyMain's finished rotation and position, so it must run after them.
        poseTrail(entity, partial, motion);
    }

    private void poseTrail(GarudaCompanionEntity entity, float partial,
            GarudaMotionClient.Sample motion) {
        float bodyYaw = Mth.m_14189_(partial, entity.f_20884_, entity.f_20883_);
        // Rotation about Y by body yaw minus 180 degrees, used by local to bring trail vectors
        // into the body's facing frame.
        Quaternionf inverseFacing = new Quaternionf().rotationY((bodyYaw - 180f) * 0.017453292f);
        Quaternionf parentRotation = new Quaternionf().rotationZYX(
                BodyMain.f_104205_, BodyMain.f_104204_, BodyMain.f_104203_);
        Vector3f parentPosition = new Vector3f(BodyMain.f_104200_, BodyMain.f_104201_, BodyMain.f_104202_);
        // Trail point at distance 0; every bone position is measured from it.
        Vec3 head = GarudaMotionClient.trailPoint(entity, 0d, partial);
        float distance = 0f;
        for (int i = 0; i < spine.length; i++) {
            ModelPart bone = spine[i];
            bone.m_233569_();
            // Trail distance advances by each bone's z offset divided by 16, matching the factor
            // 16 used to scale positions back into model units.
            if (i > 0) distance += bone.f_104202_ / 16f;
            // Segment length is the next bone's value divided by 16; the last bone uses 0.34.
            float length = i + 1 < spine.length ? spine[i + 1].m_233566_().f_171407_ / 16f : 0.34f;
            Vec3 point = flowPoint(entity, distance, partial, motion);
            Vec3 next = flowPoint(entity, distance + length, partial, motion);
            // Relative to the head point, turned into the facing frame, scaled by 16 and raised by
            // 18.95.
            Vector3f position = local(point.m_82546_(head), inverseFacing).mul(16f).add(0f, 18.95f, 0f);
            Vector3f direction = local(next.m_82546_(point), inverseFacing).normalize();
            // Yaw and pitch of the segment from this bone's point to the next; no roll.
            float yaw = (float) Math.atan2(direction.x, direction.z);
            float pitch = (float) -Math.atan2(direction.y, Math.hypot(direction.x, direction.z));
            Quaternionf rotation = new Quaternionf().rotationYXZ(yaw, pitch, 0f);
            // World-frame position and rotation are expressed in the parent's frame because a
            // bone's offset and angles are applied on top of its parent's transform.
            Quaternionf inverseParent = new Quaternionf(parentRotation).conjugate();
            Vector3f offset = new Vector3f(position).sub(parentPosition).rotate(inverseParent);
            Vector3f angles = zyxAngles(new Quaternionf(inverseParent).mul(rotation));
            bone.m_104227_(offset.x, offset.y, offset.z);
            bone.m_171327_(angles.x, angles.y, angles.z);
            // The next bone uses this bone's world values as its parent, not the local ones just
            // set.
            parentPosition = position;
            parentRotation = rotation;
        }
    }

    /**
     * Rotates a world vector into the facing frame and flips the signs of X and Y.
     */
    private static Vector3f local(Vec3 world, Quaternionf inverseFacing) {
        return new Vector3f((float) world.f_82479_, (float) world.f_82480_, (float) world.f_82481_)
                .rotate(inverseFacing).mul(-1f, -1f, 1f);
    }

    /**
     * Trail point at the given distance, shifted sideways by a sine wave and vertically by a
     * smaller one.
     */
    private static Vec3 flowPoint(GarudaCompanionEntity entity, float distance, float partial,
            GarudaMotionClient.Sample motion) {
        Vec3 p = GarudaMotionClient.trailPoint(entity, distance, partial);
        // Tangent from samples 0.12 ahead and behind, the behind one clamped at distance 0; the
        // normal (tz, 0, -tx) is horizontal and perpendicular to it.
        Vec3 tangent = GarudaMotionClient.trailPoint(entity, distance + 0.12d, partial)
                .m_82546_(GarudaMotionClient.trailPoint(entity, Math.max(0d, distance - 0.12d), partial));
        Vec3 normal = new Vec3(tangent.f_82481_, 0d, -tangent.f_82479_).m_82541_();
        // Envelope is 0 at the head and rises toward 1 along the body (about 0.86 at distance 1),
        // then is scaled by 1 minus coil, so coil 1 removes the wave.
        double envelope = (1d - Math.exp(-distance * 2f)) * (1f - motion.coil());
        // Phase falls by 2.15 per unit distance, so as phase grows each tick the crests move
        // toward the tail.
        double wave = motion.phase() - distance * 2.15d;
        // Side amplitude is 0.10 plus 0.075 times speed, 0.175 at full speed; vertical amplitude
        // is a fixed 0.025.
        return p.m_82549_(normal.m_82490_((0.10d + 0.075d * motion.speed()) * envelope * Math.sin(wave)))
                .m_82520_(0d, 0.025d * envelope * Math.sin(wave * 0.82d + 0.9d), 0d);
    }

    /**
     * Recovers X, Y and Z angles in the same ZYX order as rotationZYX; near Y of plus or minus 90
     * degrees X is fixed at 0 and the remaining turn goes into Z.
     */
    private static Vector3f zyxAngles(Quaternionf q) {
        q.normalize();
        double x = q.x, y = q.y, z = q.z, w = q.w;
        // Clamped so rounding cannot push asin outside its domain.
        double sinY = Math.max(-1d, Math.min(1d, 2d * (w * y - z * x)));
        if (Math.abs(sinY) > 0.9999999d) {
            return new Vector3f(0f, (float) Math.copySign(Math.PI / 2d, sinY),
                    (float) Math.atan2(2d * (w * z - x * y),
                            1d - 2d * (x * x + z * z)));
        }
        return new Vector3f(
                (float) Math.atan2(2d * (w * x + y * z),
                        1d - 2d * (x * x + y * y)),
                (float) Math.asin(sinY),
                (float) Math.atan2(2d * (w * z + x * y),
                        1d - 2d * (y * y + z * z)));
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // Main pass draws every part, eye parts included, tinted by the given color.
        renderParts(pose, buffer, light, overlay, red, green, blue, alpha, false);
    }

    void renderEyes(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        // Glow pass draws only eye parts, untinted.
        renderParts(pose, buffer, light, overlay, 1f, 1f, 1f, 1f, true);
    }

    private void renderParts(PoseStack pose, VertexConsumer out, int light, int overlay,
            float red, float green, float blue, float alpha, boolean eyesOnly) {
        for (Part part : parts) {
            if (eyesOnly && !part.eyes) continue;
            boolean visible = true;
            // A part is drawn only when every bone in its chain has f_104207_ set and the last
            // bone lacks f_233556_.
            for (ModelPart bone : part.chain) visible &= bone.f_104207_;
            if (!visible || part.chain[part.chain.length - 1].f_233556_) continue;
            pose.m_85836_();
            // Chain transforms go from BodyMain down inside a push and pop, so one part's
            // transforms never reach the next.
            for (ModelPart bone : part.chain) bone.m_104299_(pose);
            float[] verts = part.vertices;
            // Glow vertices are moved 0.00012 along their normal off the surface drawn by the main
            // pass.
            float offset = eyesOnly ? 0.00012f : 0f;
            PoseStack.Pose matrices = pose.m_85850_();
            for (int tri = 0; tri < verts.length; tri += 24) {
                for (int k = 0; k < 4; k++) {
                    // k runs 0 to 3 and maps to vertices 0, 1, 2, 2, so each triangle is sent as
                    // four vertices with the last repeated.
                    int i = tri + Math.min(k, 2) * 8;
                    out.m_252986_(matrices.m_252922_(),
                            verts[i] + verts[i + 5] * offset,
                            verts[i + 1] + verts[i + 6] * offset,
                            verts[i + 2] + verts[i + 7] * offset)
                            .m_85950_(red, green, blue, alpha).m_7421_(verts[i + 3], verts[i + 4])
                            .m_86008_(overlay).m_85969_(light)
                            .m_252939_(matrices.m_252943_(), verts[i + 5], verts[i + 6], verts[i + 7])
                            .m_5752_();
                }
            }
            pose.m_85849_();
        }
    }
}
