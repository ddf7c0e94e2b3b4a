/*
 * Draws a domain scene as textured geometry into one private vertex buffer and sends each batch
 * off when its pass ends. local draws rig meshes posed by the scene's world matrices, tether
 * faces, then field parts that appear as an expanding front sweeps outward, fading them with
 * distance and thinning far ones. boundary draws block faces as slightly raised subdivided quads,
 * with screen-space UVs into an externally supplied GL texture. Both passes share BUFFERS, and
 * boundary must run register first so WINDOW resolves to the current texture id.
 */
package com.obsadex.jujutsuslop.client.mahito;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class PerfectionPackMaterial {
    private static final ResourceLocation ATLAS = new ResourceLocation("jujutsuslop", "textures/domain/self_embodiment.png");
    private static final ResourceLocation WINDOW = new ResourceLocation("jujutsuslop", "dynamic/perfection_window");
    /**
     * One large BufferBuilder backs every render type drawn here, so both passes share and reuse
     * this single allocation.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4_194_304));
    private static boolean registered;
    /**
     * Read live by the anonymous texture in register, so updating it retargets WINDOW without
     * registering again.
     */
    private static int image;
    private static final float SPACING_INV = 0.014285714f;
    private static final float BEAM = .45f;
    
    /**
     * The id is stored on every call, but the texture object is created only on the first; later
     * frames just swap the id it reports.
     */
    private static void register(final int id) {
        image = id;
        if(registered) return;
        registered = true;
        // Exposes the externally managed GL texture id under WINDOW
        Minecraft.m_91087_().m_91097_().m_118495_(WINDOW, new AbstractTexture() {
            public int m_117963_() { return image; }
            public void m_6704_(final ResourceManager manager) {}
            public void m_117964_() {}
            public void close() {}
        });
    }
    
    /**
     * model maps scene space into eye space; the meshes, tethers and parts all go into the one
     * ATLAS batch, which is flushed at the end.
     */
    static void local(final PerfectionScene.Scene s, final PerfectionRig rig, final Matrix4f model, final Matrix4f projection, final double age) {
        final RenderType type = RenderType.m_110458_(ATLAS);
        final VertexConsumer b = BUFFERS.m_6299_(type);
        final Matrix4f m = new Matrix4f();
        for(final PerfectionRig.Mesh mesh : rig.meshes) {
            final Matrix4f w = s.pose.world[mesh.node()];
            // A node scaled to almost nothing is treated as hidden and its mesh is skipped.
            if(w.getScale(new Vector3f()).lengthSquared() < 1e-7) continue;
            emit(b, mesh.faces(), m.set(model).mul(w), 1f);
        }
        s.field.tethers(s.pose, age, (faces, matrix, brightness) -> emit(b, faces, new Matrix4f(model).mul(matrix), brightness));
        final float radius = (float)PerfectionField.front(age);
        // For a standard perspective matrix this ratio works out to the far clip distance, so
        // parts fade from half of it to 96% of it.
        final float near = projection.m32() / (projection.m22() + 1f);
        final float fadeIn = near * .5f;
        final float fadeOut = near * .96f;
        final FrustumIntersection frustum = new FrustumIntersection(new Matrix4f(projection).mul(model));
        final Vector3f center = new Vector3f();
        // The eye sits at the eye-space origin; inverting model gives its position in scene space
        // for per-face culling in emitBaked.
        final Vector3f origin = new Matrix4f(model).invert().transformPosition(new Vector3f());
        final Matrix3f normal = model.normal(new Matrix3f());
        final List<PerfectionField.Part> parts = s.field.parts;
        for(int i = 0; i < parts.size(); i++) {
            final PerfectionField.Part p = parts.get(i);
            // Parts more than 2 units beyond the current front radius have not been reached yet
            // and are not drawn.
            if(p.radius() > radius + 2f) continue;
            model.transformPosition(center.set(p.center()));
            final float distance = center.length();
            if(distance - p.extent() > fadeOut) continue;
            // The frustum is built from projection times model, so it is tested with the
            // untransformed scene-space center.
            if(!frustum.testSphere(p.center().x, p.center().y, p.center().z, p.extent())) continue;
            int count = p.faces().length;
            // Fewer faces for parts that appear far away relative to their ring
            final float apparent = distance / Math.max(1f, p.radius() * SPACING_INV);
            if(count > 6) {
                count = apparent < 28f ? count
                        : apparent < 50f ? Math.min(count, 37)
                        : apparent < 100f ? Math.min(count, 20) : Math.min(count, 10);
            }
            // Lowering count keeps only the first faces in baked order, so that order decides
            // which faces survive at distance.
            emitBaked(b, s.field.baked(i), count, model, normal, origin, age, radius, fadeIn, fadeOut);
        }
        BUFFERS.m_109912_(type);
    }
    // Baked layout per face: normal(3), point(3), then 4 vertices of x, y, z, u, v, radius
    private static void emitBaked(final VertexConsumer b, final float[] d, final int count, final Matrix4f model, final Matrix3f normal, final Vector3f origin, final double age, final float radius, final float fadeIn, final float fadeOut) {
        // Fog fades in between age 0.3 and 4.5, so the scene starts unfogged.
        final float skyHaze = (float)smooth(.3, 4.5, age);
        final Vector3f n = new Vector3f();
        final Vector3f p = new Vector3f();
        final float t571 = (float)(age * .57), t431 = (float)(age * .43), t391 = (float)(age * .39);
        for(int i = 0, o = 0; i < count; i++, o += 30) {
            // Skip faces pointing away from the eye
            if(d[o] * (origin.x - d[o + 3]) + d[o + 1] * (origin.y - d[o + 4]) + d[o + 2] * (origin.z - d[o + 5]) < 0) continue;
            normal.transform(n.set(d[o], d[o + 1], d[o + 2]));
            for(int v = o + 6, vi = 0; vi < 4; vi++, v += 6) {
                final float y = d[v + 1];
                final float originalY = d[v + 2];
                final float distance = d[v + 5];
                // Wobble is zero for vertices on rings of radius 9 or less and reaches 0.1 at 20
                // or more.
                final double wave = .1 * smooth(9, 20, distance);
                // Each axis is offset by a sine of another axis plus a time phase, so neighbouring
                // vertices move together and the mesh stays closed.
                p.set(d[v] + (float)(wave * Math.sin(originalY * .12 + t571)), y + (float)(wave * Math.sin(d[v] * .13 + t431)), originalY + (float)(wave * Math.sin(y * .14 + t391)));
                model.transformPosition(p);
                final float length = p.length();
                // Distance fade times reveal: with the front at 10 and a vertex on ring 10,
                // smooth(8, 12, 10) is 0.5, so that vertex is half bright.
                final float shade = (float)((1 - smooth(fadeIn, fadeOut, length)) * smooth(distance - 2f, distance + 2f, radius));
                // Exponential fog from eye distance, capped at 0.82 so distant geometry never
                // fully dissolves into the tint.
                final float fog = Math.min(.82f, 1f - (float)Math.exp(-length * .0042f)) * skyHaze;
                final float neutral = 1f - fog;
                // The colour mixes a near-white base with a bluish fog tint, weighted by neutral
                // and fog.
                b.m_5483_(p.x, p.y, p.z).m_85950_(shade * (neutral * .96f + fog * .19f + .01f), shade * (neutral * .92f + fog * .08f + .004f), shade * (neutral * 1.04f + fog * .35f + .018f), 1f).m_7421_(d[v + 3], d[v + 4]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(n.x, n.y, n.z).m_5752_();
            }
        }
    }
    /**
     * Smoothstep: clamps the position between near and far to 0..1, then eases it; smooth(0, 1,
     * 0.5) is 0.5.
     */
    private static double smooth(final double near, final double far, final double value) { final double z = PerfectionRig.clamp((value - near) / (far - near), 0, 1); return z * z * (3 - 2 * z); }
    private static void emit(final VertexConsumer b, final PerfectionRig.Face[] faces, final Matrix4f matrix, final float brightness) {
        final Matrix3f normal = matrix.normal(new Matrix3f());
        final Vector3f n = new Vector3f(), v = new Vector3f();
        for(final PerfectionRig.Face face : faces) {
            // Renormalized because the matrix may scale, which would stretch the transformed
            // normal.
            normal.transform(n.set(face.normal()[0], face.normal()[1], face.normal()[2])).normalize();
            for(final float[] p : face.vertices()) {
                matrix.transformPosition(v.set(p[0], p[1], p[2]));
                // The V coordinate is flipped so the face data's texture origin matches the atlas.
                b.m_5483_(v.x, v.y, v.z).m_85950_(brightness, brightness, brightness, 1f).m_7421_(p[3], 1 - p[4]).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(n.x, n.y, n.z).m_5752_();
            }
        }
    }
    /**
     * Positions are made camera-relative before the view transform, keeping the float values small
     * at large world coordinates.
     */
    static void boundary(final PerfectionScene.Scene s, final Matrix4f view, final Matrix4f projection, final Vec3 camera, final int texture) {
        register(texture);
        final RenderType type = RenderType.m_110460_(WINDOW, false);
        final VertexConsumer b = BUFFERS.m_6299_(type);
        final Matrix4f clip = new Matrix4f(projection).mul(view);
        view.normal(new Matrix3f());
        final Vector3f n = new Vector3f(), v = new Vector3f();
        final Vector4f clipped = new Vector4f();
        final FrustumIntersection frustum = new FrustumIntersection(clip);
        for(final PerfectionScene.Boundary face : s.boundary) {
            final BlockPos p = face.pos();
            final Direction d = face.direction();
            final float x = (float)(p.m_123341_() - camera.f_82479_);
            final float y = (float)(p.m_123342_() - camera.f_82480_);
            final float z = (float)(p.m_123343_() - camera.f_82481_);
            // Offset from the block center along the face normal; below 0.5 the camera is not in
            // front of the face plane, so the face is skipped.
            if((camera.f_82479_ - p.m_123341_() - .5) * d.m_122429_() + (camera.f_82480_ - p.m_123342_() - .5) * d.m_122430_() + (camera.f_82481_ - p.m_123343_() - .5) * d.m_122431_() < .5) continue;
            if(!frustum.testAab(x, y, z, x + 1, y + 1, z + 1)) continue;
            final float[][] c = PerfectionRenderer.corners(d);
            n.set(0, 0, 1);
            final double distance = Math.sqrt(p.m_203193_(camera));
            // Closer faces get finer grids: at distance 6 each face splits into 4 by 4, giving 16
            // quads.
            final int subdivisions = distance < 4 ? 8 : distance < 10 ? 4 : distance < 24 ? 2 : 1;
            for(int iy = 0; iy < subdivisions; iy++) {
                for(int ix = 0; ix < subdivisions; ix++) for(int i = 0; i < 4; i++) {
                    // i walks the corners (0,0), (0,1), (1,1), (1,0) in grid units, giving one
                    // quad per cell.
                    final float fx = (float)(ix + (i >= 2 ? 1 : 0)) / subdivisions;
                    final float fy = (float)(iy + (i == 1 || i == 2 ? 1 : 0)) / subdivisions;
                    final float dx = c[0][0] + (c[3][0] - c[0][0]) * fx + (c[1][0] - c[0][0]) * fy;
                    final float dy = c[0][1] + (c[3][1] - c[0][1]) * fx + (c[1][1] - c[0][1]) * fy;
                    final float dz = c[0][2] + (c[3][2] - c[0][2]) * fx + (c[1][2] - c[0][2]) * fy;
                    // Pushed 0.04 out along the normal, and scaled 10% about the face center on
                    // the in-plane axes so it overhangs the block edges.
                    final float vx = x + dx + d.m_122429_() * .04f + (d.m_122429_() == 0 ? (dx - .5f) * .1f : 0);
                    final float vy = y + dy + d.m_122430_() * .04f + (d.m_122430_() == 0 ? (dy - .5f) * .1f : 0);
                    final float vz = z + dz + d.m_122431_() * .04f + (d.m_122431_() == 0 ? (dz - .5f) * .1f : 0);
                    // Screen-space UVs so the window texture is sampled at the projected position
                    clip.transform(clipped.set(vx, vy, vz, 1f));
                    // w is floored at 0.001 to avoid dividing by zero or a negative value near or
                    // behind the eye plane.
                    final float reciprocal = 1f / Math.max(.001f, clipped.w);
                    view.transformPosition(v.set(vx, vy, vz));
                    // NDC x and y in -1..1 map to UVs in 0..1, so the texture pixel under each
                    // vertex on screen is sampled.
                    b.m_5483_(v.x, v.y, v.z).m_85950_(BEAM, BEAM, BEAM, 1f).m_7421_(clipped.x * reciprocal * .5f + .5f, clipped.y * reciprocal * .5f + .5f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_5601_(n.x, n.y, n.z).m_5752_();
                }
            }
        }
        BUFFERS.m_109912_(type);
    }
}
