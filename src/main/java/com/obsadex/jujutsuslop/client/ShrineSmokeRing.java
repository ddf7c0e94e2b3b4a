/*
 * Draws a client-side shrine shockwave: an expanding smoke ring with a banded cutting edge,
 * particle spray near the front, and lingering ground smoke behind it. receive records each
 * arrival as a Wave, which drives rendering and spray, and a Wake, which drives ground smoke, both
 * stamped against a private tick clock. tick advances that clock, expires entries and emits
 * particles. Each frame, capture stores the camera and projection at the AFTER_PARTICLES stage and
 * sets frameReady. finishScene then uses that snapshot to build and draw every quad. A level
 * change or the visual gamerule being off clears all state.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketShrineArrival;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class ShrineSmokeRing {
    /**
     * Active rings and wakes, oldest first; receive drops from the front so each holds at most
     * four entries.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Wake> WAKES = new ArrayList<>();
    private static ClientLevel world;
    /**
     * Ticks counted since the last reset; it stops while the game is paused, so ages freeze with
     * it.
     */
    private static long clock;
    /**
     * Set by capture and cleared by finishScene, so one snapshot feeds at most one draw and a
     * frame that skips capture draws nothing.
     */
    private static boolean frameReady;
    private static Matrix4f frameView;
    private static Matrix4f frameProjection;
    private static Vec3 frameCamera;
    private static Vec3 frameRight;
    private static Vec3 frameUp;
    private static double frameTime;

    private record Wake(Vec3 center, double born) {
    }

    private record Seed(double angle, double roll, float noise, float size, int layer) {
    }

    private record Wave(Vec3 center, double born, List<Seed> seeds) {
    }

    private record Puff(Vec3 point, float width, float height, float shade, float seed, float alpha) {
    }

    /**
     * The birth time subtracts the packet's age and adds the partial tick, so a packet that
     * arrives late starts its ring already partly grown. Each ring gets 480 seeds: 3 layers of
     * 160, with each angle jittered by up to 0.8 of one 1/160-turn slot so neighbours stay in
     * order.
     */
    static void receive(PacketShrineArrival packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        // Packets from an earlier level must not mix with this one, so a level change discards old
        // entries before adding.
        if (world != mc.f_91073_) {
            reset(mc.f_91073_);
        }
        // Seeded from the shrine id so every client builds the same ring
        Random random = new Random(packet.shrine().getLeastSignificantBits());
        List<Seed> seeds = new ArrayList<>(480);
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < 160; i++) {
                seeds.add(new Seed((i + random.nextDouble() * 0.8D) * Math.PI * 2.0D / 160.0D,
                        random.nextDouble() * Math.PI * 2.0D, random.nextFloat(), 0.8F + random.nextFloat() * 0.4F, layer));
            }
        }
        WAVES.add(new Wave(packet.center(), clock + mc.m_91296_() - packet.age(), seeds));
        WAKES.add(new Wake(packet.center(), clock + mc.m_91296_() - packet.age()));
        while (WAKES.size() > 4) {
            WAKES.remove(0);
        }
        while (WAVES.size() > 4) {
            WAVES.remove(0);
        }
    }

    private static void reset(ClientLevel next) {
        WAVES.clear();
        WAKES.clear();
        world = next;
        clock = 0L;
        frameReady = false;
        ShrineSmokeMaterial.release();
    }

    // Eases out from 4 to 304 blocks over the first 56 ticks
    private static double radius(double age) {
        // Dividing by 1 - e^-4 makes age 56 land exactly on 304. Example: age 14 gives 4 + 300 ×
        // 0.632 / 0.982 ≈ 197 blocks. Ages past 56 are clamped, so the radius stays at 304.
        return 4.0D + 300.0D * (1.0D - Math.exp(-Mth.m_14008_(age, 0.0D, 56.0D) / 14.0D)) / (1.0D - Math.exp(-4.0D));
    }

    // Smoothstep fade-out between ticks 24 and 64
    private static float opacity(double age) {
        // Opacity is 1 up to age 24 and 0 from age 64 on. At age 44, release is 0.5, so the result
        // is 1 - 0.25 × 2 = 0.5.
        double release = Mth.m_14008_((age - 24.0D) / 40.0D, 0.0D, 1.0D);
        return (float) (1.0D - release * release * (3.0D - 2.0D * release));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the clock, so it steps once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Reset also runs when the level is null, emptying the lists while no world is loaded.
        if (mc.f_91073_ != world || mc.f_91073_ == null) {
            reset(mc.f_91073_);
            return;
        }
        if (mc.m_91104_()) {
            return;
        }
        clock++;
        // Waves expire at 64 ticks, matching the fade to zero. Wakes live to 160 because ground
        // smoke lingers up to 100 ticks after the front passes. Turning the gamerule off drops
        // both at once.
        WAVES.removeIf(wave -> clock - wave.born() >= 64.0D || !JslopGamerules.isClientShrineVisualEnabled());
        WAKES.removeIf(wake -> clock - wake.born() >= 160.0D || !JslopGamerules.isClientShrineVisualEnabled());
        if (WAVES.isEmpty()) {
            ShrineSmokeMaterial.release();
        }
        emitWake(mc);
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_()) {
            return;
        }
        for (Wave wave : WAVES) {
            double age = clock - wave.born();
            // Spray stops at age 52 and only fires when the player is within 28 blocks of the
            // front horizontally and 25 blocks vertically.
            if (age < 0.0D || age > 52.0D) {
                continue;
            }
            Vec3 delta = mc.f_91074_.m_20182_().m_82546_(wave.center());
            double distance = delta.m_165924_();
            double r = radius(age);
            if (Math.abs(distance - r) > 28.0D || Math.abs(delta.f_82480_) > 25.0D) {
                continue;
            }
            // Spray particles along the part of the front facing the player
            double bearing = Math.atan2(delta.f_82481_, delta.f_82479_);
            // Half-width of the spray arc in radians, which keeps roughly 22 blocks of arc length.
            // Example: r = 100 gives ±0.22 rad. Small radii are floored at 4, and the arc is
            // capped at π.
            double arc = Math.min(Math.PI, 22.0D / Math.max(4.0D, r));
            RandomSource random = world.f_46441_;
            for (int i = 0; i < 10; i++) {
                double a = bearing + (random.m_188500_() - 0.5D) * arc * 2.0D;
                // Particles spawn 3 to 13 blocks inside the front and move outward along the same
                // bearing.
                double d = r - 3.0D - random.m_188500_() * 10.0D;
                Vec3 p = wave.center().m_82520_(Math.cos(a) * d, -3.0D + random.m_188500_() * 10.0D, Math.sin(a) * d);
                Particle particle = mc.f_91061_.m_107370_(i % 3 == 0 ? ParticleTypes.f_123783_ : i % 3 == 1 ? ParticleTypes.f_123762_ : ParticleTypes.f_123755_, p.f_82479_, p.f_82480_, p.f_82481_,
                        Math.cos(a) * 0.2D, 0.06D + random.m_188500_() * 0.1D, Math.sin(a) * 0.2D);
                if (particle != null) {
                    particle.m_107253_(0.07F, 0.012F, 0.025F);
                }
            }
        }
    }

    static boolean overlaysSlashes() {
        return !WAVES.isEmpty() && JslopGamerules.isClientShrineVisualEnabled() && ShrineSmokeMaterial.canOverlay();
    }

    /**
     * All wakes share a budget of 24 particles per tick. Each wake gets up to 32 sample attempts,
     * so rejected samples cost attempts but not budget.
     */
    private static void emitWake(Minecraft mc) {
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || WAKES.isEmpty()) {
            return;
        }
        RandomSource random = world.f_46441_;
        int remaining = 24;
        for (Wake wake : WAKES) {
            double age = clock - wake.born();
            if (age < 0.0D) {
                continue;
            }
            for (int attempt = 0; attempt < 32 && remaining > 0; attempt++) {
                double angle = random.m_188500_() * Math.PI * 2.0D;
                // The square root spreads samples evenly by area over a ring 4 to 46 blocks around
                // the player.
                double dist = 4.0D + Math.sqrt(random.m_188500_()) * 42.0D;
                double x = mc.f_91074_.m_20185_() + Math.cos(angle) * dist;
                double z = mc.f_91074_.m_20189_() + Math.sin(angle) * dist;
                double radial = Math.hypot(x - wake.center().f_82479_, z - wake.center().f_82481_);
                // Only ground the front has already crossed, within 300 blocks of the centre, can
                // smoke.
                if (radial > 300.0D || radial > radius(age)) {
                    continue;
                }
                // Inverse of radius(): the age at which the front passed this distance
                double passedAt = -14.0D * Math.log(Math.max(0.0001D, 1.0D - Math.max(0.0D, radial - 4.0D) * (1.0D - Math.exp(-4.0D)) / 300.0D));
                double linger = age - passedAt;
                // The chance to emit falls linearly with time since the front passed: about one
                // half at 50 ticks, none after 100.
                if (linger < 0.0D || linger > 100.0D || random.m_188500_() > 1.0D - linger / 100.0D) {
                    continue;
                }
                int bx = Mth.m_14107_(x);
                int bz = Mth.m_14107_(z);
                // Block coordinates shifted by 4 give chunk coordinates; samples in unloaded
                // chunks are skipped before the heightmap is read.
                if (!world.m_7232_(bx >> 4, bz >> 4)) {
                    continue;
                }
                int y = world.m_6924_(Heightmap.Types.WORLD_SURFACE, bx, bz);
                if (Math.abs(y - mc.f_91074_.m_20186_()) > 40.0D || y <= world.m_141937_()) {
                    continue;
                }
                BlockPos surface = new BlockPos(bx, y - 1, bz);
                // The block just under the surface height must fail the m_60795_ test before
                // anything is spawned.
                if (world.m_8055_(surface).m_60795_()) {
                    continue;
                }
                // A draw of 0 to 4 picks the particle kind: two of the five values give the first
                // type, one gives the second and two give the third.
                int type = random.m_188503_(5);
                Particle particle = mc.f_91061_.m_107370_(type < 2 ? ParticleTypes.f_123746_ : type == 2 ? ParticleTypes.f_123783_ : ParticleTypes.f_123762_, x, y + 0.08D, z,
                        (random.m_188500_() - 0.5D) * 0.025D, 0.045D + random.m_188500_() * 0.055D, (random.m_188500_() - 0.5D) * 0.025D);
                if (particle != null) {
                    if (type < 2) {
                        particle.m_107253_(0.72F, 0.19F, 0.26F);
                        particle.m_6569_(1.35F);
                    } else if (type == 2) {
                        particle.m_107253_(0.12F, 0.065F, 0.075F);
                    } else {
                        particle.m_107253_(0.045F, 0.008F, 0.015F);
                    }
                }
                remaining--;
            }
        }
    }

    /**
     * Runs at LOWEST priority on AFTER_PARTICLES, and frameReady is cleared first, so a frame that
     * returns early leaves no stale snapshot.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capture(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        frameReady = false;
        Minecraft mc = Minecraft.m_91087_();
        if (WAVES.isEmpty() || mc.f_91073_ != world || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || !JslopGamerules.isClientShrineVisualEnabled()) {
            return;
        }
        frameTime = clock + event.getPartialTick();
        frameCamera = event.getCamera().m_90583_();
        // Camera left vector negated to point right.
        frameRight = new Vec3(event.getCamera().m_252775_()).m_82490_(-1.0D);
        frameUp = new Vec3(event.getCamera().m_253028_());
        Vec3 forward = new Vec3(event.getCamera().m_253058_());
        // Camera rotation only; positions are made camera-relative per vertex
        frameView = new Matrix4f((float) frameRight.f_82479_, (float) frameUp.f_82479_, (float) -forward.f_82479_, 0.0F, (float) frameRight.f_82480_, (float) frameUp.f_82480_, (float) -forward.f_82480_, 0.0F,
                (float) frameRight.f_82481_, (float) frameUp.f_82481_, (float) -forward.f_82481_, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        frameProjection = new Matrix4f(event.getProjectionMatrix());
        ShrineSmokeMaterial.captureDepth();
        frameReady = true;
    }

    /**
     * Draws only once after a capture in the same frame. The draw is skipped if the level has
     * changed or the gamerule has turned off since.
     */
    public static void finishScene() {
        if (!frameReady) {
            return;
        }
        frameReady = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != world || !JslopGamerules.isClientShrineVisualEnabled()) {
            return;
        }
        double time = frameTime;
        Vec3 camera = frameCamera;
        List<Puff> puffs = new ArrayList<>(WAVES.size() * 480);
        for (Wave wave : WAVES) {
            double age = time - wave.born();
            if (age < 0.0D || age >= 64.0D) {
                continue;
            }
            double r = radius(age);
            // Tube thickness grows with the radius. Example: r = 100 gives 8.5. Each seed orbits
            // the tube cross-section at 0.11 rad per tick, and each deeper layer sits 0.55 tube
            // further in and 0.6 blocks higher.
            double tube = 5.0D + r * 0.035D;
            float fade = opacity(age);
            for (Seed seed : wave.seeds()) {
                double roll = seed.roll() + age * 0.11D;
                double radial = r + Math.cos(roll) * tube * 0.65D - seed.layer() * tube * 0.55D;
                double y = -0.8D + Math.sin(roll) * tube * 0.45D + r * 0.015D + seed.layer() * 0.6D;
                Vec3 point = wave.center().m_82520_(Math.cos(seed.angle()) * radial, y, Math.sin(seed.angle()) * radial);
                // Example: r = 100 gives a base of 14.5 blocks, scaled by the seed's 0.8 to 1.2
                // factor.
                float size = (float) ((8.0D + r * 0.065D) * seed.size());
                // Fade puffs that come too close to the camera
                float alpha = fade * 0.38F; alpha *= Mth.m_14036_((float) (point.m_82554_(camera) / Math.max(1.0D, size * 0.55D)), 0.0F, 1.0F);
                // Colour channels carry per-puff data: red holds the shade, green is 0 and blue
                // holds the seed's noise value.
                puffs.add(new Puff(point, size * 1.25F, size * 1.25F, 0.16F + seed.noise() * 0.25F, seed.noise(), alpha));
            }
        }
        if (puffs.isEmpty()) {
            return;
        }
        // Back to front for blending
        puffs.sort(Comparator.comparingDouble((Puff p) -> p.point().m_82557_(camera)).reversed());
        Vec3 right = frameRight;
        Vec3 up = frameUp;
        Matrix4f matrix = frameView;
        ShaderInstance shader = ShrineSmokeMaterial.prepare((float) time, frameProjection);
        // Returning here happens before any render state changes, so nothing needs restoring.
        if (shader == null) {
            return;
        }
        List<float[]> waveData = new ArrayList<>();
        for (Wave wave : WAVES) {
            double age = time - wave.born();
            // Only rings younger than 58 ticks are passed to refract. Each entry is a
            // camera-relative centre plus the current radius.
            if (age < 0.0D || age >= 58.0D) {
                continue;
            }
            Vec3 relative = wave.center().m_82546_(camera);
            float waveRadius = (float) radius(age); waveData.add(new float[]{(float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_, waveRadius});
        }
        ShrineSmokeMaterial.refract(frameProjection, frameView, waveData.toArray(float[][]::new));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The finally block puts depth test, depth writes, culling and blending back even if
        // building or uploading throws.
        try {
            RenderSystem.setShader(() -> shader);
            BufferBuilder b = Tesselator.m_85913_().m_85915_();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // Cutting fronts go into the same QUADS buffer before the sorted puffs, in a single
            // upload.
            for (Wave wave : WAVES) {
                double age = time - wave.born();
                if (age < 0.0D || age >= 64.0D) {
                    continue;
                }
                cuttingFront(b, matrix, camera, wave.center(), radius(age), age, opacity(age));
            }
            for (Puff puff : puffs) {
                Vec3 x = right.m_82490_(puff.width() * 0.5D);
                Vec3 y = up.m_82490_(puff.height() * 0.5D);
                float r = puff.shade();
                float g = 0.0F;
                float blue = puff.seed();
                // Corners go top-left, bottom-left, bottom-right, top-right, with UVs from (0,0)
                // to (1,0), spanned by the camera's right and up vectors so each puff faces the
                // viewer.
                vertex(b, matrix, camera, puff.point().m_82546_(x).m_82549_(y), 0.0F, 0.0F, r, g, blue, puff.alpha());
                vertex(b, matrix, camera, puff.point().m_82546_(x).m_82546_(y), 0.0F, 1.0F, r, g, blue, puff.alpha());
                vertex(b, matrix, camera, puff.point().m_82549_(x).m_82546_(y), 1.0F, 1.0F, r, g, blue, puff.alpha());
                vertex(b, matrix, camera, puff.point().m_82549_(x).m_82549_(y), 1.0F, 0.0F, r, g, blue, puff.alpha());
            }
            b.m_277127_(VertexSorting.f_276450_);
            BufferUploader.m_231202_(b.m_231175_());
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    // Thin banded strip just outside the smoke ring, two quad rows per segment
    private static void cuttingFront(BufferBuilder b, Matrix4f matrix, Vec3 camera, Vec3 center, double radius, double age, float fade) {
        // 192 segments × 2 rows make 384 quads per ring. Row edges sit 7, 5.5 and 2 blocks beyond
        // the radius, and the middle edge is raised 0.45, all scaled up as the ring grows.
        double scale = 1.0D + radius * 0.006D;
        double[] radial = {7.0D, 5.5D, 2.0D};
        double[] vertical = {0.0D, 0.45D, 0.0D};
        for (int i = 0; i < 192; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < 4; k++) {
                    // The k order visits (i,j), (i+1,j), (i+1,j+1), (i,j+1), giving one quad per
                    // segment and row. At i = 191, index 192 gives angle 2π and closes the loop.
                    int a = i + ((k == 1 || k == 2) ? 1 : 0);
                    int v = j + (k >= 2 ? 1 : 0);
                    double angle = a * Math.PI * 2.0D / 192.0D;
                    // Adds a 0.45-block ripple with 19 lobes around the circle that drifts as the
                    // ring ages.
                    double r = radius + radial[v] * scale + 0.45D * Math.sin(angle * 19.0D + age * 0.25D);
                    Vec3 point = center.m_82520_(Math.cos(angle) * r, vertical[v] * scale + radius * 0.006D, Math.sin(angle) * r);
                    // Fades the edge from 0 at 2 blocks from the camera to full at 8. The u
                    // coordinate repeats 24 times around the ring.
                    float near = Mth.m_14036_((float) (point.m_82554_(camera) - 2.0D) / 6.0F, 0.0F, 1.0F);
                    vertex(b, matrix, camera, point, a / 192.0F * 24.0F, v / 2.0F, 0.80F, 1.0F, 0.30F, fade * 0.86F * near);
                }
            }
        }
    }

    private static void vertex(BufferBuilder b, Matrix4f matrix, Vec3 camera, Vec3 point, float u, float v, float r, float g, float blue, float alpha) {
        // Subtracting the camera in double before narrowing to float keeps precision when the ring
        // is far from the world origin.
        Vec3 p = point.m_82546_(camera);
        b.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_7421_(u, v).m_85950_(r, g, blue, alpha).m_5752_();
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private ShrineSmokeRing() {
    }

}
