/*
 * Client-side effects for Rika's strikes, driven by PacketRikaStrike and PacketRikaCrater and by
 * Forge tick, render and camera events. Network handlers record per-entity state in static maps:
 * pending forms, descents and render scales. They also start veil strikes and camera shake. The
 * client tick expires that state, spawns descent trail sparks, steps the sparks and decays the
 * shake. GeckoLib pre-render hooks shift and scale Rika's model, and the after-entities render
 * stage draws descent streaks and spark billboards through RikaWarpDraw. All state is static, is
 * touched only from client event threads, and is wiped when the level is gone or on logout.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.OculusCompat;
import com.obsadex.jujutsuslop.client.projection.TerrainFx;
import com.obsadex.jujutsuslop.network.PacketRikaCrater;
import com.obsadex.jujutsuslop.network.PacketRikaStrike;
import com.obsadex.jujutsuslop.network.PacketSuiteTerrain;
import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Client effects for Rika's strikes: forming, descent trails, impact camera shake, craters and
 * render-time scaling of the drawn model.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RikaWarpFx {

    private RikaWarpFx() {}

    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new org.joml.Vector3f(0.75F, 0.04F, 0.1F), 1.1F);

    private static final Random RNG = new Random();

    /**
     * Ticks after an impact's start before it is dropped from IMPACTS in tick.
     */
    private static final int IMPACT_LENGTH = 16;
    /**
     * Extra ticks a descent stays in DESCENTS after it lands, so preRender keeps drawing the model
     * at toY while the entity's own position catches up; trails and streaks stop at start +
     * length.
     */
    private static final int DESCENT_HOLD = 8;

    /**
     * Multiplier from packet ticks to the veil strike length when forming; 10 ticks become
     * round(18.0) = 18.
     */
    private static final double FORM_STRETCH = 1.8;

    /**
     * Multiplier for the breaking veil strike; 10 packet ticks become 15.
     */
    private static final double BREAK_STRETCH = 1.5;

    /** A descent from a start position to a target height, eased in cubically over its length. */
    private record Descent(Vec3 from, double toY, long start, int length) {
        /**
         * Takes fractional ticks so render can pass world time plus partial tick.
         */
        double y(double t) {
            // Progress fraction (t - start) / length with bounds 0 and 1; length is at least 1
            // (see receive), so there is no division by zero.
            double k = Mth.m_14008_((t - start) / length, 0.0, 1.0);
            // Cubing the fraction eases the drop in: halfway through a 20-tick descent (k = 0.5)
            // the model has covered only 0.125 of the height.
            return Mth.m_14139_(k * k * k, from.f_82480_, toY);
        }
    }

    /** An impact point with its radius and start time. */
    private static final class Impact {
        final Vec3 at;
        final double radius;
        final long start;
        /**
         * Random value in [-1, 1), fixed per impact.
         */
        final float seed = RNG.nextFloat() * 2 - 1;

        Impact(Vec3 at, double radius, long start) {
            this.at = at;
            this.radius = radius;
            this.start = start;
        }
    }

    /** A client-simulated spark billboard. */
    private static final class Spark {
        /**
         * prev holds the position before the last step so render can blend prev to pos by partial
         * tick.
         */
        Vec3 pos, prev, vel;
        final float size;
        final float life;
        final float seed;
        final boolean hot;
        final double drag;
        /**
         * Ticks lived; the spark is removed once this reaches life.
         */
        float age;

        Spark(Vec3 pos, Vec3 vel, float size, float life, boolean hot, double drag) {
            this.prev = this.pos = pos;
            this.vel = vel;
            this.size = size;
            this.life = life;
            this.hot = hot;
            this.drag = drag;
            this.seed = RNG.nextFloat() * 2 - 1;
        }
    }

    /**
     * Entity id to {ticks, world time received} for form packets whose entity the client does not
     * know yet.
     */
    private static final Map<Integer, long[]> PENDING = new HashMap<>();
    private static final Map<Integer, Descent> DESCENTS = new HashMap<>();
    private static final List<Impact> IMPACTS = new ArrayList<>();
    private static final List<Spark> SPARKS = new ArrayList<>();
    private static float shake;

    /** Render scale per entity id. */
    private static final Map<Integer, Float> SCALES = new HashMap<>();

    /** Per-bone local-space bounding boxes (min x/y/z, max x/y/z). Opt-in via the system property. */
    public static final Map<String, float[]> PROBE = new HashMap<>();
    /**
     * Read once at class load; when false, preRender never sets probing and probe(entity) always
     * returns null.
     */
    private static final boolean PROBING = Boolean.getBoolean("jujutsuslop.rikaHugReview");
    /** The entity being drawn while probing. */
    private static Entity probing;
    private static Probe probe;

    /**
     * Dispatches on p.kind: 0 forms Rika at a pose, 1 plays the breaking veil strike, 2 starts a
     * descent, 3 is an impact and 4 updates scale and strike clock; other kinds are ignored.
     */
    public static void receive(PacketRikaStrike p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        long now = level.m_46467_();
        Entity rika = level.m_6815_(p.rikaId);
        switch (p.kind) {
            case 0 -> {
                // The scale is stored before the entity lookup matters, so a form for an unknown
                // entity still gets its size when it joins.
                size(p.rikaId, p.y2);
                if (rika == null) {
                    // Without the entity the form waits in PENDING; joined replays it, and tick
                    // drops it after 40 ticks.
                    PENDING.put(p.rikaId, new long[] {p.ticks, now});
                } else {
                    // Position and yaw are written through several setters, including the
                    // interpolation target and head/body yaw, so the model appears at the strike
                    // pose without turning from its old rotation.
                    rika.m_7678_(p.pos.f_82479_, p.pos.f_82480_, p.pos.f_82481_, p.yaw, 0.0F);
                    rika.m_146867_();
                    rika.m_6453_(p.pos.f_82479_, p.pos.f_82480_, p.pos.f_82481_, p.yaw, 0.0F, 1, false);
                    rika.m_5616_(p.yaw);
                    rika.m_5618_(p.yaw);
                    if (rika instanceof LivingEntity living) {
                        living.f_20884_ = p.yaw;
                        living.f_20886_ = p.yaw;
                    }
                    RikaStrikeClock.start(rika, 0);
                    form(rika, p.ticks, now);
                }
            }
            case 1 -> {
                if (rika != null) {
                    RikaVeilFx.strike(rika, true, (int) Math.round(p.ticks * BREAK_STRETCH), now);
                }
            }
            case 2 -> {
                // Math.max keeps the descent length at least 1 tick; a second descent for the same
                // id replaces the first.
                DESCENTS.put(p.rikaId, new Descent(p.pos, p.y2, now, Math.max(1, p.ticks)));
            }
            case 3 -> impact(level, p.pos, p.y2, now);
            case 4 -> {
                size(p.rikaId, p.y2);
                if (rika != null && p.ticks > 0) {
                    RikaStrikeClock.start(rika, p.ticks);
                }
            }
            default -> {
            }
        }
    }

    /** A positive scale other than 1 is stored; anything else clears the entity's scale. */
    private static void size(int id, double intrinsic) {
        // Scale 1 is not stored so preRender can skip entities with no descent and no scale; zero
        // or negative values also clear it.
        if (intrinsic > 0 && intrinsic != 1.0) {
            SCALES.put(id, (float) intrinsic);
        } else {
            SCALES.remove(id);
        }
    }

    /** An entity that joined the client level after its form packet arrived. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only levels for which m_5776_ is true are handled.
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // remove consumes the pending form, so it is replayed at most once per packet.
        long[] p = PENDING.remove(event.getEntity().m_19879_());
        if (p != null) {
            // Uses the join time rather than the packet time, so the veil strike starts when the
            // entity appears.
            form(event.getEntity(), (int) p[0], event.getLevel().m_46467_());
        }
    }

    private static void form(Entity rika, int ticks, long now) {
        rika.f_19811_ = true;
        RikaVeilFx.strike(rika, false, (int) Math.round(Math.max(1, ticks) * FORM_STRETCH), now);
    }

    /**
     * Hermite smoothstep: x at the midpoint of a..b gives t = 0.5 and returns 0.5; values outside
     * the range give 0 or 1.
     */
    private static float smooth(double a, double b, double x) {
        float t = (float) Mth.m_14008_((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    /**
     * Moves the drawn model to the descent height and applies its render scale. While probing,
     * captures the inverse of the unscaled entity pose for the shading probe.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void preRender(GeoRenderEvent.Entity.Pre event) {
        Entity e = event.getEntity();
        if (e == null) {
            return;
        }
        Descent d = DESCENTS.get(e.m_19879_());
        Float size = SCALES.get(e.m_19879_());
        if (d == null && size == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float partial = event.getPartialTick();
        double t = mc.f_91073_.m_46467_() + partial;
        PoseStack stack = event.getPoseStack();
        // Scale already present in the pose; the translation below is divided by it so the offset
        // is in world blocks.
        Vector3f s = stack.m_85850_().m_252922_().getScale(new Vector3f());
        if (d != null) {
            // Offset between the descent height and the entity's interpolated Y; it is added on
            // top of the entity's own placement.
            double drop = d.y(t) - Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
            stack.m_85837_(0, drop / s.y, 0);
        }
        if (PROBING) {
            probing = e;
            // Copy of the current pose with its scale removed, then inverted; it maps pose space
            // back to the entity's unscaled frame.
            probe = new Probe(new Matrix4f(stack.m_85850_().m_252922_())
                    .scale(1 / s.x, 1 / s.y, 1 / s.z).invert());
        }
        // The render scale is applied after the probe capture, so probed boxes stay in unscaled
        // coordinates.
        if (size != null) {
            stack.m_85841_(size, size, size);
        }
    }

    /** Ends the probe capture once the probed entity has been drawn. */
    @SubscribeEvent
    public static void postRender(GeoRenderEvent.Entity.Post event) {
        // Matched by identity; probe state lives only between this entity's pre and post render.
        if (event.getEntity() == probing) {
            probing = null;
            probe = null;
        }
    }

    /** The probe for the given entity if it is the one being probed, otherwise null. */
    static RikaShading probe(Entity entity) {
        return entity == probing ? probe : null;
    }

    private static final class Probe implements RikaShading {
        private final Matrix4f toFrame;
        private final Matrix4f scratch = new Matrix4f();
        private float[] box;

        Probe(Matrix4f toFrame) {
            this.toFrame = toFrame;
            // Each new capture starts from an empty PROBE map, so boxes reflect only the most
            // recent probed draw.
            PROBE.clear();
        }

        @Override
        public void bone(String name) {
            // Starting from +1e9 minima and -1e9 maxima lets the first vertex set both bounds.
            box = PROBE.computeIfAbsent(name, k -> new float[] {
                1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f});
        }

        @Override
        public Matrix4f frame(PoseStack.Pose pose) {
            // Reuses one scratch matrix: toFrame times the bone pose maps bone-local vertices into
            // the unscaled entity frame; the result is overwritten by the next call.
            return scratch.set(toFrame).mul(pose.m_252922_());
        }

        @Override
        public void vertex(VertexConsumer out, PoseStack.Pose pose, Matrix4f frame,
                           float x, float y, float z, float u, float v,
                           float nx, float ny, float nz, float r, float g, float b, float a,
                           int packedOverlay, int packedLight) {
            if (box != null) {
                // Transforms the vertex as a point through frame, translation included, and widens
                // the current bone's box.
                float fx = frame.m00() * x + frame.m10() * y + frame.m20() * z + frame.m30();
                float fy = frame.m01() * x + frame.m11() * y + frame.m21() * z + frame.m31();
                float fz = frame.m02() * x + frame.m12() * y + frame.m22() * z + frame.m32();
                box[0] = Math.min(box[0], fx);
                box[1] = Math.min(box[1], fy);
                box[2] = Math.min(box[2], fz);
                box[3] = Math.max(box[3], fx);
                box[4] = Math.max(box[4], fy);
                box[5] = Math.max(box[5], fz);
            }
            // The vertex is emitted with the real pose whether or not a box is tracked, so probing
            // does not change what is drawn.
            out.m_252986_(pose.m_252922_(), x, y, z).m_85950_(r, g, b, a).m_7421_(u, v)
                    .m_86008_(packedOverlay).m_85969_(packedLight)
                    .m_252939_(pose.m_252943_(), nx, ny, nz).m_5752_();
        }
    }

    /**
     * Interpolated entity position, with Y replaced by the descent height while a descent is
     * recorded.
     */
    private static Vec3 drawn(Entity e, float partial, double t) {
        Vec3 at = e.m_20318_(partial);
        Descent d = DESCENTS.get(e.m_19879_());
        return d == null ? at : new Vec3(at.f_82479_, d.y(t), at.f_82481_);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // No level means no world; all state is cleared so nothing from it carries over.
            clear();
            return;
        }
        // When mc.m_91104_() is true, nothing ages: sparks, expiries and shake hold still.
        if (mc.m_91104_()) {
            return;
        }
        long now = mc.f_91073_.m_46467_();

        // A form for an entity that never joined the client level expires.
        PENDING.values().removeIf(p -> now - p[1] > 40);

        Iterator<Map.Entry<Integer, Descent>> it = DESCENTS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Descent d = entry.getValue();
            Entity e = mc.f_91073_.m_6815_(entry.getKey());
            // A missing entity or a finished hold removes the descent; trails spawn only while the
            // descent is still moving.
            if (e == null || now > d.start + d.length + DESCENT_HOLD) {
                it.remove();
            } else if (now <= d.start + d.length) {
                trail(e, d, now);
            }
        }
        IMPACTS.removeIf(i -> now - i.start > IMPACT_LENGTH);
        // Scales are pruned only once more than 64 are stored; ids still pending a form are kept
        // because joined needs them.
        if (SCALES.size() > 64) {
            SCALES.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null && !PENDING.containsKey(id));
        }

        // The strike clock is pruned once every 200 world ticks.
        if (now % 200 == 0) {
            RikaStrikeClock.prune(id -> mc.f_91073_.m_6815_(id) == null);
        }

        stepSparks();
        // Shake decays by 0.78 per tick; from the 1.2 maximum it falls below the 0.01 camera
        // threshold after about 20 ticks.
        shake *= 0.78F;
    }

    private static void trail(Entity e, Descent d, long now) {
        Vec3 at = new Vec3(e.m_20185_(), d.y(now), e.m_20189_());
        // Four sparks per tick scatter around the descent point 1 to 3 blocks up and drift upward;
        // about 60% are hot, and each lives 10 to 17 ticks.
        for (int i = 0; i < 4; i++) {
            Vec3 p = at.m_82520_(RNG.nextGaussian() * 0.5, 1 + RNG.nextDouble() * 2,
                    RNG.nextGaussian() * 0.5);
            SPARKS.add(new Spark(p, new Vec3(RNG.nextGaussian() * 0.02,
                    0.08 + RNG.nextDouble() * 0.10, RNG.nextGaussian() * 0.02),
                    0.16F, 10 + RNG.nextInt(8), RNG.nextFloat() < 0.6F, 0.9));
        }
    }

    private static void impact(ClientLevel level, Vec3 at, double radius, long now) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            double dist = mc.f_91074_.m_20182_().m_82554_(at);
            // Shake is 1.4 - dist / 24, limited to 0..1.2: 1.2 at the impact, 0.9 at 12 blocks,
            // nothing past 33.6 blocks. A nearer impact never lowers a shake already running.
            shake = Math.max(shake, (float) Mth.m_14008_(1.4 - dist / 24.0, 0.0, 1.2));
        }
    }

    public static void crater(PacketRikaCrater p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        BlockState air = Blocks.f_50016_.m_49966_();
        for (long pos : p.positions) {
            // Every listed position becomes air on the client at once, before the debris effect
            // starts.
            level.m_7731_(BlockPos.m_122022_(pos), air, 19);
        }
        // Only the first `thrown` cleared blocks are sent flying as debris.
        int thrown = Math.min(p.thrown, p.positions.length);
        // Debris origin one block below the crater centre; the two ends differ only by ±0.02 on Z.
        Vec3 base = p.at.m_82492_(0.0, 1.0, 0.0);
        Vec3 nudge = new Vec3(0.0, 0.0, 0.02);
        TerrainFx.receive(new PacketSuiteTerrain(base.m_82546_(nudge), base.m_82549_(nudge),
                Arrays.copyOf(p.positions, thrown), Arrays.copyOf(p.states, thrown), false));
        // Ground slam uses the crater radius and an outer radius 1.35 times larger.
        TerrainFx.groundSlam(p.at, p.radius, p.radius * 1.35);
    }

    private static Vec3 randomDir() {
        Vec3 v = new Vec3(RNG.nextGaussian(), RNG.nextGaussian(), RNG.nextGaussian());
        // A near-zero Gaussian sample falls back to straight up so a direction is always returned.
        return v.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : v.m_82541_();
    }

    private static void stepSparks() {
        Iterator<Spark> it = SPARKS.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            s.prev = s.pos;
            s.pos = s.pos.m_82549_(s.vel);
            s.vel = s.vel.m_82490_(s.drag);
            // Age is counted after moving, so a spark with life 10 is stepped 10 times before
            // removal.
            if ((s.age += 1.0F) >= s.life) {
                it.remove();
            }
        }
        // Over 600 sparks, the oldest entries at the front of the list are dropped.
        if (SPARKS.size() > 600) {
            SPARKS.subList(0, SPARKS.size() - 600).clear();
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (shake < 0.01F) {
            return;
        }
        // Time includes the partial tick so the wobble is smooth between ticks; without a level it
        // runs from 0.
        double t = (Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_())
                + event.getPartialTick();
        // Pitch, yaw and roll use different frequencies and phases, so the three axes do not move
        // in step.
        event.setPitch(event.getPitch() + (float) (Math.sin(t * 2.9) * shake * 1.6));
        event.setYaw(event.getYaw() + (float) (Math.sin(t * 3.7 + 1.0) * shake * 1.1));
        event.setRoll(event.getRoll() + (float) (Math.sin(t * 4.3 + 2.0) * shake * 1.3));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        // Cheap exit when there is nothing to draw.
        if (SPARKS.isEmpty() && IMPACTS.isEmpty() && DESCENTS.isEmpty()) {
            return;
        }
        // The shadow pass renders from the light's camera; billboards are skipped there.
        if (com.obsadex.jujutsuslop.client.OculusCompat.isRenderingShadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        float partial = event.getPartialTick();
        double t = mc.f_91073_.m_46467_() + partial;
        // Camera basis is shared through RikaWarpDraw's static fields and must be set before any
        // streak or billboard call.
        RikaWarpDraw.camera = event.getCamera().m_90583_();
        // The camera's left vector is negated for the right axis.
        RikaWarpDraw.right = new Vec3(event.getCamera().m_252775_()).m_82490_(-1);
        RikaWarpDraw.up = new Vec3(event.getCamera().m_253028_());
        RikaWarpDraw.matrix = event.getPoseStack().m_85850_();

        try {
            for (var entry : DESCENTS.entrySet()) {
                Entity e = mc.f_91073_.m_6815_(entry.getKey());
                Descent d = entry.getValue();
                if (e == null || t > d.start + d.length) {
                    continue;
                }
                // Streak length grows with the square of progress: 1.5 blocks at the start, 3.75
                // halfway and 10.5 at landing.
                double k = Mth.m_14008_((t - d.start) / (double) d.length, 0.0, 1.0);
                Vec3 at = drawn(e, partial, t).m_82520_(0, 2.6, 0);
                double len = 1.5 + 9.0 * k * k;
                RikaWarpDraw.streak(at, at.m_82520_(0, len, 0), 0.55 + 0.4 * k,
                        1.0F, 0.4F + 0.6F * (float) k, d.from.hashCode() % 100 / 100.0F);
            }
            for (Spark s : SPARKS) {
                float k = (s.age + partial) / s.life;
                // Alpha fades in over the first 12% of life, holds at 1 from 12% to 60%, then
                // fades to 0; at k = 0.06 it is 0.5.
                float a = smooth(0.0, 0.12, k) * (1 - smooth(0.60, 1.0, k));
                RikaWarpDraw.billboard(s.prev.m_165921_(s.pos, partial),
                        s.size * (1.0 - 0.35 * k), 0.0F, s.hot ? 1.0F : 0.0F,
                        0.4F, a, s.seed);
            }
        } finally {
            // In finally so that, even if drawing throws, BUFFERS.m_109911_ is called whenever
            // RikaWarpDraw falls back or RikaEffectComposite.defer(false) returns false.
            if (RikaWarpDraw.fallback() || !RikaEffectComposite.defer(false)) {
                RikaWarpDraw.BUFFERS.m_109911_();
            }
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
        // Also clears the client-side strike rules so nothing carries into the next session.
        RikaStrikeRules.clearClient();
    }

    private static void clear() {
        PENDING.clear();
        DESCENTS.clear();
        SCALES.clear();
        IMPACTS.clear();
        SPARKS.clear();
        RikaStrikeClock.clear();
        // Reset shake so the camera stops wobbling immediately.
        shake = 0.0F;
    }

    private static void sound(Vec3 p, SoundEvent sound, float volume, float pitch) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Plays in the NEUTRAL category; does nothing without a level.
            level.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_, sound, SoundSource.NEUTRAL,
                    volume, pitch, false);
        }
    }
}
