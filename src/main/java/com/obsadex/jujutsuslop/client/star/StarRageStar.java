/*
 * Drives client-side visuals for star entities tracked in STARS, keyed by integer id. Each Star
 * holds a position pair, an age and a dying counter, and derives all its animation curves (scale,
 * intensity, flash, shock, pulse) from age plus the partial tick, so every effect shares one
 * timeline. prominences draws additive ribbon loops around each star at the AFTER_PARTICLES stage.
 * post picks the star nearest the camera at AFTER_LEVEL, loads the post chain on first use, feeds
 * camera matrices and that star's curves into every pass as uniforms, then runs it. Logging out
 * clears STARS, and both render handlers return at once while it is empty.
 */
package com.obsadex.jujutsuslop.client.star;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Star Rage · star-form visuals: prominence ribbons around each star, a post-processing shader
 * pass for the star nearest the camera, and particle helpers. Client-only.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarRageStar {

    /**
     * isStar matches an entity's type key against this; its namespace is jujutsucraft, not this
     * mod's jujutsuslop.
     */
    private static final ResourceLocation JUPITER =
            new ResourceLocation("jujutsucraft", "entity_jupiter");
    /**
     * Post chain definition that load builds into chain; after an IOException it is not tried
     * again.
     */
    private static final ResourceLocation CHAIN =
            new ResourceLocation("jujutsuslop", "shaders/post/star_rage.json");
    /**
     * Bound as StarSampler in every pass; load also requests it when the chain is built.
     */
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("jujutsuslop", "textures/effect/star_rage.png");

    // Star radius in blocks, in world space.
    static final double RADIUS = 4.5;
    /**
     * Ticks until bloom reaches x = 1; scale overshoots 1 along the way and then settles at
     * exactly 1.
     */
    private static final int BLOOM_TICKS = 34;
    /**
     * Length of the dying phase: (dying + pt) / COLLAPSE_TICKS is the collapse progress used by
     * scale, intensity, flash and shock.
     */
    private static final int COLLAPSE_TICKS = 18;
    /**
     * The birth shockwave runs from 0 to 1 over these ticks, after which shock returns -1.
     */
    private static final int SHOCK_TICKS = 28;

    /** Client-side mirror of a star. dying >= 0 => collapse animation in progress. */
    static final class Star {
        /**
         * pos is this tick's position and prevPos the one pos(pt) starts from; both are needed for
         * per-frame positions.
         */
        Vec3 pos;
        Vec3 prevPos;
        int age;
        /**
         * -1 while alive; from 0 upward it counts ticks into the collapse.
         */
        int dying = -1;
        // Per-star seed for the pulse phase and the prominence layout.
        final long seed;

        /**
         * prevPos starts equal to pos, so a new star shows no motion on its first frame.
         */
        Star(Vec3 pos, long seed) {
            this.pos = pos;
            this.prevPos = pos;
            this.seed = seed;
        }

        Vec3 pos(float pt) {
            return prevPos.m_165921_(pos, pt);
        }

        /**
         * Fractional age in ticks; pt is the partial tick, 0 to 1.
         */
        double t(float pt) {
            return age + pt;
        }

        /** Size multiplier: ease-out birth overshoot, then a cubed shrink at death. */
        double scale(float pt) {
            if (dying >= 0) {
                // Example: dying = 9, pt = 0 gives d = 0.5, so 1 - d³ = 0.875 and the sine term is
                // 1.25, about 1.09 times bloom; at d = 1 the result is 0, and Math.max keeps it
                // from going negative.
                double d = Math.min(1, (dying + pt) / (float) COLLAPSE_TICKS);
                // a brief hot inflation right before it disappears, then collapse to nothing
                return Math.max(0, bloom(t(pt)) * (1 - d * d * d) * (1 + 0.25 * Math.sin(d * Math.PI)));
            }
            return bloom(t(pt));
        }

        double intensity(float pt) {
            // Linear fade-in over 8 ticks: t = 4 gives 0.5. When dying, this is multiplied by the
            // share of the collapse still left, so it reaches 0 at dying = COLLAPSE_TICKS, and
            // post then skips the star.
            double in = Math.min(1, t(pt) / 8.0);
            return dying >= 0 ? in * Math.max(0, 1 - (dying + pt) / (float) COLLAPSE_TICKS) : in;
        }

        /** Supernova flare — a hot peak at birth, a second flash during the collapse. */
        double flash(float pt) {
            // Decays from 1 at birth: t = 5 gives about 0.37. During collapse the larger of this
            // and 0.9·sin(πd) wins, peaking at 0.9 when d = 0.5.
            double f = Math.exp(-t(pt) / 5.0);
            if (dying >= 0) {
                f = Math.max(f, Math.sin(Math.min(1, (dying + pt) / (float) COLLAPSE_TICKS) * Math.PI) * 0.9);
            }
            return f;
        }

        /** Expanding shockwave, or the detonation ring at death; -1 once finished. */
        double shock(float pt) {
            if (dying >= 0) {
                // While dying this is the collapse progress, clamped to 1, so it never returns -1.
                return Math.min(1, (dying + pt) / (float) COLLAPSE_TICKS);
            }
            // Example: t = 14 gives 0.5; past 28 ticks it returns -1 as the finished marker.
            double s = t(pt) / (double) SHOCK_TICKS;
            return s <= 1 ? s : -1;
        }

        /** Surface "heartbeat" pulse — peaks once every 90-tick cycle. */
        double pulse(float pt) {
            // seed & 63 shifts each star's cycle by 0 to 63 ticks; p is the position within the
            // 90-tick cycle, from 0 up to 1.
            double p = ((t(pt) + (seed & 63)) % 90.0) / 90.0;
            // Narrow bump centred on p = 0.5: there it is 1, while p = 0.6 gives exp(-0.81), about
            // 0.44.
            return Math.exp(-Math.pow((p - 0.5) * 9.0, 2));
        }

        private static double bloom(double t) {
            double x = Math.min(1, t / BLOOM_TICKS);
            double c1 = 2.2;
            double c3 = c1 + 1;
            // Ease-out with overshoot: x = 1 gives exactly 1, x = 0.8 gives about 1.06, and x = 0
            // is forced to 0 (the formula also gives 0 there).
            return x <= 0 ? 0 : 1 + c3 * Math.pow(x - 1, 3) + c1 * Math.pow(x - 1, 2);
        }
    }

    /**
     * Read by prominences, post, particles and debug; cleared on logout.
     */
    static final Map<Integer, Star> STARS = new HashMap<>();
    /**
     * chain stays null until load succeeds; chainFailed stops further load attempts; chainW and
     * chainH hold the size the chain was last resized to, -1 before the first load.
     */
    private static PostChain chain;
    private static boolean chainFailed;
    private static int chainW = -1;
    private static int chainH = -1;

    /**
     * True when the key of the entity's type in Forge's entity-type registry equals JUPITER.
     */
    public static boolean isStar(Entity e) {
        return JUPITER.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideBall(RenderLivingEvent.Pre<?, ?> e) {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Drops every tracked star, so none carry over into the next world joined.
        STARS.clear();
    }

    private static void particles(Minecraft mc, Star s) {
        if (mc.f_91073_ == null) {
            return;
        }
        RandomSource r = mc.f_91073_.f_46441_;
        double scale = s.scale(1);
        double R = RADIUS * scale;
        // No particles below 0.3 blocks of radius (scale under about 0.067), which covers the very
        // start of bloom and the end of a collapse.
        if (R < 0.3) {
            return;
        }
        if (s.dying >= 0) {
            // death — particles from around the star drawn inward toward the core
            for (int i = 0; i < 10; i++) {
                Vec3 d = randomDir(r);
                // Spawn points sit between 2R and 4R from the centre; the death branch returns
                // before any of the effects below.
                Vec3 p = s.pos.m_82549_(d.m_82490_(R * 2.0 + r.m_188500_() * R * 2.0));
                Vec3 v = s.pos.m_82546_(p).m_82490_(0.18);
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
            }
            return;
        }
        // The radial burst fires only while age equals 1; every third particle (24 of the 70) uses
        // the other particle type.
        if (s.age == 1) {
            // ignition — a radial burst blasting outward from the core
            for (int i = 0; i < 70; i++) {
                Vec3 d = randomDir(r);
                Vec3 v = d.m_82490_(0.6 + r.m_188500_() * 0.7);
                mc.f_91073_.m_7106_(
                        i % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_123744_,
                        s.pos.f_82479_, s.pos.f_82480_, s.pos.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
            }
        }
        // surface ejecta, more of them and faster during the pulse
        double pulse = s.pulse(1);
        // Between 2 and 9 ejecta: pulse 0 gives 2, the pulse peak gives 9, and pulse 0.44 gives 5.
        int ejecta = 2 + (int) (pulse * 7);
        for (int i = 0; i < ejecta; i++) {
            Vec3 d = randomDir(r);
            Vec3 p = s.pos.m_82549_(d.m_82490_(R * 1.02));
            Vec3 v = d.m_82490_(0.08 + r.m_188500_() * 0.18 + pulse * 0.2);
            mc.f_91073_.m_7106_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
        }
        // particles falling in from afar, and an occasional one drifting off the surface
        if (r.m_188501_() < 0.7) {
            Vec3 d = randomDir(r);
            Vec3 p = s.pos.m_82549_(d.m_82490_(R * (3.0 + r.m_188500_() * 2.0)));
            Vec3 v = s.pos.m_82546_(p).m_82541_().m_82490_(0.45 + r.m_188500_() * 0.3);
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
        }
        if (r.m_188501_() < 0.25) {
            Vec3 d = randomDir(r);
            Vec3 p = s.pos.m_82549_(d.m_82490_(R * 1.05));
            mc.f_91073_.m_7106_(ParticleTypes.f_175834_, p.f_82479_, p.f_82480_, p.f_82481_, d.f_82479_ * 0.05, d.f_82480_ * 0.05, d.f_82481_ * 0.05);
        }
    }

    private static Vec3 randomDir(RandomSource r) {
        // z uniform in [-1, 1] with a uniform angle around the axis gives a uniformly spread unit
        // vector; q = sqrt(1 - z²) is the ring radius at that height.
        double z = r.m_188500_() * 2 - 1;
        double a = r.m_188500_() * Math.PI * 2;
        double q = Math.sqrt(1 - z * z);
        return new Vec3(q * Math.cos(a), z, q * Math.sin(a));
    }

    /** Additive prominence loops arching over each star's surface. */
    @SubscribeEvent
    public static void prominences(RenderLevelStageEvent e) {
        // Runs once per frame at the AFTER_PARTICLES stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || STARS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        float pt = e.getPartialTick();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camPos = cam.m_90583_();
        PoseStack pose = e.getPoseStack();
        pose.m_85836_();
        Matrix4f m = pose.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        // Additive blending, so overlapping ribbons brighten, while alpha controls each vertex's
        // share.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // glow
        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so terrain hides ribbons without ribbons hiding each
        // other; culling is off because the ribbon quads are seen from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Each arc's plane drifts about the world-up axis over time, so the arcs wind around the star.
        for (Star s : STARS.values()) {
            double scale = s.scale(pt);
            double R = RADIUS * scale;
            // Seconds, since the client runs 20 ticks per second.
            double T = s.t(pt) / 20.0;
            double fade = s.intensity(pt);
            // Skips stars that are too small (under 0.2 blocks) or faded out.
            if (R < 0.2 || fade <= 0) {
                continue;
            }
            Vec3 c = s.pos(pt).m_82546_(camPos);
            // Reseeded from the star's seed every frame, so all seven arcs draw the same values
            // each time and only T changes; adding or reordering nextDouble calls reshuffles every
            // arc.
            Random rnd = new Random(s.seed);
            for (int k = 0; k < 7; k++) {
                double period = 5.0 + rnd.nextDouble() * 5.0;
                double phase = rnd.nextDouble() * period;
                // life cycles from 0 to 1 once per period of 5 to 10 seconds; e.g. period 8, phase
                // 2, T = 2 gives life 0.5 and rise 1.
                double life = ((T + phase) % period) / period;
                double rise = Math.sin(Math.PI * life); // flare up, arch, retreat
                Vec3 a = unit(rnd);
                // Crossing with a makes axis perpendicular to the foot direction; normalising
                // keeps it a unit axis, as rotate needs.
                Vec3 axis = unit(rnd).m_82537_(a).m_82541_(); // any axis ⟂ foot
                double span = 0.35 + rnd.nextDouble() * 0.45;
                double height = (0.25 + rnd.nextDouble() * 0.5) * rise;
                // The spin angle grows with time at 0.05 to 0.13 radians per second, differing per
                // arc.
                double drift = T * (0.05 + rnd.nextDouble() * 0.08);
                a = rotate(a, new Vec3(0, 1, 0), drift);
                axis = rotate(axis, new Vec3(0, 1, 0), drift);
                // The second foot is the first rotated by span, 0.35 to 0.8 radians, about the
                // perpendicular axis.
                Vec3 bFoot = rotate(a, axis, span);
                // broad orange glow, then a bright pale core thread
                ribbon(b, m, c, a, bFoot, R, height, 0.7 * R / RADIUS, 1f, 0.38f, 0.08f, (float) (0.5 * rise * fade), 28);
                ribbon(b, m, c, a, bFoot, R, height, 0.2 * R / RADIUS, 1f, 0.82f, 0.5f, (float) (0.85 * rise * fade), 28);
            }
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    private static Vec3 unit(Random r) {
        double z = r.nextDouble() * 2 - 1;
        double a = r.nextDouble() * Math.PI * 2;
        double q = Math.sqrt(1 - z * z);
        return new Vec3(q * Math.cos(a), z, q * Math.sin(a));
    }

    /** Rodrigues rotation of v about unit axis k by angle a. */
    private static Vec3 rotate(Vec3 v, Vec3 k, double a) {
        // Computes v·cos a + (k × v)·sin a + k·(k·v)·(1 − cos a); k must be unit length for the
        // result to keep v's length.
        double c = Math.cos(a);
        double s = Math.sin(a);
        return v.m_82490_(c)
                .m_82549_(k.m_82537_(v).m_82490_(s))
                .m_82549_(k.m_82490_(k.m_82526_(v) * (1 - c)));
    }

    /** Point s∈[0,1] along the loop from surface point a to b; sin lobe so the loop dips back to R. */
    private static Vec3 loopPoint(Vec3 a, Vec3 b, double R, double h, double s) {
        // Blends the two feet by s and normalises the result to a direction, then sets its radius
        // to R·(1 + h·sin πs): R at both ends, R·(1 + h) at the middle.
        Vec3 d = a.m_82490_(1 - s).m_82549_(b.m_82490_(s)).m_82541_();
        return d.m_82490_(R * (1.0 + h * Math.sin(Math.PI * s)));
    }

    /** A glowing ribbon along the loop from a to b in n segments, fading toward its edges and ends. */
    private static void ribbon(BufferBuilder buf, Matrix4f m, Vec3 c, Vec3 a, Vec3 b,
                               double R, double h, double width, float r, float g, float bl, float alpha, int n) {
        // Ribbons with alpha at or below 0.01 add no vertices.
        if (alpha <= 0.01) {
            return;
        }
        Vec3 prev = null;
        Vec3 prevSide = null;
        float prevA = 0;
        for (int i = 0; i <= n; i++) {
            double s = i / (double) n;
            Vec3 p = c.m_82549_(loopPoint(a, b, R, h, s));
            // Central difference one step either side; the clamps make it one-sided at s = 0 and s
            // = 1.
            Vec3 tangent = c.m_82549_(loopPoint(a, b, R, h, Math.min(1, s + 1.0 / n)))
                    .m_82546_(c.m_82549_(loopPoint(a, b, R, h, Math.max(0, s - 1.0 / n))));
            // Perpendicular to both the tangent and p; the width factor is 0.35 at the ends and 1
            // at the middle.
            Vec3 side = tangent.m_82537_(p).m_82541_()
                    .m_82490_(width * (0.35 + 0.65 * Math.sin(Math.PI * s))); // flares at the loop's waist
            // Alpha is 0 at both ends and full at s = 0.5; the 0.6 power widens the bright middle.
            float al = alpha * (float) Math.pow(Math.sin(Math.PI * s), 0.6);
            // The first sample only seeds prev; each later one closes a segment.
            if (prev != null) {
                // Two quads per segment, one per side (sgn = -1 and +1), each running from the lit
                // centreline to an edge with alpha 0, so colour fades across the width; n = 28
                // gives 56 quads per ribbon.
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    v(buf, m, prev, r, g, bl, prevA);                    // tube axis
                    v(buf, m, prev.m_82549_(prevSide.m_82490_(sgn)), r, g, bl, 0f);
                    v(buf, m, p.m_82549_(side.m_82490_(sgn)), r, g, bl, 0f);
                    v(buf, m, p, r, g, bl, al);
                }
            }
            prev = p;
            prevSide = side;
            prevA = al;
        }
    }

    private static void billboard(BufferBuilder buf, Matrix4f m, Vec3 p, double size,
                                  float r, float g, float b, float a, Camera cam) {
        // Quad of half-size size in the camera's l/u plane, corners ordered +L+U, −L+U, −L−U,
        // +L−U.
        Vector3f l = cam.m_252775_();
        Vector3f u = cam.m_253028_();
        Vec3 L = new Vec3(l.x(), l.y(), l.z()).m_82490_(size);
        Vec3 U = new Vec3(u.x(), u.y(), u.z()).m_82490_(size);
        v(buf, m, p.m_82549_(L).m_82549_(U), r, g, b, a);
        v(buf, m, p.m_82546_(L).m_82549_(U), r, g, b, a);
        v(buf, m, p.m_82546_(L).m_82546_(U), r, g, b, a);
        v(buf, m, p.m_82549_(L).m_82546_(U), r, g, b, a);
    }

    /**
     * Writes one vertex: position through matrix m, then the RGBA colour.
     */
    private static void v(BufferBuilder b, Matrix4f m, Vec3 p, float r, float g, float bl, float a) {
        b.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(r, g, bl, a).m_5752_();
    }

    @SubscribeEvent
    public static void post(RenderLevelStageEvent e) {
        // Runs at the AFTER_LEVEL stage only.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || STARS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        float pt = e.getPartialTick();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camPos = cam.m_90583_();
        Star s = null;
        double best = Double.MAX_VALUE;
        // Only the star nearest the camera feeds the shader; the others get no post effect.
        for (Star c : STARS.values()) {
            double d = c.pos(pt).m_82557_(camPos);
            if (d < best) {
                best = d;
                s = c;
            }
        }
        // Once intensity reaches 0 (fully collapsed, or age and pt both 0) the pass is skipped.
        if (s == null || s.intensity(pt) <= 0) {
            return;
        }
        // After a failed load chain stays null, so every frame returns here.
        load(mc);
        if (chain == null) {
            return;
        }
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        // Resizes the chain only when the window size changes from the one recorded.
        if (w != chainW || h != chainH) {
            chain.m_110025_(w, h);
            chainW = w;
            chainH = h;
        }
        Vector3f look = cam.m_253058_();
        Vector3f up = cam.m_253028_();
        Vector3f left = cam.m_252775_();
        // Rotation-only modelview built from the camera basis.
        Matrix4f modelview = new Matrix4f(
                -left.x,  up.x, -look.x, 0,
                -left.y,  up.y, -look.y, 0,
                -left.z,  up.z, -look.z, 0,
                      0,     0,      0, 1);
        // A copy, so the inverse goes into a fresh matrix and projMatrix gets the projection
        // itself.
        Matrix4f projection = new Matrix4f(e.getProjectionMatrix());
        Matrix4f invProj = projection.invert(new Matrix4f());
        Matrix4f invMV = modelview.invert(new Matrix4f());
        // Star position relative to the camera.
        Vector3f rel = s.pos(pt).m_82546_(camPos).m_252839_();
        float time = (float) (s.t(pt) / 20.0);
        // Uniforms are set on each pass; if passes cannot reach the list it returns an empty one
        // and the chain still runs with none of them set.
        for (PostPass pass : passes(chain)) {
            EffectInstance fx = pass.m_110074_();
            fx.m_108954_("DepthSampler", () -> mc.m_91385_().m_83980_());
            fx.m_108954_("StarSampler", () -> mc.m_91097_().m_118506_(TEXTURE).m_117963_());
            fx.m_108960_("inverseProjection").m_5679_(invProj);
            fx.m_108960_("inverseModelview").m_5679_(invMV);
            fx.m_108960_("projMatrix").m_5679_(projection);
            fx.m_108960_("modelviewMatrix").m_5679_(modelview);
            fx.m_108960_("starPos").m_142276_(rel);
            fx.m_108960_("starRadius").m_5985_((float) (RADIUS * s.scale(pt)));
            fx.m_108960_("time").m_5985_(time);
            fx.m_108960_("intensity").m_5985_((float) s.intensity(pt));
            fx.m_108960_("flash").m_5985_((float) s.flash(pt));
            fx.m_108960_("shock").m_5985_((float) s.shock(pt));
            fx.m_108960_("spin").m_5985_(time * 0.12f);
            fx.m_108960_("pulse").m_5985_((float) s.pulse(pt));
        }
        RenderSystem.disableBlend();
        chain.m_110023_(pt);
        mc.m_91385_().m_83947_(false);
    }

    private static void load(Minecraft mc) {
        // At most one successful build; an IOException sets chainFailed, while any other exception
        // leaves both unset and the next frame tries again.
        if (chain != null || chainFailed) {
            return;
        }
        try {
            chain = new PostChain(mc.m_91097_(), mc.m_91098_(), mc.m_91385_(), CHAIN);
            // Records the size used, so post does not resize again on the next frame.
            chainW = mc.m_91268_().m_85441_();
            chainH = mc.m_91268_().m_85442_();
            chain.m_110025_(chainW, chainH);
            mc.m_91097_().m_118506_(TEXTURE);
        } catch (IOException ex) {
            JujutsuSlop.LOGGER.error("[JSlop] Star Rage star shader unavailable: {}", ex.getMessage());
            chainFailed = true;
        }
    }

    private static List<PostPass> passes(PostChain c) {
        try {
            Field f;
            // Looks up the field named passes first and falls back to f_110009_; any failure is
            // logged and yields an empty list.
            try {
                f = PostChain.class.getDeclaredField("passes");
            } catch (NoSuchFieldException ex) {
                f = PostChain.class.getDeclaredField("f_110009_");
            }
            f.setAccessible(true);
            return (List<PostPass>) f.get(c);
        } catch (Exception ex) {
            JujutsuSlop.LOGGER.error("[JSlop] Could not access PostChain passes", ex);
            return Collections.emptyList();
        }
    }

    /** Summary of the tracked stars as "id@pos age dying" entries. */
    public static String debug() {
        // Entries follow HashMap iteration order, not id order; each ends with "; ", and an empty
        // map gives an empty string.
        StringBuilder b = new StringBuilder();
        STARS.forEach((id, s) -> b.append(id).append('@').append(s.pos)
                .append(" age ").append(s.age).append(" dying ").append(s.dying).append("; "));
        return b.toString();
    }

    /**
     * Only static members; never instantiated.
     */
    private StarRageStar() {
    }
}
