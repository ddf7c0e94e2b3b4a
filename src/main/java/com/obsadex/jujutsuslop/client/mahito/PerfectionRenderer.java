/*
 * Renders each Perfection scene that the camera stands inside as a two-stage composite. First the
 * boundary faces go into the offscreen mask target, and haze, field and authored meshes go into
 * the offscreen remote target. Then the caller's framebuffers and viewport are rebound, the
 * boundary faces are redrawn showing the remote image, and the field and authored meshes are drawn
 * again in front. When a shader pack is active, the last two steps go to PerfectionPackMaterial
 * instead. Both targets are static, shared by all scenes, resized together by ensure and freed by
 * release; GL state read at entry is put back in a finally block.
 */
package com.obsadex.jujutsuslop.client.mahito;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.client.OculusCompat;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class PerfectionRenderer {
    /**
     * Texture sampled by the scene meshes, and by the boundary faces during the mask pass.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("jujutsuslop", "textures/domain/self_embodiment.png");
    /**
     * Holds the boundary faces drawn each frame; its depth texture feeds the scene shader's
     * BoundaryDepth sampler and its size feeds TargetSize. It is always created and freed together
     * with remote.
     */
    private static TextureTarget mask;
    /**
     * Receives the haze, field and authored meshes; its colour texture is what the visible
     * boundary faces show.
     */
    private static TextureTarget remote;

    // Frame-cost accounting for the scene renderer.
    static long cpuNanos;
    /**
     * Time spent drawing the visible boundary in either branch; like the other counters, it is
     * only ever added to here.
     */
    static long boundaryNanos;
    /**
     * Time spent in PerfectionPackMaterial.local, so it grows only on frames where shaders are
     * active.
     */
    static long localNanos;
    /**
     * Counts calls that passed the shadow-pass check, including those where renderTimed returned
     * early, so cpuNanos divided by it gives an average per call.
     */
    static int cpuFrames;

    /**
     * Frees both targets and nulls them, so the next ensure allocates fresh ones at the current
     * viewport size.
     */
    static void release() {
        if (mask != null) {
            mask.m_83930_();
            mask = null;
        }
        if (remote != null) {
            remote.m_83930_();
            remote = null;
        }
    }

    /**
     * Shadow passes are skipped before timing starts, so they add nothing to the counters; the
     * finally block records time and the frame count even if rendering throws.
     */
    static void render(RenderLevelStageEvent event) {
        if (OculusCompat.isRenderingShadowPass()) {
            return;
        }
        long t0 = System.nanoTime();
        try {
            renderTimed(event);
        } finally {
            cpuNanos += System.nanoTime() - t0;
            cpuFrames++;
        }
    }

    private static void renderTimed(RenderLevelStageEvent event) {
        PerfectionRig rig = PerfectionRig.get();
        ShaderInstance scene = PerfectionMaterial.scene;
        ShaderInstance boundary = PerfectionMaterial.boundary;
        // Nothing is drawn until the rig and both required shaders exist; haze is optional and is
        // checked inside haze itself.
        if (rig == null || scene == null || boundary == null) {
            return;
        }
        Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        // Copies are taken so the matrix operations below cannot change the event's own matrices.
        Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
        Matrix4f view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        boolean shaders = OculusCompat.isShadersActive();
        // Framebuffer bindings, enable flags, depth settings and the shader are captured here so
        // the finally block can hand the caller back its exact state.
        int drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        ShaderInstance previousShader = RenderSystem.getShader();
        try (MemoryStack viewportStack = MemoryStack.stackPush()) {
            IntBuffer viewport = viewportStack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            try {
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                // Draw state for every pass below: depth tested and written with LEQUAL, no
                // blending, and no culling, so face winding cannot hide either side of a boundary
                // or mesh.
                for (PerfectionScene.Scene sceneInstance : PerfectionScene.SCENES.values()) {
                    sceneInstance.rebuild();
                    // A scene is drawn only when it has boundary faces and the camera is inside
                    // it; rebuild runs first so both checks see current data.
                    if (sceneInstance.boundary.isEmpty() || !sceneInstance.inside(camera)) {
                        continue;
                    }
                    double age = sceneInstance.age(event.getPartialTick());
                    // Pose and field are created on first use and kept on the scene; the field is
                    // seeded from the low 64 bits of the packet id, which gives each scene a
                    // stable seed.
                    if (sceneInstance.pose == null) {
                        sceneInstance.pose = rig.pose();
                    }
                    sceneInstance.pose.evaluate(age);
                    if (sceneInstance.field == null) {
                        sceneInstance.field = new PerfectionField(rig, sceneInstance.packet.id().getLeastSignificantBits());
                    }
                    Vec3 origin = sceneInstance.packet.origin();
                    // Places the rig relative to the camera: translate to the packet origin minus
                    // the camera position, turn by the negated yaw about Y, make a quarter turn
                    // about X, then move 3.6 units along the rotated local Y axis.
                    Matrix4f root = new Matrix4f()
                            .translation((float) (origin.f_82479_ - camera.f_82479_), (float) (origin.f_82480_ - camera.f_82480_), (float) (origin.f_82481_ - camera.f_82481_))
                            .rotateY((float) Math.toRadians(-sceneInstance.packet.yaw()))
                            .rotateX(-1.5707964F)
                            .translate(0.0F, 3.6F, 0.0F);
                    Matrix4f model = new Matrix4f(view).mul(root);
                    // Authored meshes are rebuilt once per frame and reused by both the remote
                    // pass and the final pass.
                    buildAuthored(sceneInstance, rig, age);
                    try (PerfectionIris ignored = new PerfectionIris()) {
                        // Targets follow the viewport width and height saved at entry.
                        ensure(viewport.get(2), viewport.get(3));
                        // Mask pass: boundary faces are drawn at full opacity with the plain
                        // texture, leaving their depth for BoundaryDepth.
                        mask.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                        mask.m_83954_(Minecraft.f_91002_);
                        mask.m_83947_(true);
                        boundaries(sceneInstance, view, camera, projection, false, 1.0F);
                        // Remote pass: the target is cleared with alpha 1, then haze, field and
                        // authored meshes are drawn with BehindBoundary set, so their image can
                        // later be shown on the boundary.
                        remote.m_83931_(0.0F, 0.0F, 0.0F, 1.0F);
                        remote.m_83954_(Minecraft.f_91002_);
                        remote.m_83947_(true);
                        haze(model, root, projection, age);
                        setup(model, projection, age, true, true);
                        drawField(sceneInstance);
                        setup(model, projection, age, true, false);
                        drawAuthored(sceneInstance);
                    }
                    // Rebinding the saved framebuffers and viewport sends the remaining draws to
                    // the target that was bound when the stage began.
                    GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
                    GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
                    RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                    long boundaryStart = System.nanoTime();
                    if (shaders) {
                        PerfectionPackMaterial.boundary(
                                sceneInstance, view, projection, camera, remote.m_83975_());
                    } else {
                        // Opacity ramps with age over 0.7 units: at age 0.35 it is 0.5 and
                        // blending is on; from 0.7 onward it stays at 1 and the faces draw opaque.
                        boundaries(sceneInstance, view, camera, projection, true, (float) PerfectionRig.clamp(age / 0.7, 0.0, 1.0));
                    }
                    boundaryNanos += System.nanoTime() - boundaryStart;
                    // With shaders active, the final mesh pass is handed over and the loop moves
                    // on to the next scene.
                    if (shaders) {
                        long localStart = System.nanoTime();
                        PerfectionPackMaterial.local(sceneInstance, rig, model, projection, age);
                        localNanos += System.nanoTime() - localStart;
                        continue;
                    }
                    // Final pass into the caller's target, with BehindBoundary cleared.
                    setup(model, projection, age, false, true);
                    drawField(sceneInstance);
                    setup(model, projection, age, false, false);
                    drawAuthored(sceneInstance);
                }
            } finally {
                // The caller gets back its framebuffers, viewport, depth, blend, cull and shader
                // state even if a scene throws.
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
                RenderSystem.viewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                RenderSystem.depthMask(depthMask);
                RenderSystem.depthFunc(depthFunction);
                if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
                if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
                if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
                RenderSystem.setShader(() -> previousShader);
                VertexBuffer.m_85931_();
                BufferUploader.m_231208_();
            }
        }
    }

    /**
     * Reallocates only when mask is missing or its size differs; both targets are made together,
     * so checking mask covers remote too.
     */
    private static void ensure(int width, int height) {
        if (mask == null || mask.f_83915_ != width || mask.f_83916_ != height) {
            release();
            mask = new TextureTarget(width, height, true, Minecraft.f_91002_);
            remote = new TextureTarget(width, height, true, Minecraft.f_91002_);
        }
    }

    /**
     * Binds the scene shader with its samplers and uniforms; the four calls per scene differ only
     * in behind (remote or final pass) and field (field buffer or authored buffer).
     */
    private static void setup(Matrix4f modelView, Matrix4f projection, double age, boolean behind, boolean field) {
        ShaderInstance scene = PerfectionMaterial.scene;
        RenderSystem.setShader(() -> scene);
        RenderSystem.setShaderTexture(0, TEXTURE);
        scene.m_173350_("Sampler0", Minecraft.m_91087_().m_91097_().m_118506_(TEXTURE).m_117963_());
        // Depth of the boundary mask, sampled by the shader.
        scene.m_173350_("BoundaryDepth", mask == null ? 0 : mask.m_83980_());
        scene.m_173356_("SceneModelView").m_5679_(modelView);
        scene.m_173356_("SceneProjection").m_5679_(projection);
        scene.m_173356_("Age").m_5985_((float) age);
        scene.m_173356_("Field").m_5985_(field ? 1.0F : 0.0F);
        scene.m_173356_("BehindBoundary").m_5985_(behind ? 1.0F : 0.0F);
        // Without a mask, TargetSize falls back to 1x1 and BoundaryDepth to texture 0 instead of
        // failing.
        scene.m_173356_("TargetSize").m_7971_(mask == null ? 1.0F : mask.f_83915_, mask == null ? 1.0F : mask.f_83916_);
    }

    /**
     * Fills the shared tessellator builder with every rig mesh posed by its joint matrix, then
     * adds the field's tethers, and uploads the result to the scene's dynamic buffer, which is
     * created on first use.
     */
    private static void buildAuthored(PerfectionScene.Scene sceneInstance, PerfectionRig rig, double age) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (PerfectionRig.Mesh mesh : rig.meshes) {
            Matrix4f world = sceneInstance.pose.world[mesh.node()];
            // Skip meshes whose joint is collapsed to zero scale.
            if (world.getScale(new Vector3f()).lengthSquared() < 1.0e-7) continue;
            emit(builder, mesh.faces(), world, 1.0F);
        }
        // Tethers supply their own brightness; plain meshes use alpha and brightness 1.
        sceneInstance.field.tethers(sceneInstance.pose, age,
                (faces, world, brightness) -> emit(builder, faces, world, 1.0F, brightness));
        if (sceneInstance.authoredBuffer == null) sceneInstance.authoredBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        sceneInstance.authoredBuffer.m_85921_();
        sceneInstance.authoredBuffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        BufferUploader.m_231208_();
    }

    private static void drawAuthored(PerfectionScene.Scene sceneInstance) {
        if (sceneInstance.authoredBuffer == null) return;
        ShaderInstance scene = PerfectionMaterial.scene;
        sceneInstance.authoredBuffer.m_85921_();
        scene.m_173363_();
        sceneInstance.authoredBuffer.m_166882_();
        scene.m_173362_();
        VertexBuffer.m_85931_();
        BufferUploader.m_231208_();
    }

    // Full-screen quad in clip space; the shader works back from the inverse projection and model matrices.
    // `root` supplies the local up direction.
    private static void haze(Matrix4f model, Matrix4f root, Matrix4f projection, double age) {
        ShaderInstance haze = PerfectionMaterial.haze;
        // Without the haze shader, remote keeps only its clear colour behind the field and meshes.
        if (haze == null) return;
        RenderSystem.setShader(() -> haze);
        haze.m_173356_("InvProjection").m_5679_(new Matrix4f(projection).invert());
        haze.m_173356_("InvModel").m_5679_(new Matrix4f(model).invert());
        // Inverting root maps world up into the rig's local frame, where the yaw and the quarter
        // turn about X have moved it away from local Y.
        Vector3f up = new Matrix4f(root).invert().transformDirection(new Vector3f(0.0F, 1.0F, 0.0F)).normalize();
        haze.m_173356_("Up").m_5889_(up.x, up.y, up.z);
        haze.m_173356_("Age").m_5985_((float) age);
        haze.m_173356_("TargetSize").m_7971_(remote.f_83915_, remote.f_83916_);
        // Depth test and writes are off so the quad covers every pixel without leaving depth that
        // would hide the field and meshes drawn next; both are switched back on afterwards to
        // match the loop's draw state.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Corners at -1 and 1 span the whole clip-space viewport.
        builder.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, -1.0, 0.0).m_5752_();
        builder.m_5483_(1.0, 1.0, 0.0).m_5752_();
        builder.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferUploader.m_231202_(builder.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * Draws the field's prebuilt buffer with whatever uniforms the preceding setup call set.
     */
    private static void drawField(PerfectionScene.Scene sceneInstance) {
        sceneInstance.field.buffer.m_85921_();
        ShaderInstance scene = PerfectionMaterial.scene;
        scene.m_173363_();
        sceneInstance.field.buffer.m_166882_();
        scene.m_173362_();
        VertexBuffer.m_85931_();
        BufferUploader.m_231208_();
    }

    /**
     * Draws the cached boundary faces with the boundary shader. With image false it draws the
     * exact mask geometry using the plain texture; with image true it draws the enlarged geometry
     * sampling remote's colour texture.
     */
    private static void boundaries(PerfectionScene.Scene sceneInstance, Matrix4f modelView, Vec3 camera, Matrix4f projection, boolean image, float opacity) {
        cacheBoundary(sceneInstance);
        ShaderInstance boundary = PerfectionMaterial.boundary;
        RenderSystem.setShader(() -> boundary);
        // Vertices are stored relative to the scene origin, so the camera-relative offset of that
        // origin is added here.
        Matrix4f localModelView = new Matrix4f(modelView).translate(
                (float) (sceneInstance.origin.m_123341_() - camera.f_82479_),
                (float) (sceneInstance.origin.m_123342_() - camera.f_82480_),
                (float) (sceneInstance.origin.m_123343_() - camera.f_82481_));
        boundary.m_173356_("SceneModelView").m_5679_(localModelView);
        boundary.m_173356_("SceneProjection").m_5679_(projection);
        boundary.m_173356_("ProjectImage").m_5985_(image ? 1.0F : 0.0F);
        boundary.m_173356_("Opacity").m_5985_(opacity);
        boundary.m_173356_("TargetSize").m_7971_(mask.f_83915_, mask.f_83916_);
        int texture = image ? remote.m_83975_()
                : Minecraft.m_91087_().m_91097_().m_118506_(TEXTURE).m_117963_();
        boundary.m_173350_("Sampler0", texture);
        RenderSystem.setShaderTexture(0, texture);
        // Blending is needed only while the fade is below 1, and it is switched off again after
        // the draw either way.
        if (image && opacity < 1.0F) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
        VertexBuffer currentBuffer = image ? sceneInstance.imageBuffer : sceneInstance.maskBuffer;
        if (currentBuffer != null) {
            currentBuffer.m_85921_();
            boundary.m_173363_();
            currentBuffer.m_166882_();
            boundary.m_173362_();
            VertexBuffer.m_85931_();
            BufferUploader.m_231208_();
        }
        RenderSystem.disableBlend();
    }

    /**
     * Rebuilds both boundary buffers only when the scene's version has changed or the mask buffer
     * is missing.
     */
    private static void cacheBoundary(PerfectionScene.Scene sceneInstance) {
        if (sceneInstance.builtVersion == sceneInstance.version && sceneInstance.maskBuffer != null) {
            return;
        }
        sceneInstance.builtVersion = sceneInstance.version;
        // The origin is the block containing the minimum corner of bounds, or zero when there are
        // no bounds; storing vertices relative to it keeps their float values small.
        sceneInstance.origin = sceneInstance.bounds == null ? BlockPos.f_121853_
                : BlockPos.m_274561_(sceneInstance.bounds.f_82288_, sceneInstance.bounds.f_82289_, sceneInstance.bounds.f_82290_);
        // Pass 0 builds the exact faces for the mask; pass 1 builds the image faces, pushed out
        // and enlarged.
        for (int pass = 0; pass < 2; pass++) {
            boolean imageGeometry = pass == 1;
            // Capacity is four vertices per face times the format's per-vertex size, with 256
            // bytes as the minimum.
            BufferBuilder builder = new BufferBuilder(Math.max(256,
                    sceneInstance.boundary.size() * 4 * DefaultVertexFormat.f_85818_.m_86020_()));
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
            for (PerfectionScene.Boundary face : sceneInstance.boundary) {
                BlockPos pos = face.pos();
                Direction direction = face.direction();
                float x = pos.m_123341_() - sceneInstance.origin.m_123341_();
                float y = pos.m_123342_() - sceneInstance.origin.m_123342_();
                float z = pos.m_123343_() - sceneInstance.origin.m_123343_();
                // Image faces move 0.003 along the face direction and grow by 0.004 at each
                // tangent edge: for an UP face, corner (1,1,1) gets x+0.004, y+0.003, z+0.004,
                // while a corner coordinate of 0 moves by -0.004 instead.
                float offset = imageGeometry ? 0.003F : 0.0F;
                for (float[] corner : corners(direction)) {
                    builder.m_5483_(
                            x + corner[0] + direction.m_122429_() * offset
                                    + (imageGeometry && direction.m_122429_() == 0 ? (corner[0] - 0.5F) * 0.008F : 0.0F),
                            y + corner[1] + direction.m_122430_() * offset
                                    + (imageGeometry && direction.m_122430_() == 0 ? (corner[1] - 0.5F) * 0.008F : 0.0F),
                            z + corner[2] + direction.m_122431_() * offset
                                    + (imageGeometry && direction.m_122431_() == 0 ? (corner[2] - 0.5F) * 0.008F : 0.0F))
                            .m_6122_(255, 255, 255, 255)
                            .m_7421_(0.0F, 0.0F)
                            .m_5752_();
                }
            }
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            // Buffers are created once as STATIC and re-uploaded on later rebuilds.
            VertexBuffer target = imageGeometry ? sceneInstance.imageBuffer : sceneInstance.maskBuffer;
            if (target == null) {
                target = new VertexBuffer(VertexBuffer.Usage.STATIC);
                if (imageGeometry) sceneInstance.imageBuffer = target;
                else sceneInstance.maskBuffer = target;
            }
            target.m_85921_();
            target.m_231221_(rendered);
            VertexBuffer.m_85931_();
        }
        BufferUploader.m_231208_();
    }

    /**
     * Returns a shared static corner array, so changing its contents would change every face of
     * that direction.
     */
    static float[][] corners(Direction direction) {
        return switch (direction) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
        };
    }

    /**
     * Each face lists its four unit-cube corners in quad order on the plane where its axis is 0 or
     * 1: DOWN y=0, UP y=1, NORTH z=0, SOUTH z=1, WEST x=0, EAST x=1.
     */
    private static final float[][] DOWN = {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
    private static final float[][] UP = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
    private static final float[][] NORTH = {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}};
    private static final float[][] SOUTH = {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
    private static final float[][] EAST = {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}};
    private static final float[][] WEST = {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}};

    /**
     * Overload that uses brightness 1.
     */
    static void emit(BufferBuilder builder, PerfectionRig.Face[] faces, Matrix4f world, float alpha) {
        emit(builder, faces, world, alpha, 1.0F);
    }

    static void emit(BufferBuilder builder, PerfectionRig.Face[] faces, Matrix4f world, float alpha, float brightness) {
        // The normal matrix keeps normals correct under scaled joints, and normalizing removes any
        // leftover scale before lighting.
        Matrix3f normalMatrix = world.normal(new Matrix3f());
        Vector3f normalScratch = new Vector3f();
        Vector3f vertexScratch = new Vector3f();
        for (PerfectionRig.Face face : faces) {
            normalMatrix.transform(normalScratch.set(face.normal()[0], face.normal()[1], face.normal()[2])).normalize();
            // Light is 0.75 plus up to 0.25 from a fixed direction, times brightness: normal
            // (0,0,1) gives dot 0.87, light 0.9675 and lit 246, while a normal facing away gives
            // 0.75 and lit 191.
            float light = (0.75F + 0.25F * Math.max(0.0F, normalScratch.dot(0.35F, -0.35F, 0.87F))) * brightness;
            int lit = (int) (255 * light);
            for (float[] vertex : face.vertices()) {
                world.transformPosition(vertexScratch.set(vertex[0], vertex[1], vertex[2]));
                // UV takes the fourth vertex value and flips the fifth as 1 minus it; alpha maps 0
                // to 1 onto 0 to 255.
                builder.m_5483_(vertexScratch.x, vertexScratch.y, vertexScratch.z)
                        .m_6122_(lit, lit, lit, (int) (alpha * 255))
                        .m_7421_(vertex[3], 1.0F - vertex[4])
                        .m_5752_();
            }
        }
    }
}
