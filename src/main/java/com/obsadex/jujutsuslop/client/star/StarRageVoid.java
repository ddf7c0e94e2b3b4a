/*
 * Builds and draws a shell of inward-facing faces on domain blocks around a centre, shaded by the
 * star_void shader. scan walks a sphere of cells around an origin and writes one quad per
 * qualifying face into the shared BUILDER. It uploads the result into the static mesh only when
 * the origin or the face signature differs from the last upload. render draws that mesh after
 * solid blocks, shifted from centre-relative coordinates into camera space and faded by the
 * nearest star's intensity. The mesh, centre, signature and face count are shared static state
 * that clear resets, including on logout.
 */
package com.obsadex.jujutsuslop.client.star;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Draws the inner surface of domain blocks around a centre with the star void shader.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarRageVoid {
    /**
     * Registry ids that isDomain accepts in addition to the barrier tag; a block matching neither
     * is not part of the shell.
     */
    private static final Set<ResourceLocation> DOMAIN_BLOCKS = Set.of(new ResourceLocation("jujutsucraft", "block_universe"), new ResourceLocation("jujutsucraft", "domain_sand"));
   private static final TagKey<Block> BARRIER = BlockTags.create(new ResourceLocation("jujutsucraft", "barrier"));

    /**
     * Nested on the MOD bus because RegisterShadersEvent is posted there, while the outer class
     * listens on the FORGE bus for tick, render and logout events.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        @SubscribeEvent
        public static void register(RegisterShadersEvent event) {
            try {
                // The callback stores the loaded instance in the static shader field; if
                // construction throws, shader stays null and render returns early on every frame.
                event.registerShader(new ShaderInstance(event.getResourceProvider(), new ResourceLocation("jujutsuslop", "star_void"), DefaultVertexFormat.f_85814_), instance -> shader = instance);
            } catch (IOException ex) {
                JujutsuSlop.LOGGER.error("[JSlop] Star Rage void shader unavailable: {}", ex.getMessage());
            }
        }
    }

    private static ShaderInstance shader;
    /**
     * GPU buffer holding the last uploaded shell in coordinates relative to centre; closed and
     * nulled by clear.
     */
    private static VertexBuffer mesh;
    /**
     * Origin the current mesh was built around; render translates by it, and scan compares it to
     * skip an unchanged re-upload.
     */
    private static BlockPos centre;
    /**
     * Hash of the origin and every emitted face from the last upload, compared by scan to detect
     * an unchanged face set.
     */
    private static long signature;
    private static int faces;
    private static int scanIn;
    private static double time;
    /**
     * One builder reused by every scan, starting with a 1 << 18 (262144) byte buffer, so no
     * builder is allocated per pass.
     */
    private static final BufferBuilder BUILDER = new BufferBuilder(1 << 18);

    /**
     * Picks the domain star nearest the camera.
     */
    private static StarRageStar.Star domainStar(Vec3 cam) {
        // Linear search keeping the star with the smallest m_82557_ value from cam; ties keep the
        // first star met, and an empty STARS map gives null, which makes render skip drawing.
        StarRageStar.Star best = null;
        double d = Double.MAX_VALUE;
        for (StarRageStar.Star star : StarRageStar.STARS.values()) {
            double dd = star.pos.m_82557_(cam);
            if (dd < d) {
                d = dd;
                best = star;
            }
        }
        return best;
    }
    
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
        }
    }

    private static boolean isDomain(BlockState state) {
        // States passing m_60795_ are rejected before the tag test and registry lookup.
        if (state.m_60795_()) {
            return false;
        }
        return state.m_204336_(BARRIER) || DOMAIN_BLOCKS.contains(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    /**
     * Builds a quad for every face of a domain block near the centre that points inward
     * and borders a non-domain, non-solid block. The mesh is only re-uploaded when the
     * centre or the set of faces changes.
     */
    private static void scan(ClientLevel level, BlockPos origin, double radius) {
        // For radius 10, reach is ceil(11.5) = 12, so the loops cover a 25x25x25 cube, and limit
        // is 132.25, so only cells within 11.5 blocks of origin are tested.
        int reach = (int) Math.ceil(radius + 1.5);
        double limit = (radius + 1.5) * (radius + 1.5);
        // Seeding from the origin makes the same face layout around a different origin hash
        // differently.
        long sig = origin.m_121878_() * 31L;
        BufferBuilder builder = BUILDER;
        // QUADS mode: each emitted face adds exactly four vertices, each given only its three
        // coordinates.
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        int count = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbour = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dy * dy + dz * dz > limit) {
                        continue;
                    }
                    // dx, dy and dz stay relative for the mesh, while pos holds the absolute block
                    // to query.
                    pos.m_122178_(origin.m_123341_() + dx, origin.m_123342_() + dy, origin.m_123343_() + dz);
                    if (!isDomain(level.m_8055_(pos))) {
                        continue;
                    }
                    for (Direction dir : Direction.values()) {
                        // Keeps only faces whose direction points back toward the origin: for a
                        // block at dx=5, dy=0, dz=0 the sum is -5 times the direction's x value,
                        // so only a direction with a negative x value passes and UP, DOWN, NORTH,
                        // SOUTH and the positive-x side are skipped.
                        if (dir.m_122429_() * -dx + dir.m_122430_() * -dy + dir.m_122431_() * -dz <= 0) {
                            continue;
                        }
                        neighbour.m_122159_(pos, dir);
                        BlockState neighbourState = level.m_8055_(neighbour);
                        // A face shared with another domain block would be buried inside the
                        // shell, so it is skipped, as is a face whose neighbour passes m_60804_.
                        if (isDomain(neighbourState) || neighbourState.m_60804_(level, neighbour)) {
                            continue;
                        }
                        face(builder, dx, dy, dz, dir);
                        // Long multiplication wraps on overflow; the result is only ever compared
                        // for equality.
                        sig = sig * 1000003L + (pos.m_121878_() ^ dir.ordinal());
                        count++;
                    }
                }
            }
        }
        // The builder is finished before any early return, and each early return passes the result
        // to m_231200_ rather than uploading it.
        var built = builder.m_231175_();
        // An empty shell goes through clear, so render stops drawing.
        if (count == 0) {
            built.m_231200_();
            clear();
            return;
        }
        // Same origin and same signature means the uploaded mesh already matches, so the new
        // vertex data is not uploaded.
        if (mesh != null && sig == signature && origin.equals(centre)) {
            built.m_231200_();
            return;
        }
        if (mesh == null) {
            mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        }
        // Bind, upload, then unbind, so no vertex buffer is left bound for later rendering.
        mesh.m_85921_();
        mesh.m_231221_(built);
        VertexBuffer.m_85931_();
        // Recorded only after the upload, so the next scan compares against what the GPU holds.
        centre = origin;
        signature = sig;
        faces = count;
    }

    /**
     * Emits the unit-cube face of the cell at (x, y, z) on side dir; for x=2, y=0, z=-3 and EAST
     * every corner has x=3, with y ranging 0..1 and z ranging -3..-2.
     */
    private static void face(BufferBuilder builder, int x, int y, int z, Direction dir) {
        float x0 = x;
        float y0 = y;
        float z0 = z;
        float x1 = x + 1;
        float y1 = y + 1;
        float z1 = z + 1;
        switch (dir) {
            case UP:
                quad(builder, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
                break;
            case DOWN:
                quad(builder, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
                break;
            case NORTH:
                quad(builder, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
                break;
            case SOUTH:
                quad(builder, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
                break;
            case WEST:
                quad(builder, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
                break;
            case EAST:
                quad(builder, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
                break;
        }
    }

    /**
     * Reads exactly twelve floats as four xyz corners, ending each vertex right after its
     * position.
     */
    private static void quad(BufferBuilder builder, float... coords) {
        for (int i = 0; i < 12; i += 3) {
            builder.m_5483_(coords[i], coords[i + 1], coords[i + 2]).m_5752_();
        }
    }

    private static void clear() {
        // The GPU buffer is closed before the reference is dropped; with mesh null afterwards, the
        // next scan always uploads.
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        centre = null;
        signature = 0;
        faces = 0;
        scanIn = 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws once per frame at AFTER_SOLID_BLOCKS, and only when a shader, mesh and centre all
        // exist.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
            || mesh == null || shader == null || centre == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        StarRageStar.Star star = domainStar(mc.f_91063_.m_109153_().m_90583_());
        if (star == null) {
            return;
        }

        float partialTick = event.getPartialTick();

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Intensity is boosted by 1.2 and capped at 1: 0.5 gives 0.6, and 0.9 gives 1.08, clamped
        // to 1.0; zero or negative skips drawing.
        float fade = (float) Math.min(1.0, star.intensity(partialTick) * 1.2);
        
        if (fade <= 0.0f) {
            return;
        }
        
        // The mesh is centre-relative, so the pose matrix is translated by centre minus camera.
        Matrix4f modelView = new Matrix4f(event.getPoseStack().m_85850_().m_252922_())
            .translate(
                (float) (centre.m_123341_() - cam.f_82479_),
                (float) (centre.m_123342_() - cam.f_82480_),
                (float) (centre.m_123343_() - cam.f_82481_)
            );

        // CamRel is the opposite vector: the camera's position in the mesh's centre-relative
        // space.
        shader.m_173356_("CamRel").m_5889_(
            (float) (cam.f_82479_ - centre.m_123341_()),
            (float) (cam.f_82480_ - centre.m_123342_()),
            (float) (cam.f_82481_ - centre.m_123343_())
        );

        // Adds the partial tick as a fraction of a 1/20 second tick, then wraps at 4096 so the
        // float keeps its precision.
        shader.m_173356_("iTime")
            .m_5985_(
                (float) ((time + partialTick * (1.0 / 20.0)) % 4096.0)
            );

        shader.m_173356_("iFade").m_5985_(fade);

        // Inverse of projection times model-view, mapping clip-space positions back into
        // centre-relative coordinates.
        shader.m_173356_("InvViewProj")
            .m_5679_(
                new Matrix4f(event.getProjectionMatrix())
                    .mul(modelView)
                    .invert()
        );
        
        RenderTarget target = mc.m_91385_();

        shader.m_173356_("ScreenSize")
            .m_7971_(
                target.f_83915_,
                target.f_83916_
        );

        // Blended and depth-tested but without depth writes, so nearer geometry hides the shell
        // while the shell blocks nothing drawn after it.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        // A negative offset pulls the quads toward the camera so they pass the depth test against
        // block faces lying in the same planes.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1.0f, -10.0f);

        mesh.m_85921_();
        mesh.m_253207_(modelView, event.getProjectionMatrix(), shader);
        VertexBuffer.m_85931_();

        // Offset, depth writes and blending are restored afterwards; depth testing is left
        // enabled.
        RenderSystem.polygonOffset(0.0f, 0.0f);
        RenderSystem.disablePolygonOffset();

        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Releases the GPU mesh and cached shell state, so a later session starts with no shell.
        clear();
    }

    public static String debug() {
        return "centre " + centre + " faces " + faces;
    }

    private StarRageVoid() {
    }
}
