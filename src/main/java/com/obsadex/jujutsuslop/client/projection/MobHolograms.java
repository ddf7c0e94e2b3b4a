package com.obsadex.jujutsuslop.client.projection;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.ProjectionGhostRenderer;
import com.obsadex.jujutsuslop.projection.ProjectionOwner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Chronoplex: nearby mobs aren't shown where they are, but where they
 * stopped. Each eligible mob is held at a recent position and drawn
 * there as a flickering red hologram until it moves on or its hold runs
 * out. Without shaders the hologram is drawn after the mob's own render;
 * with shaders it is drawn over the frame in the GUI overlay.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class MobHolograms {
    private MobHolograms() {
    }

    /** Where a mob is held, since when, and until when. */
    private static final class Track {
		Vec3 held;
        double heldAt;
        double next;
        /**
         * Fixed per track, in [0, 1). It spreads hold lengths and flicker beats between mobs.
         */
        final double phase = Math.random();
    }

    /**
     * Keyed by entity id and pruned to the eligible set each frame.
     */
    private static final Map<Integer, Track> TRACKS = new HashMap<>();

    /** Fade of the whole effect, from 0 to 1. */
    private static double shown;
    private static long last = System.nanoTime();

    private static boolean wanted() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && SuiteClient.speed(mc.f_91074_);
    }

    private static final Set<Integer> ELIGIBLE = new HashSet<>();

    private static List<Mob> mobs = new ArrayList<>();

    /**
     * AFTER_SKY picks the mobs once per frame. AFTER_PARTICLES either draws the mask or, with
     * shaders, saves the matrices for overFrame.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        // Skip our own re-renders and shader shadow passes.
        if (drawing || OculusCompat.isRenderingShadowPass()) return;
        Minecraft mc = Minecraft.m_91087_();

        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            long n = System.nanoTime();
            // Capped at 0.1 s so a stalled frame can't jump the fade. It rises at 5 per second
            // (full in 0.2 s) and falls at 3 per second (about 0.33 s).
            double dt = Math.min(0.1, (n - last) / 1e9);
            last = n;
            shown = Mth.m_14008_(shown + (wanted() ? dt * 5.0 : -dt * 3.0), 0, 1);

            state = "wanted=" + wanted() + " shown=" + String.format(Locale.ROOT, "%.2f", shown);

            // The per-frame count and the eligible set restart at AFTER_SKY, before either drawing
            // stage.
            drawn = 0;
            ELIGIBLE.clear();
            // A new list, not clear(): after the cap, mobs is a subList view of the previous list.
            mobs = new ArrayList<>();
            // Eligibility only — decide which mobs to hold and prune the
            // track map to them.
            if (shown <= 0 || mc.f_91073_ == null || mc.f_91074_ == null) {
                // Faded out or no world: every hold is dropped, so each mob gets a fresh hold when
                // the effect returns.
                TRACKS.clear();
                return;
            }

            // Skip the dead, the invisible, projections, our own pets and
            // anything out of range.
            for (Entity en : mc.f_91073_.m_104735_()) {
                if (!(en instanceof Mob mob)) continue;
                if (!mob.m_6084_() || mob.m_20145_()) continue;
                if (en instanceof ProjectionOwner) continue;
                if (mob instanceof OwnableEntity own
                    && mc.f_91074_.m_20148_().equals(own.m_21805_())) continue;
                // Squared distances: 48 blocks is 2304.
                if (mob.m_20280_(mc.f_91074_) > RANGE * RANGE) continue;
                mobs.add(mob);
            }

            // Nearest first, capped at MAX_MOBS.
            mobs.sort(Comparator.comparingDouble(
                other -> other.m_20280_(mc.f_91074_)));
            // Keeps the 32 nearest. The result is a view into the sorted list.
            if (mobs.size() > MAX_MOBS) mobs = mobs.subList(0, MAX_MOBS);

            for (Mob m : mobs) {
                ELIGIBLE.add(m.m_19879_());
            }

            // The held set follows the eligible set — a mob that leaves
            // range loses its track.
            TRACKS.keySet().retainAll(ELIGIBLE);
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES
            && !mobs.isEmpty()) {
            // With shaders, draw in the GUI overlay instead (see below).
            if (OculusCompat.isShadersActive()) {
                // Saved for overFrame later in the same frame, which has no pose stack or camera
                // of its own.
                view.set(event.getPoseStack().m_85850_().m_252922_());
                projection.set(event.getProjectionMatrix());
                viewCam = event.getCamera().m_90583_();
                viewPartial = event.getPartialTick();
                return;
            }

            // Draw only while MaxSpeedFilter's mask is open.
            if (!MaxSpeedFilter.beginMask()) return;

            float partial = event.getPartialTick();
            double now = SuiteClient.now(partial);
            Vec3 cam = event.getCamera().m_90583_();

            drawing = true;
            try {
                for (Mob mob : mobs) {
                    // Skip mobs that FrameFx already holds.
                    if (FrameFx.holds(mob.m_19879_())) continue;
                    Track t = track(mob, now, partial);
                    // White into the mask: the hologram's coverage.
                    pass(mc, mob, t.held.m_82546_(cam), partial, event.getPoseStack(), MASK,
                        RenderType.m_234338_(Afterimages.white()),
                        1, 1, 1, (float) shown, 1.06f);
                }
                // Flushed inside the try so the mask geometry is drawn before endMask runs.
                MASK.m_109911_();
            } finally {
                drawing = false;
                MaxSpeedFilter.endMask();
            }
            return;
        }
	}

    /**
     * The overlay pass needs the frame's own view/projection, captured at
     * the particle stage and replayed in the GUI overlay.
     */
    private static final Matrix4f view = new Matrix4f();
    private static final Matrix4f projection = new Matrix4f();
    private static Vec3 viewCam;
    private static float viewPartial;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void overFrame(RenderGuiEvent.Pre event) {
        // Only with shaders active; without them the holograms are drawn
        // in drawWith().
        if (!OculusCompat.isShadersActive()) return;
        // viewCam stays null until a shader frame has captured it at the particle stage. The
        // drawing check stops re-entry.
        if (mobs.isEmpty() || viewCam == null || drawing) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null)
		    return;
        float partial = viewPartial;
        double now = SuiteClient.now(partial);

        GuiGraphics g = event.getGuiGraphics();
        g.m_280262_();

        // Projection and model-view are swapped for the captured frame's. The finally block undoes
        // each of these steps in reverse order.
        RenderSystem.backupProjectionMatrix();
        RenderSystem.setProjectionMatrix(new Matrix4f(projection), VertexSorting.f_276450_);
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        // Identity model-view: the view matrix goes into ps instead.
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Clear depth so the holograms only test against each other;
        // occlusion by the world is decided by seen().
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        RenderSystem.enableDepthTest();
        Lighting.m_252756_(new Matrix4f(view));

        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(view);
        // Normals use the rotation part of the view matrix.
        ps.m_85850_().m_252943_().set(new Matrix3f(view));

        // The shared buffer source, flushed once every mob is drawn.
        MultiBufferSource.BufferSource buffers =
            mc.m_91269_().m_110104_();
        drawing = true;
        try {
            for (Mob mob : mobs) {
                // The list was built at AFTER_SKY, so a mob can die before the overlay.
                if (!mob.m_6084_()) continue;
                if (FrameFx.holds(mob.m_19879_())) continue;
                if (!seen(mc, mob, partial)) continue;
                Track t = track(mob, now, partial);
                // Flicker: snapped to a beat; about one beat in eight dims
                // the hologram.
                long beat = (long) Math.floor(now * 2.5 + t.phase * 97.0);
                // Multiplication binds tighter than XOR, so this is (beat * 2654435761) ^ (id *
                // 40503). The same beat gives different bits for different mobs.
                long hash = beat * 2654435761L ^ mob.m_19879_() * 40503L;
                // Bits 9 to 11 all zero: one beat in eight draws at 0.45 brightness.
                float flick = ((hash >>> 9) & 7) == 0 ? 0.45f : 1.0f;
                // Alpha starts at shown * flick and eases to 62% of that over two units after the
                // hold began. One unit in, the factor is 0.81.
                float a = (float) (shown * flick
                    * (0.62 + 0.38 * Math.max(0.0, 1.0 - (now - t.heldAt) / 2.0)));
                // Same tear as drawWith(): a rare sideways offset.
                double tear = ((hash >>> 13) & 0xF) == 0
                    ? (((hash >>> 17) & 0xFF) / 255.0 - 0.5) * 0.35 : 0.0;
                // Offset from the captured camera, as ps carries only the captured view matrix.
                vivid(mc, mob, t.held.m_82546_(viewCam), partial, ps, buffers, a, tear, viewCam);
                drawn++;
            }
            // Flushed inside the try, while the captured projection is still set. After the
            // finally block, the GUI's matrices are back.
            buffers.m_109911_();
        } finally {
            drawing = false;
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            Lighting.m_84931_();
        }
    }

    /**
     * Whether the camera can see the mob: rays to three heights on its
     * body; any one that reaches it, or stops close to it, is enough.
     */
    private static boolean seen(Minecraft mc, Mob mob, float partial) {
        Vec3 at = mob.m_20318_(partial);
        // Aim at 90%, 50% and 10% of the mob's height, top first.
        for (double f : new double[] {0.9, 0.5, 0.1}) {
            Vec3 to = at.m_82520_(0, mob.m_20206_() * f, 0);
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(viewCam, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() == HitResult.Type.MISS
                || hit.m_82450_().m_82557_(to) < 0.30) {
                return true;
            }
        }
        return false;
    }

    /**
     * The overlay look. Three bodies, not one: the mob's own skin tinted
     * red, a red film riding it, and a glow around the whole thing.
     * <em>And</em>, sometimes, a second torn copy offset sideways.
     */
    private static void vivid(Minecraft mc, Mob mob, Vec3 rel, float partial,
                              PoseStack ps,
                              MultiBufferSource buffers, float a, double tear, Vec3 cam) {
        EntityRenderer renderer = mc.m_91290_().m_114382_(mob);
        if (renderer == null) return;
        ResourceLocation tex;
        // Some renderers throw here; skip the mob rather than the frame.
        try { tex = renderer.m_5478_(mob); }
        catch (RuntimeException ex) { return; }

        // The tear slides sideways, across the line of sight.
        Vec3 side = cam.m_82546_(mob.m_20182_())
            .m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(tear);
        Vec3 p = rel.m_82549_(side);

        RenderType film = RenderType.m_234338_(ProjectionGhostRenderer.film());

        // 1. The body, tinted, if the renderer has a texture.
        if (tex != null) {
            pass(mc, mob, p, partial, ps, buffers,
                RenderType.m_110470_(tex), 1.00f, 0.38f, 0.40f, a * 0.5f, 1.05f);
        }
        // 2. The red film.
        pass(mc, mob, p, partial, ps, buffers, film,
            1.00f, 0.16f, 0.20f, a * 0.8f, 1.055f);
        // 3. The glow.
        pass(mc, mob, p, partial, ps, buffers,
            RenderType.m_110488_(ProjectionGhostRenderer.glowFilm()),
            a * 0.9f, a * 0.1f, a * 0.12f, 1.0f, 1.06f);
        // Sometimes a torn copy on the other side.
        if (tear != 0.0) {
            // The torn copy sits opposite the main offset at 60% of its distance: tear 0.1 puts
            // the body at +0.1 and the copy at -0.06.
            pass(mc, mob, rel.m_82546_(side.m_82490_(0.6)), partial, ps, buffers, film,
                1.00f, 0.05f, 0.35f, a * 0.45f, 1.055f);
        }
    }

	/**
     * Draws the hologram of an eligible mob at its held position, right
     * after the mob itself has been rendered.
     */
    @SubscribeEvent
    public static void drawWith(RenderLivingEvent.Post<?, ?> event) {
        // Not while we draw ourselves, not in shadow passes, and not with
        // shaders active (overFrame handles that).
        if (drawing || OculusCompat.isRenderingShadowPass()
            || OculusCompat.isShadersActive()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!ELIGIBLE.contains(mob.m_19879_())) return;
        Minecraft mc = Minecraft.m_91087_();

        float partial = event.getPartialTick();
        double now = SuiteClient.now(partial);
        Track t = track(mob, now, partial);
        double age = now - t.heldAt;

        // Slot, not tick: the flicker follows the clock, not the frame rate.
        long beat = (long) Math.floor(now * 2.5 + t.phase * 97.0);
        long hash = beat * 2654435761L ^ mob.m_19879_() * 40503L;
        // Brightness change
        float flick = ((hash >>> 9) & 7) == 0 ? 0.45f : 1.0f;

        float a = (float) (shown * flick
            * (0.62 + 0.38 * Math.max(0, 1 - age / 2.0)));

        // tear
        double tear = ((hash >>> 13) & 0xF) == 0
            ? (((hash >>> 17) & 0xFF) / 255.0 - 0.5) * 0.35 : 0.0;

        // The event's pose stack is already at the mob, so the hold is given relative to its
        // interpolated position.
        Vec3 rel = t.held.m_82546_(mob.m_20318_(partial));
        drawing = true;
        try {
            draw(mc, mob, rel, partial, event.getPoseStack(),
                event.getMultiBufferSource(), a, tear,
                mc.f_91063_.m_109153_().m_90583_());
            drawn++;
        } finally {
            drawing = false;
        }
    }

    /** Range, base hold time, and how many mobs are held at once. */
    private static final double RANGE = 48.0;
    private static final double PACE = 6.0; // base hold time

    private static final int MAX_MOBS = 32;

	/**
	 * Returns the mob's track, creating it on first use, and moves the hold when it is due.
	 */
	private static Track track(Mob mob, double now, float partial) {
		Vec3 at = mob.m_20318_(partial);
        Track t = TRACKS.computeIfAbsent(mob.m_19879_(), id -> new Track());
        // Moved more than 0.45 blocks since the previous tick (squared: 0.45² = 0.2025). While
        // that holds, the hold follows the mob on every call and its timer keeps restarting.
        boolean flying = mob.m_20182_().m_82557_(new Vec3(mob.f_19854_, mob.f_19855_, mob.f_19856_)) > 0.2025;
        if (flying) {
            t.held = at;
            t.heldAt = now;
            t.next = now + PACE * (0.8 + 0.4 * t.phase); // don't freeze
            return t;
        }
        // Re-anchor when there is no hold yet, the hold ran out, the clock went backwards, or the
        // mob is more than 10 blocks (10² = 100) from where it is held.
        if (t.held == null || now >= t.next || now < t.heldAt
            || t.held.m_82557_(at) > 100.0) {
            t.held = at;
            t.heldAt = now;
            // Hold length spreads with phase from 0.8 to 1.2 times PACE: phase 0.5 gives 6.0,
            // phase 0.9 gives 7.2.
            t.next = now + PACE * (0.8 + 0.4 * t.phase);
        }
        return t;
    }

    /** Colour of the film pass. */
	private static final float R = 1.00f;
    private static final float G = 0.16f;
    private static final float B = 0.20f;

    /**
     * The same layers as {@link #vivid}, drawn in the mob's own render
     * pass, with a slightly fainter body and film.
     */
	private static void draw(Minecraft mc, Mob mob, Vec3 rel, float partial,
                             PoseStack ps, MultiBufferSource buffers,
                             float a, double tear, Vec3 cam) {
		EntityRenderer renderer = mc.m_91290_().m_114382_(mob);
        if (renderer == null) return;
        ResourceLocation tex;
        try { tex = renderer.m_5478_(mob); }
        catch (RuntimeException ex) { return; }
        Vec3 side = cam.m_82546_(mob.m_20182_())
            .m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(tear);
        Vec3 p = rel.m_82549_(side);
        RenderType film = RenderType.m_234338_(ProjectionGhostRenderer.film());
        if (tex != null) {
            pass(mc, mob, p, partial, ps, buffers,
                RenderType.m_110470_(tex), 1.00f, 0.38f, 0.40f, a * 0.45f, 1.05f);
        }
        pass(mc, mob, p, partial, ps, buffers, film, R, G, B, a * 0.75f, 1.055f);
        pass(mc, mob, p, partial, ps, buffers,
            RenderType.m_110488_(ProjectionGhostRenderer.glowFilm()),
            a * 0.9f, a * 0.1f, a * 0.12f, 1.0f, 1.06f);
        if (tear != 0.0) {
            // Opposite the main offset at 60% of its distance, as in vivid.
            pass(mc, mob, rel.m_82546_(side.m_82490_(0.6)), partial, ps, buffers, film,
                1.00f, 0.05f, 0.35f, a * 0.45f, 1.055f);
        }
	}

    /**
     * One rendering of the mob through one render type (and one colour). The
     * full look is several of these stacked — see {@link #draw}.
     */
    private static void pass(Minecraft mc, Mob mob, Vec3 rel, float partial,
                             PoseStack ps, MultiBufferSource bufferSource,
                             RenderType type, float r, float g, float b, float a, float scale) {
        // A null type or near-invisible alpha draws nothing.
        if (type == null || a <= 0.01f) return;
		EntityRenderer renderer = mc.m_91290_().m_114382_(mob);
        if (renderer == null) return;

        // Yaw interpolated between last tick's rotation and the current one.
        float yaw = Mth.m_14179_(partial, mob.f_19859_, mob.m_146908_());
        // Send every body layer into our tinted type.
        MultiBufferSource holo = request -> {
            // Takes the render type's name from its toString: the text between the first '[' and
            // the next ':', or the whole string if it has no such shape.
            String full = request.toString();
            int open = full.indexOf('[');
            int colon = full.indexOf(':', open + 1);
            String name = open >= 0 && colon > open
                ? full.substring(open + 1, colon) : full;
            // Drop text, shadows, lines and leashes.
            if (name.startsWith("text") || name.contains("shadow")
                || name.contains("lines") || name.contains("leash")) {
                return NOOP;
            }
            // Every layer kept goes into the one given type with this pass's colour, whatever the
            // renderer asked for.
            return new Tint(bufferSource.m_6299_(type), r, g, b, a);
        };
        ps.m_85836_();
        try {
            ps.m_85837_(rel.f_82479_, rel.f_82480_, rel.f_82481_);
            ps.m_85841_(scale, scale, scale);
            // Full block and sky light.
            renderer.m_7392_(mob, yaw, partial, ps, holo, 0xF000F0);
        } catch (RuntimeException ex) {
            // Report the failure in the debug state instead of the log.
            state = "failed: " + ex;
        } finally {
            ps.m_85849_();
        }
	}

    /** Recolour whatever the renderer draws. */
    private record Tint(VertexConsumer to, float r, float g, float b, float a) implements VertexConsumer {
        @Override public VertexConsumer m_5483_(double x, double y, double z) {
            to.m_5483_(x, y, z);
            return this;
        }
        @Override public VertexConsumer m_6122_(int rr, int gg, int bb, int aa) {
            // Our colour replaces the renderer's; its alpha is scaled by ours.
            to.m_6122_((int) (r * 255), (int) (g * 255), (int) (b * 255),
                (int) (a * aa));
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) {
            to.m_7421_(u, v);
            return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) {
            to.m_7122_(u, v);
            return this;
        }
        @Override public VertexConsumer m_7120_(int u, int v) {
            to.m_7120_(u, v);
            return this;
        }
        @Override public VertexConsumer m_5601_(float x, float y, float z) {
            to.m_5601_(x, y, z);
            return this;
        }
        @Override public void m_5752_() {
            to.m_5752_();
            // Counts finished vertices across all tints. Nothing here resets it.
            vertices++;
        }
        // Default colours are ignored.
        @Override public void m_7404_(int x, int y, int z, int w) {}
        @Override public void m_141991_() {}
    }

    public static String state = "";
    public static int vertices;

    /**
     * True while we draw holograms ourselves, so our own render events
     * don't draw on top of what we're building.
     */
    private static boolean drawing;

    /** Immediate buffer for the mask pass. */
    private static final MultiBufferSource.BufferSource MASK =
        MultiBufferSource.m_109898_(new BufferBuilder(4096));

    public static int drawn;

    /** A throwaway writer for the things a buffer asks of us that a ghost has no use of. */
    private static final VertexConsumer NOOP = new VertexConsumer() {
            @Override public VertexConsumer m_5483_(double x, double y, double z) {
                return this;
            }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
                return this;
            }
            @Override public VertexConsumer m_7421_(float u, float v) {
                return this;
            }
            @Override public VertexConsumer m_7122_(int u, int v) {
                return this;
            }
            @Override public VertexConsumer m_7120_(int u, int v) {
                return this;
            }
            @Override public VertexConsumer m_5601_(float x, float y, float z) {
                return this;
            }
            @Override public void m_5752_() {
            }
            @Override public void m_7404_(int r, int g, int b, int a) {
            }
            @Override public void m_141991_() {
            }
        };
}
