package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.network.PacketRikaVeil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client-side ink veil for Rika's emergence and vanishing. While a veil is active the
 * model is rendered through the {@link Shade} vertex wrapper, which inks the body below a
 * moving line and folds vertices beyond a rippling reveal field back onto it. Flames,
 * dark bursts and ink wisps are drawn in world space around the entity's ground point,
 * with sound cues at fixed progress marks. Paused while the game is paused.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RikaVeilFx {

    static final int EMERGE = 40;
    static final int EMERGE_QUICK = 16;
    static final int VANISH = 44;
    static final int HOLD = 40;

    private static final int FLAMES = 10;
    private static final int EDGE_SAMPLES = 64;

    private RikaVeilFx() {
    }

    private static final class Veil {
        final Entity rika;
        final boolean out;
        final int length;
        final long start;
        final float seed;

        final float[] lane = new float[FLAMES];
        final float[] girth = new float[FLAMES];

        // Measured from the model's own vertices in the unscaled model frame: top height,
        // horizontal reach and farthest distance from mid-height. All -1 until the first
        // measured frame. `edge` is a ring of world positions sampled along the ink line.
        float top = -1f, reach = -1f, far = -1f;
        final Vec3[] edge = new Vec3[EDGE_SAMPLES];
        int edges, nextEdge;

        // Ground point, interpolated between ticks; frozen once the veil becomes a ghost.
        Vec3 base, prevBase;
        boolean ghost;

        final Set<Double> cues = new HashSet<>();

        Veil(Entity rika, boolean out, int length, long start) {
            this.rika = rika;
            this.out = out;
            this.length = length;
            this.start = start;
            Random r = new Random(rika.m_19879_() * 977L + start);
            this.seed = r.nextFloat() * 2 - 1;
            for (int i = 0; i < FLAMES; i++) {
                lane[i] = r.nextFloat();
                girth[i] = r.nextFloat();
            }
            base = prevBase = ground(rika.m_20182_());
        }

        // Sized by the measured model once available, otherwise by the entity's bounding box.
        boolean measured() {
            return top > 0;
        }

        double height() {
            return measured() ? top : Math.max(2.5, rika.m_20206_() * 2);
        }

        double scale() {
            return height() / 1.8;
        }

        double radius() {
            return Math.max(rika.m_20205_() * 1.2, measured() ? reach * 0.7 : height() * 0.4);
        }

        void sample(Vec3 at) {
            edge[nextEdge] = at;
            nextEdge = (nextEdge + 1) % EDGE_SAMPLES;
            edges = Math.min(edges + 1, EDGE_SAMPLES);
        }

        double progress(double t) {
            return (t - start) / length;
        }

        Vec3 baseAt(float partial) {
            return prevBase.m_165921_(base, partial);
        }
    }

    private static final class Wisp {
        Vec3 pos, prev, vel;
        final float size, life, seed;
        float age;

        Wisp(Vec3 pos, Vec3 vel, float size, float life) {
            this.prev = pos;
            this.pos = pos;
            this.vel = vel;
            this.size = size;
            this.life = life;
            this.seed = RNG.nextFloat() * 2 - 1;
        }
    }

    private static final Map<Integer, Veil> VEILS = new LinkedHashMap<>();
    private static final Map<Integer, Pending> PENDING = new HashMap<>();
    private static final List<Wisp> WISPS = new ArrayList<>();
    private static final Random RNG = new Random();

    // The entity whose model is being rendered right now, and its shade while its veil is up.
    private static Entity shading;
    private static Shade shade;

    public static void receive(PacketRikaVeil packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        long now = level.m_46467_();
        Entity rika = level.m_6815_(packet.rikaId);

        if (packet.kind == 0) {
            if (rika == null) {
                // Not in the client world yet; held until it joins.
                PENDING.put(packet.rikaId, new Pending(packet.quick, now));
            } else {
                begin(rika, false, packet.quick ? EMERGE_QUICK : EMERGE, now);
            }
        } else if (rika != null) {
            // The vanish is scheduled so it ends exactly at the server's delay. With delay 60, it
            // starts 16 ticks from now and runs 44 ticks. A delay shorter than VANISH starts it at
            // once, so it then ends after the removal.
            begin(rika, true, VANISH, now + Math.max(0, packet.delay - VANISH));
        }
        // Collapse for an unknown id: dropped.
    }

    private record Pending(boolean quick, long received) {
    }

    static void strike(Entity rika, boolean out, int length, long start) {
        begin(rika, out, length, start);
    }

    private static void begin(Entity rika, boolean out, int length, long start) {
        VEILS.put(rika.m_19879_(), new Veil(rika, out, length, start));
    }

    // A veil whose packet beat its spawn was held a few ticks; start it when the entity
    // joins the level (the emerge starts from the join).
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) return;
        Pending p = PENDING.remove(event.getEntity().m_19879_());
        if (p != null) {
            begin(event.getEntity(), false, p.quick ? EMERGE_QUICK : EMERGE, event.getLevel().m_46467_());
        }
    }

    // Smoothstep between two progress values.
    private static float smooth(double a, double b, double x) {
        float t = (float) Mth.m_14008_((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3f - 2f * t);
    }

    private static double easeOut(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return 1 - Math.pow(1 - x, 3);
    }

    private static double easeIn(double x) {
        x = Mth.m_14008_(x, 0, 1);
        return x * x * x;
    }

    private static double band(Veil v) {
        return 0.45 * v.scale();
    }

    // Height of the ink line: rises from below the feet to above the head when vanishing,
    // falls from above the head to below the feet when emerging.
    private static double inkLine(Veil v, double p) {
        double top = v.height() * 1.08 + band(v), bottom = -band(v) - 0.15;
        if (v.out) return bottom + (top - bottom) * smooth(0.06, 0.50, p);
        return top + (bottom - top) * smooth(0.32, 0.85, p);
    }

    // Radius of the reveal field around the model's mid-height: shrinks to nothing when
    // vanishing, grows past the model's farthest vertex when emerging.
    private static double reveal(Veil v, double p) {
        double full = Math.max(0, v.far) * 1.12 + band(v) * 0.6;
        if (v.out) return full * (1 - smooth(0.42, 0.92, p));
        return full * smooth(0.02, 0.52, p);
    }

    // The flames' height factor over the phase.
    private static float power(Veil v, double p) {
        if (v.out) return (float) ((0.30 + 0.40 * smooth(0, 0.14, p) + 0.45 * smooth(0.25, 0.60, p))
                * (1 - 0.70 * smooth(0.78, 0.97, p)));
        return (float) ((0.22 + 0.95 * smooth(0, 0.08, p))
                * (1 - 0.55 * smooth(0.14, 0.45, p)) * (1 - smooth(0.45, 0.85, p)));
    }

    // The flames' alpha over the phase.
    private static float flameAlpha(Veil v, double p) {
        return 0.82f * (v.out ? smooth(0, 0.07, p) * (1 - smooth(0.90, 1.0, p))
                : smooth(0, 0.03, p) * (1 - smooth(0.60, 0.90, p)));
    }

    // Radial factor of the flame ring: pulls inward when vanishing, spreads when emerging.
    private static double converge(Veil v, double p) {
        return v.out ? 1 - 0.85 * smooth(0.55, 0.95, p) : 1 + 0.30 * smooth(0.10, 0.60, p);
    }

    // Vertex wrapper for the model while its veil is active: inks everything below the
    // moving line, fades back to the model's colour over a band above it with a bright
    // rim, and folds vertices outside the rippling reveal field back onto it.
    public static final class Shade implements RikaShading {
        private static final float INK_R = 0.012f, INK_G = 0.011f, INK_B = 0.018f;

        private final Veil veil;
        private final Matrix4f toFrame;
        private final float line, band, time, reveal;
        private final Matrix4f scratch = new Matrix4f(), back = new Matrix4f();
        private final Vector3f world = new Vector3f(), local = new Vector3f();
        private boolean backDirty = true; // inverse recomputed once per frame
        private final Vec3 camera;
        private int counted;

        Shade(Veil veil, Matrix4f toFrame, float line, float band, float time, float reveal, Vec3 camera) {
            this.veil = veil;
            this.toFrame = toFrame;
            this.line = line;
            this.band = band;
            this.time = time;
            this.reveal = reveal;
            this.camera = camera;
        }

        @Override
        public void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f frame, float x, float y, float z,
                           float u, float v, float nx, float ny, float nz, float r, float g, float b, float a,
                           int overlay, int light) {
            // Affine transform into the model frame, written out inline.
            float fx = frame.m00() * x + frame.m10() * y + frame.m20() * z + frame.m30();
            float fy = frame.m01() * x + frame.m11() * y + frame.m21() * z + frame.m31();
            float fz = frame.m02() * x + frame.m12() * y + frame.m22() * z + frame.m32();

            // Measure the posed model: top height, horizontal reach, and farthest distance
            // from mid-height.
            if (fy > veil.top) veil.top = fy;
            float spread = Math.max(Math.abs(fx), Math.abs(fz));
            if (spread > veil.reach) veil.reach = spread;
            // mid uses the running top, which is still growing within the first measured frame. So
            // far, and the fold centre, settle only after a full pass over the model.
            float mid = veil.top * 0.5f, cy = fy - mid;
            float core = (float) Math.sqrt(fx * fx + cy * cy + fz * fz);
            if (core > veil.far) veil.far = core;

            // Reveal: a rippling radius around mid-height; vertices beyond it are folded
            // back onto it.
            float hold = reveal
                    - band * 0.5f * (float) (Math.sin(fx * 5.3 + time * 3.1) * Math.sin(fz * 4.1 - time * 2.3)
                    + 0.5 * Math.sin(fy * 6.7 + time * 4.2));
            boolean folded = core > hold;
            if (folded) {
                // This scales the offset from mid-height so the vertex lands on the reveal radius.
                // A negative hold collapses it onto the mid point, and the 1e-4 floor prevents a
                // divide by zero at the centre.
                float k = Math.max(0, hold) / Math.max(core, 1e-4f);
                // The inverse of the frame matrix is only needed for folded vertices. It is
                // computed at most once per part, because frame() marks it dirty for every new
                // pose.
                if (backDirty) {
                    back.set(frame).invert();
                    backDirty = false;
                }
                // The folded point is computed in the model frame and mapped back into the part's
                // local space, so the usual pose transform below still applies.
                back.transformPosition(fx * k, mid + cy * k, fz * k, local);
                x = local.x;
                y = local.y;
                z = local.z;
            }

            // Glow band around the wavy ink line.
            float alpha = a;
            float edge = line
                    + band * 0.3f * (float) (Math.sin(fx * 4.7 + time * 2.3) * Math.sin(fz * 3.9 - time * 1.7));
            float h = fy - edge;
            // Record world positions near the line as droplet sources.
            if (camera != null && !folded && h > -band * 0.2f && h < band * 0.3f
                    && (++counted & 7) == 0) { // one sample in eight
                pose.m_252922_().transformPosition(x, y, z, world);
                veil.sample(camera.m_82520_(world.x, world.y, world.z));
            }
            // This also inks vertices within 0.4 band inside the reveal edge, so the fold boundary
            // never shows the model's own colour.
            if (h <= 0 || folded || core > hold - band * 0.4f) {
                // Below the line, folded, or near the reveal edge: flat ink.
                r = INK_R;
                g = INK_G;
                b = INK_B;
            } else if (h < band) {
                float k = h / band;
                float s = k * k * (3 - 2 * k); // 0 at the line -> 1 a band above it
                // Bright rim just above the line.
                float rim = (1 - k) * (1 - k) * (1 - k);
                r = Mth.m_14179_(s, INK_R, r) + rim * 0.42f;
                g = Mth.m_14179_(s, INK_G, g) + rim * 0.44f;
                b = Mth.m_14179_(s, INK_B, b) + rim * 0.50f;
                // Full-bright packed light, so the rim glows regardless of world lighting.
                if (rim > 0.3f) light = 0xF000F0; // full bright on the lit rim
            }

            out.m_252986_(pose.m_252922_(), x, y, z)
                    .m_85950_(r, g, b, alpha)
                    .m_7421_(u, v)
                    .m_86008_(overlay)
                    .m_85969_(light)
                    .m_252939_(pose.m_252943_(), nx, ny, nz)
                    .m_5752_();
        }

        // Matrix mapping the current pose's vertices into the model frame.
        @Override
        public Matrix4f frame(PoseStack.Pose pose) {
            backDirty = true;
            // This writes into a shared scratch matrix, so the caller must finish with one frame
            // before asking for the next.
            return scratch.set(toFrame).mul(pose.m_252922_());
        }
    }

    public static Shade shade(Entity entity) {
        return entity == shading ? shade : null;
    }

    @SubscribeEvent
    public static void preRender(GeoRenderEvent.Entity.Pre event) {
        Entity e = event.getEntity();
        Veil v = e == null ? null : VEILS.get(e.m_19879_());
        if (v == null || v.rika != e) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float p = event.getPartialTick();
        double t = mc.f_91073_.m_46467_() + p;
        double q = v.progress(t);
        // The veil has not started yet; shade stays null and the model renders normally.
        if (q < 0) return;
        q = Math.min(q, 1);

        PoseStack stack = event.getPoseStack();
        Vector3f s = stack.m_85850_().m_252922_().getScale(new Vector3f());
        // Vanishing: sink the whole model during the second half.
        if (v.out) stack.m_85837_(0, -0.35 * v.scale() * easeIn((q - 0.5) / 0.45) / s.y, 0);
        // Inverse of the entity's base pose with its scale removed, so vertices are
        // measured in an unscaled model frame.
        Matrix4f toFrame = new Matrix4f(stack.m_85850_().m_252922_()).scale(1f / s.x, 1f / s.y, 1f / s.z).invert();
        // No edge samples during the shadow pass.
        Vec3 camera = OculusCompat.isRenderingShadowPass() ? null : mc.f_91063_.m_109153_().m_90583_();
        // Once fully emerged nothing is folded.
        float reveal = !v.out && q >= 1
                ? Float.MAX_VALUE
                : (float) reveal(v, q);
        // shade() hands this only to the entity that is being rendered now. postRender clears it
        // so the next entity is not inked by mistake.
        shading = e;
        shade = new Shade(v, toFrame, (float) inkLine(v, q), (float) band(v),
                (float) ((t % 24000f) / 20f), reveal, camera);
    }

    @SubscribeEvent
    public static void postRender(GeoRenderEvent.Entity.Post event) {
        // The check is on the entity, so a Post for some other entity leaves the active shade in
        // place.
        if (event.getEntity() == shading) {
            shading = null;
            shade = null;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        if (mc.m_91104_()) return; // the world is paused too

        long now = mc.f_91073_.m_46467_();
        // A pending emerge whose entity has not joined within EMERGE ticks is dropped.
        PENDING.values().removeIf(pending -> now - pending.received > EMERGE);

        Iterator<Veil> it = VEILS.values().iterator();
        while (it.hasNext()) {
            Veil v = it.next();
            Entity rika = v.rika;
            // A removed entity may still be vanishing. It is kept as a ghost and drawn by
            // drawGhosts until its progress reaches 1.
            if (rika.m_213877_()) {
                // A removed entity keeps its vanish running as a ghost, unless it left
                // this level.
                if (!v.out || rika.m_9236_() != mc.f_91073_) {
                    it.remove();
                    continue;
                }
                v.ghost = true;
            }
            double p = v.progress(now);
            // A live vanishing veil lingers HOLD ticks past its end; a ghost ends on time.
            boolean done = v.out ? (v.ghost ? p >= 1 : p >= 1 + (double) HOLD / v.length)
                    : p >= 1;
            if (done) {
                it.remove();
                continue;
            }
            v.prevBase = v.base;
            // The ground point is frozen once progress is complete or the entity is a ghost, so
            // the effects stay where it vanished.
            if (!v.ghost && p < 1) {
                Vec3 to = ground(rika.m_20182_());
                // Ease horizontally toward the feet, snap vertically.
                v.base = new Vec3(Mth.m_14139_(0.35, v.base.f_82479_, to.f_82479_), to.f_82480_,
                        Mth.m_14139_(0.35, v.base.f_82481_, to.f_82481_));
            }
            if (p >= 0 && p < 1) emit(v, p);
        }

        stepWisps();
    }

    // Settle to the first solid surface up to 2.5 blocks below; the given point if none.
    private static Vec3 ground(Vec3 at) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return at;
        // The ray starts half a block above the position so that feet slightly inside a block
        // still hit its top.
        BlockHitResult hit = level.m_45547_(new ClipContext(at.m_82520_(0, 0.5, 0), at.m_82520_(0, -2.5, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() == HitResult.Type.MISS ? at : hit.m_82450_();
    }

    // True once per veil when progress first reaches the mark.
    private static boolean at(Veil v, double p, double mark) {
        // The cue set makes each mark fire once, even if several ticks pass the mark. A delayed
        // start that jumps past 0 and 0.55 fires both cues in that tick.
        return p >= mark && v.cues.add(mark);
    }

    private static void emit(Veil v, double p) {
        Vec3 c = v.base;
        double R = v.radius(), S = v.scale(), H = v.height();
        // Quick is tested by length, so any veil of 16 ticks or fewer counts as quick.
        boolean quick = v.length <= EMERGE_QUICK;

        if (!v.out) {
            if (at(v, p, 0)) {
                sound(c, SoundEvents.f_11874_, 0.8f, 0.45f);
                sound(c, SoundEvents.f_215740_, 1.2f, 0.5f);
                // Upward burst of wisps at the start of the emergence.
                for (int i = 0; i < (quick ? 7 : 12); i++) {
                    Vec3 d = new Vec3(RNG.nextGaussian(), Math.abs(RNG.nextGaussian()) * 0.6 + 0.2, RNG.nextGaussian()).m_82541_();
                    WISPS.add(new Wisp(c.m_82520_(d.f_82479_ * R * 0.3, H * (0.15 + 0.3 * RNG.nextDouble()),
                            d.f_82481_ * R * 0.3), d.m_82490_(S * (0.12 + 0.10 * RNG.nextDouble())),
                            (float) (S * (0.25 + 0.20 * RNG.nextDouble())), 14 + RNG.nextInt(10)));
                }
            }
            if (at(v, p, 0.55)) sound(c, SoundEvents.f_12404_, 1.2f, 0.5f);
        } else {
            if (at(v, p, 0)) {
                sound(c, SoundEvents.f_11874_, 0.7f, 0.4f);
                sound(c, SoundEvents.f_215740_, 1.3f, 0.42f);
            }
            if (at(v, p, 0.50)) sound(c, SoundEvents.f_12404_, 1.4f, 0.42f);
            if (at(v, p, 0.93)) {
                sound(c, SoundEvents.f_215753_, 1.6f, 0.35f);
                // Small burst from the body's core as it disappears.
                Vec3 core = c.m_82520_(0, H * 0.4, 0);
                for (int i = 0; i < (quick ? 4 : 8); i++) {
                    Vec3 d = new Vec3(RNG.nextGaussian(), RNG.nextGaussian() * 0.5 + 0.3, RNG.nextGaussian()).m_82541_();
                    WISPS.add(new Wisp(core, d.m_82490_(S * (0.06 + 0.06 * RNG.nextDouble())),
                            (float) (S * (0.12 + 0.10 * RNG.nextDouble())), 12 + RNG.nextInt(8)));
                }
            }
        }

        // Rising wisps inside the flame ring, following the flames' strength.
        float power = power(v, p) * flameAlpha(v, p);
        // Adding a random fraction before truncating gives the right average count from a
        // fractional rate. For example, 0.4 yields one wisp 40% of the time.
        int loose = (int) (power * (quick ? 0.7 : 1.1) + RNG.nextFloat());
        for (int i = 0; i < loose; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            double r = R * converge(v, p) * (0.2 + 0.6 * RNG.nextDouble());
            Vec3 at = c.m_82520_(Math.cos(a) * r, H * power * (0.30 + 0.50 * RNG.nextDouble()),
                    Math.sin(a) * r);
            WISPS.add(new Wisp(at, new Vec3((RNG.nextDouble() - 0.5) * 0.03,
                    0.06 + 0.05 * RNG.nextDouble(), (RNG.nextDouble() - 0.5) * 0.03).m_82490_(S),
                    (float) (S * (0.14 + 0.12 * RNG.nextDouble())), 10 + RNG.nextInt(8)));
        }

        // Droplets off the sampled ink line while it lies within the body's height.
        double line = inkLine(v, p);
        // Droplets only come once the model has been measured and samples exist, and only while
        // the line crosses the body.
        if (v.measured() && v.edges > 0 && line > 0.05 && line < H * 1.05) {
            int n = (int) ((v.out ? 1.6 : 1.1) * Math.sqrt(S) * (quick ? 0.6 : 1) + RNG.nextFloat());
            for (int i = 0; i < n; i++) {
                // Samples are taken from the ring's filled slots only. edges never exceeds
                // EDGE_SAMPLES, so the index stays in range.
                Vec3 at = v.edge[RNG.nextInt(v.edges)];
                WISPS.add(new Wisp(at, new Vec3((RNG.nextDouble() - 0.5) * 0.02,
                        0.03 + 0.03 * RNG.nextDouble(), (RNG.nextDouble() - 0.5) * 0.02).m_82490_(S),
                        (float) (S * (0.07 + 0.07 * RNG.nextDouble())), 10 + RNG.nextInt(8)));
            }
        }
    }

    private static void stepWisps() {
        Iterator<Wisp> it = WISPS.iterator();
        while (it.hasNext()) {
            Wisp w = it.next();
            w.prev = w.pos;
            w.vel = w.vel.m_82490_(0.88).m_82520_((RNG.nextDouble() - 0.5) * 0.008,
                    0.007, (RNG.nextDouble() - 0.5) * 0.008); // buoyant — the ink rises
            w.pos = w.pos.m_82549_(w.vel);
            w.age++;
            if (w.age >= w.life) it.remove();
        }
        // Hard cap: discard the oldest wisps.
        if (WISPS.size() > 500) WISPS.subList(0, WISPS.size() - 500).clear();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        var stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (VEILS.isEmpty() && WISPS.isEmpty()) return;
        if (OculusCompat.isRenderingShadowPass()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float p = event.getPartialTick();
        double t = mc.f_91073_.m_46467_() + p;
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();

        if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            drawGhosts(mc, stack, cam, p, t);
            return;
        }

        // AFTER_PARTICLES: bursts, flames and wisps.
        RikaVeilDraw.camera = cam;
        // The camera's left vector is negated to give screen-right for billboards.
        RikaVeilDraw.right = new Vec3(event.getCamera().m_252775_()).m_82490_(-1);
        RikaVeilDraw.up = new Vec3(event.getCamera().m_253028_());
        RikaVeilDraw.matrix = stack.m_85850_();
        try {
            for (Veil v : VEILS.values()) {
                double q = v.progress(t);
                if (q >= 0 && q < 1) drawDarkness(v, q, p);
            }
            for (Wisp w : WISPS) {
                float k = (w.age + p) / w.life;
                RikaVeilDraw.wisp(w.prev.m_165921_(w.pos, p), w.size * (1 - 0.45 * k),
                        0.7f * smooth(0, 0.12, k) * (1 - smooth(0.45, 1.0, k)), w.seed);
            }
        } finally {
            // Flush here unless the composite takes the ink over.
            if (RikaVeilDraw.fallback() || !RikaEffectComposite.defer(true)) {
                RikaVeilDraw.endInk();
                RikaVeilDraw.BUFFERS.m_109911_();
            }
        }
    }

    // Renders removed entities whose vanish is still running.
    private static void drawGhosts(Minecraft mc, PoseStack stack, Vec3 cam, float p, double t) {
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean any = false;
        for (Veil v : VEILS.values()) {
            // Ghosts are drawn by hand because the level renderer no longer draws removed
            // entities. They stop at progress 1, even though the veil itself is removed on the
            // next tick.
            if (!v.ghost || v.progress(t) >= 1) continue;
            Entity e = v.rika;
            double x = Mth.m_14139_(p, e.f_19854_, e.m_20185_());
            double y = Mth.m_14139_(p, e.f_19855_, e.m_20186_());
            double z = Mth.m_14139_(p, e.f_19856_, e.m_20189_());
            // Lighting is sampled at mid-body height rather than at the feet.
            int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y + e.m_20206_() * 0.5, z));
            try {
                dispatcher.m_114384_(e, x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_, e.m_5675_(p), p, stack, buffers, light);
                any = true;
            } catch (RuntimeException failure) {
                v.ghost = false; // a render that threw once is not retried
            }
        }
        // Batched buffers are flushed only if something was drawn.
        if (any) buffers.m_109911_();
    }

    // Dark bursts around the body's core plus a ring of flames and one central flame.
    private static void drawDarkness(Veil v, double p, float partial) {
        Vec3 c = v.baseAt(partial);
        double R = v.radius(), H = v.height();
        Vec3 core = c.m_82520_(0, H * 0.45, 0);
        if (!v.out) {
            // Emerging: the bursts spread out early and fade.
            float a = smooth(0, 0.03, p) * (1 - smooth(0.18, 0.42, p));
            float spread = (float) easeOut(p / 0.4);
            RikaVeilDraw.burst(core, H * 0.85, spread, 0.8f * a, v.seed);
            RikaVeilDraw.burst(core.m_82520_(0, -H * 0.1, 0), H * 1.1, spread * 0.9f, 0.5f * a, v.seed + 0.5f);
        } else {
            // Vanishing: the bursts appear late and contract.
            float a = smooth(0.60, 0.74, p) * (1 - smooth(0.93, 1.0, p));
            float spread = (float) (1 - easeIn((p - 0.66) / 0.3)) * 0.95f + 0.05f;
            RikaVeilDraw.burst(core, H * 0.8, spread, 0.8f * a, v.seed);
            RikaVeilDraw.burst(core, H * 0.55, spread * 0.8f, 0.6f * a, v.seed + 0.5f);
        }

        float alpha = flameAlpha(v, p);
        float power = power(v, p);
        if (alpha <= 0.01f || power <= 0.01f) return;
        double draw = converge(v, p);
        // The lane and girth arrays hold FLAMES (10) entries, and at most 8 are used.
        int n = v.length <= EMERGE_QUICK ? 5 : 8;
        for (int i = 0; i < n; i++) {
            float lane = v.lane[i], girth = v.girth[i];
            // Flames are spaced evenly around the ring and jittered by up to ±0.25 rad per lane.
            // The seed rotates the whole ring for each veil.
            double a = v.seed * 3 + i * Math.PI * 2 / n + (lane - 0.5) * 0.5;
            double r = R * (0.15 + 0.5 * lane) * draw;
            // Every flame starts slightly below the ground.
            Vec3 base = c.m_82520_(Math.cos(a) * r, -0.05, Math.sin(a) * r);
            double tall = H * (0.95 + 0.80 * girth) * power;
            RikaVeilDraw.flame(base, R * (0.35 + 0.30 * girth) * Math.min(1.0, 0.5 + 0.5 * draw),
                    tall, 0.55f + 0.4f * lane, alpha * (0.75f + 0.25f * girth), v.seed + i * 0.29f);
        }
        // One tall flame at the centre.
        RikaVeilDraw.flame(c.m_82520_(0, -0.05, 0), R * 0.75 * Math.min(1.0, draw), H * 1.6 * power,
                0.9f, alpha, v.seed + 3.7f);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        VEILS.clear();
        PENDING.clear();
        WISPS.clear();
        shading = null;
        shade = null;
    }

    private static void sound(Vec3 p, SoundEvent sound, float volume, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, sound, SoundSource.NEUTRAL, volume, pitch, false);
        }
    }
}
