/*
 * Draws a lightning bolt particle made of three StormLayers, each of which keeps a current and a
 * previous list of Segments. The constructor fills each layer through buildSkeleton. On each tick,
 * a layer whose (counter + offset) is a multiple of its period copies current into previous and
 * rebuilds with its next formation number, so the layers re-form on separate rhythms. Rendering
 * fades the previous skeleton out and grows the current one in, scales both by a shared envelope,
 * and adds shock rings and ribs around the impact. Every segment goes through renderSegment into
 * the VOLUME render type, which sets shader, depth and blend state around the batch.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SmsVolumetricLightningParticle extends Particle {
    /**
     * Filled once in the constructor with three layers and never resized, so tick and render
     * always loop over the same three.
     */
    private final List<StormLayer> layers = new ArrayList<>();
    /**
     * Kept so every rebuild and every shock ring is centred on the original strike point.
     */
    private final Vec3 impact;

    public SmsVolumetricLightningParticle(ClientLevel level, Vec3 impact) {
        super(level, impact.f_82479_, impact.f_82480_, impact.f_82481_);
        this.impact = impact;
        // The value 35 matches envelope, whose falloff runs from t = 26 for 9 units and reaches
        // zero at t = 35.
        this.f_107225_ = 35;
        this.f_107219_ = false;
        // Arguments are period, offset, intensity and starting formation. This layer rebuilds when
        // the counter is 9, 18 or 27; the next one at 5, 12, 19, 26 and 33; the third at 6, 17 and
        // 28. The starting formations 0, 101 and 207 give each layer a different seed.
        this.layers.add(new StormLayer(9, 0, 1.0F, 0));
        this.layers.add(new StormLayer(7, 2, 0.48F, 101));
        this.layers.add(new StormLayer(11, 5, 0.34F, 207));
        // Only current is filled here, so previous stays empty until a layer's first rebuild.
        for (StormLayer layer : this.layers) buildSkeleton(impact, layer.formation, layer.current);
    }

    // Rebuilds the bolt: a tapered trunk rising from the impact, side forks, a branching crown on top
    // and ground blades radiating from the impact point.
    private void buildSkeleton(Vec3 impact, int formation, List<Segment> target) {
        target.clear();
        List<Vec3> crownTips = new ArrayList<>();
        // The seed mixes position and formation, so an identical impact and formation always give
        // an identical bolt, while each ++formation in tick gives a new shape.
        Random rng = new Random(Double.doubleToLongBits(impact.f_82479_ * 31 + impact.f_82480_ * 13 + impact.f_82481_ * 17) ^ (formation * -7046029254386353131L));
        List<Vec3> trunk = new ArrayList<>();
        // The base point is jittered by at most ±0.125 on the horizontal axes.
        trunk.add(impact.m_82520_((rng.nextDouble() - 0.5) * 0.25, 0, (rng.nextDouble() - 0.5) * 0.25));
        int nodes = 28;
        for (int i = 1; i <= nodes; i++) {
            double t = (double) i / nodes;
            // Sideways drift follows sin(t·π). It is 0.35 at both ends and peaks at t = 0.5 (i =
            // 14) with 10.35, which allows offsets up to ±5.175.
            double envelope = Math.sin(t * Math.PI);
            double drift = 10.0 * envelope + 0.35;
            trunk.add(impact.m_82520_((rng.nextDouble() - 0.5) * drift, t * 82.0, (rng.nextDouble() - 0.5) * drift));
        }
        for (int i = 0; i < trunk.size() - 1; i++) {
            // With 29 trunk points there are 28 segments. Width runs from 2.05 at i = 0 down to
            // about 2.05 × 0.672 ≈ 1.38 at i = 27, which stays above the 1.15 trunk test in
            // growingSegment.
            float taper = 1.0F - (float) i / nodes * 0.34F;
            target.add(new Segment(trunk.get(i), trunk.get(i + 1), 2.05F * taper, rng.nextFloat() * 20.0F, 1.0F));
        }
        for (int fork = 0; fork < 13; fork++) {
            // Root index falls between 4 and 23, so forks start inside the trunk's 29 points, away
            // from both ends.
            int rootIndex = 4 + rng.nextInt(20);
            Vec3 cursor = trunk.get(rootIndex);
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // The second component is between -0.22 and -0.54 before normalising, so each fork
            // starts sloping downward.
            Vec3 direction = new Vec3(Math.cos(angle), -0.22 - rng.nextDouble() * 0.32, Math.sin(angle)).m_82541_();
            int forkNodes = 3 + rng.nextInt(4);
            for (int j = 0; j < forkNodes; j++) {
                double length = 4.5 + rng.nextDouble() * 6.5;
                Vec3 next = cursor.m_82549_(direction.m_82490_(length)).m_82520_((rng.nextDouble() - 0.5) * 1.5, (rng.nextDouble() - 0.5) * 1.0, (rng.nextDouble() - 0.5) * 1.5);
                // Decay falls from 1 toward 1/forkNodes, so energy peaks at 0.82, below the 0.95
                // trunk threshold.
                float decay = 1.0F - (float) j / forkNodes;
                target.add(new Segment(cursor, next, 1.05F * decay + 0.24F, rng.nextFloat() * 20.0F, 0.62F * decay + 0.2F));
                cursor = next;
                // Direction is recomputed from the fork's root to its newest point, which keeps
                // the fork heading away from the trunk instead of curling back.
                direction = next.m_82546_(trunk.get(rootIndex)).m_82541_();
            }
        }
        // Index 26 is two nodes below the top (index 28).
        Vec3 crownRoot = trunk.get(nodes - 2);
        // Nine arms are spread evenly with up to ±0.21 rad of jitter. Each depth-3 tree adds 7
        // segments and 4 tips, so the crown has 36 tips and 63 segments.
        for (int arm = 0; arm < 9; arm++) {
            double angle = Math.PI * 2.0 * arm / 9.0 + (rng.nextDouble() - 0.5) * 0.42;
            Vec3 direction = new Vec3(Math.cos(angle), 0.10 + rng.nextDouble() * 0.25, Math.sin(angle)).m_82541_();
            growCrown(rng, crownRoot, direction, 3, 15.0 + rng.nextDouble() * 8.0, 1.42F, target, crownTips);
        }
        // Tips are joined in insertion order, wrapping from the last to the first. A link is added
        // only when the two tips are under 38 apart.
        for (int i = 0; i < crownTips.size(); i++) {
            Vec3 a = crownTips.get(i);
            Vec3 b = crownTips.get((i + 1) % crownTips.size());
            if (a.m_82554_(b) < 38.0) target.add(new Segment(a, b, 0.30F, rng.nextFloat() * 20.0F, 0.30F));
            // For every third tip, a chord links it to the tip half the list away (index + 18 of
            // 36), but only when that tip is closer than 55.
            if (i % 3 == 0) {
                Vec3 chord = crownTips.get((i + crownTips.size() / 2) % crownTips.size());
                if (a.m_82554_(chord) < 55.0) target.add(new Segment(a, chord, 0.22F, rng.nextFloat() * 20.0F, 0.20F));
            }
        }
        // Twenty-eight blades are spread evenly around the impact. Each reaches 11 to 31 out and
        // sits slightly above the impact height.
        for (int blade = 0; blade < 28; blade++) {
            double angle = Math.PI * 2.0 * blade / 28.0 + (rng.nextDouble() - 0.5) * 0.12;
            double reach = 11.0 + rng.nextDouble() * 20.0;
            Vec3 end = impact.m_82520_(Math.cos(angle) * reach, 0.08 + rng.nextDouble() * 0.45, Math.sin(angle) * reach);
            target.add(new Segment(impact.m_82520_(0, 0.12, 0), end, 0.30F + rng.nextFloat() * 0.20F, rng.nextFloat() * 20.0F, 0.20F));
        }
    }

    private void growCrown(Random rng, Vec3 start, Vec3 direction, int depth, double length, float width, List<Segment> target, List<Vec3> crownTips) {
        // Recursion stops at depth 0, so a depth-3 call adds segments at depths 3, 2 and 1.
        if (depth <= 0) return;
        // The kink scales with the segment's own length, so shorter children bend less.
        Vec3 kink = new Vec3((rng.nextDouble() - 0.5) * length * 0.34, (rng.nextDouble() - 0.5) * length * 0.20, (rng.nextDouble() - 0.5) * length * 0.34);
        Vec3 end = start.m_82549_(direction.m_82490_(length)).m_82549_(kink);
        // Energy is 0.87, 0.74 and 0.61 at depths 3, 2 and 1. Width shrinks by 0.62 per level
        // (1.42 → 0.88 → 0.55).
        target.add(new Segment(start, end, width, rng.nextFloat() * 20.0F, 0.48F + depth * 0.13F));
        // Only the last level records its end, giving four tips per arm.
        if (depth == 1) crownTips.add(end);
        Vec3 baseDirection = end.m_82546_(start).m_82541_();
        for (int split = 0; split < 2; split++) {
            // One child turns left and one turns right, each by 0.35 to 0.90 rad.
            double yaw = (split == 0 ? -1 : 1) * (0.35 + rng.nextDouble() * 0.55);
            double c = Math.cos(yaw);
            double s = Math.sin(yaw);
            // Rotates the parent direction about the vertical axis by the yaw, with a small jitter
            // on the vertical part.
            Vec3 child = new Vec3(
                    baseDirection.f_82479_ * c - baseDirection.f_82481_ * s,
                    baseDirection.f_82480_ + (rng.nextDouble() - 0.5) * 0.28,
                    baseDirection.f_82479_ * s + baseDirection.f_82481_ * c
            ).m_82541_();
            // A child is 50% to 64% as long as its parent.
            growCrown(rng, end, child, depth - 1, length * (0.50 + rng.nextDouble() * 0.14), width * 0.62F, target, crownTips);
        }
    }

    @Override public void m_5989_() {
        // The counter f_107224_ goes up before the end check and the rebuild check, so the first
        // tick tests with a value of 1.
        f_107209_ = f_107212_; f_107210_ = f_107213_; f_107211_ = f_107214_; f_107224_++;
        if (f_107224_ >= f_107225_) m_107274_();
        else for (StormLayer layer : layers) {
            // This is the same modulo as formationAge in rendering, so rendering sees 0 plus
            // partial right after a rebuild.
            if (((f_107224_ + layer.offset) % layer.period) != 0) continue;
            // The old skeleton is copied before the rebuild so rendering can fade it out while the
            // new one grows.
            layer.previous.clear();
            layer.previous.addAll(layer.current);
            buildSkeleton(impact, ++layer.formation, layer.current);
        }
    }

    // Fades in over the first tick, holds, then falls off quadratically until the end of life.
    private float envelope(float partial) {
        // For example, a counter of 1 with partial 0 gives t = 0 and an envelope of 0.
        float t = f_107224_ - 1 + partial;
        if (t < 1) return Math.max(0, t);
        if (t < 26) return 1;
        // For example, t = 30.5 gives p = 0.5 and an envelope of 1 − 0.25 = 0.75.
        float p = (t - 26) / 9.0F;
        return Math.max(0, 1 - p * p);
    }

    @Override
    public void m_5744_(VertexConsumer vertex, Camera camera, float partial) {
        // Without the custom shader nothing is drawn at all, even though VOLUME has a fallback
        // shader.
        if (SmsLightningShader.SHADER == null) return;
        float env = envelope(partial);
        if (env <= 0.001F) return;
        Vec3 cam = camera.m_90583_();
        float time = f_107224_ - 1 + partial;
        for (StormLayer layer : layers) {
            // Ticks since the layer last rebuilt, plus the partial tick.
            float formationAge = ((f_107224_ + layer.offset) % layer.period) + partial;
            // The fade window is 2.1 + 1.4 × intensity: 3.5 for the first layer, about 2.77 for
            // the second and about 2.58 for the third.
            float oldFade = Math.max(0, 1 - formationAge / (2.1F + layer.intensity * 1.4F));
            if (oldFade > 0.001F) for (Segment segment : layer.previous) {
                renderSegment(vertex, segment, cam, env * oldFade * layer.intensity, time);
            }
            for (Segment segment : layer.current) {
                // Each segment gets a fixed delay between 0 and about 2.5 ticks, taken from its
                // phase and endpoints. This is what makes the bolt unfold piece by piece.
                float delay = (float) ((Math.abs(segment.phase * 1.6180339F + segment.a.f_82479_ * 0.071 + segment.b.f_82481_ * 0.113) % 4.1)) * 0.61F;
                float duration = 1.45F + (float) (Math.abs(segment.phase) % 2.7) * 0.58F;
                // Growth is clamped to 0..1. For example, a delay of 1.0, a duration of 2.0 and a
                // formationAge of 2.0 give a growth of 0.5.
                float growth = Math.max(0.0F, Math.min(1.0F, (formationAge - delay) / duration));
                if (growth <= 0.001F) continue;
                // Strobe stays between 0.72 and 1.0.
                float strobe = 0.72F + 0.28F * (float) Math.abs(Math.sin(time * (2.7F + layer.intensity) + segment.phase));
                renderSegment(vertex, growingSegment(segment, growth), cam, env * layer.intensity * strobe, time);
            }
        }
        // Rings and ribs are scaled by env only, not by any layer's intensity.
        renderShockArchitecture(vertex, cam, env, time);
    }

    // Trunk segments grow from their upper end downwards, all others from their start outwards.
    private Segment growingSegment(Segment segment, float growth) {
        // Only trunk segments pass this test. Their energy is 1.0 with widths of 1.38 or more,
        // while forks reach at most 0.82 energy and crown segments at most 0.87.
        boolean trunk = segment.energy > 0.95F && segment.width > 1.15F;
        Vec3 a = trunk ? segment.b.m_165921_(segment.a, growth) : segment.a;
        Vec3 b = trunk ? segment.b : segment.a.m_165921_(segment.b, growth);
        return new Segment(a, b, segment.width, segment.phase, segment.energy);
    }

    private void renderShockArchitecture(VertexConsumer vertex, Vec3 camera, float env, float time) {
        for (int wave = 0; wave < 3; wave++) {
            for (int ring = 0; ring < 3; ring++) {
                // Each of the 9 rings starts at wave × 8 + ring × 1.35 and lasts 12 units. The
                // last ring (wave 2, ring 2) runs from 18.7 to 30.7.
                float local = time - wave * 8.0F - ring * 1.35F;
                if (local < 0 || local > 12) continue;
                float life = 1 - local / 12.0F;
                // Radius grows from 2.5, and outer rings expand faster.
                double radius = 2.5 + local * (1.65 + ring * 0.34);
                double tiltX = 0.10 + ring * 0.12 + wave * 0.025;
                double tiltZ = -0.12 + ring * 0.09 - wave * 0.018;
                int pieces = 28;
                for (int i = 0; i < pieces; i++) {
                    // Drops one piece in nine to leave gaps. For wave 0, ring 0 these are pieces
                    // 4, 13 and 22, leaving 25 arcs.
                    if ((i + ring * 3 + wave * 2) % 9 == 4) continue;
                    double rotation = time * (0.025 + ring * 0.009) + wave * 0.47;
                    double startAngle = Math.PI * 2.0 * i / pieces + rotation;
                    // Each arc spans 0.72 of its slot, so neighbouring arcs never touch.
                    double endAngle = Math.PI * 2.0 * (i + 0.72) / pieces + rotation;
                    // The tilt terms mix the angle into the height and depth, which leans each
                    // ring out of the horizontal plane.
                    Vec3 pointA = impact.m_82520_(Math.cos(startAngle) * radius, 1.0 + Math.sin(startAngle) * radius * tiltX, Math.sin(startAngle) * radius + Math.cos(startAngle) * radius * tiltZ);
                    Vec3 pointB = impact.m_82520_(Math.cos(endAngle) * radius, 1.0 + Math.sin(endAngle) * radius * tiltX, Math.sin(endAngle) * radius + Math.cos(endAngle) * radius * tiltZ);
                    // Energy drops linearly with life, so a ring fades to nothing as it reaches
                    // its full size.
                    renderSegment(vertex, new Segment(pointA, pointB, 0.42F + ring * 0.15F, wave * 13.0F + ring * 7.1F + i, 0.72F * life), camera, env, time);
                }
            }
        }
        // Rib strength swings between 0.30 and 1.0 of env.
        float ribLife = env * (0.30F + 0.70F * Math.abs((float) Math.sin(time * 0.48F)));
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0 * i / 16.0 + time * 0.012;
            // Radius cycles through 6.0, 8.7 and 11.4.
            double radius = 6.0 + (i % 3) * 2.7;
            Vec3 base = impact.m_82520_(Math.cos(angle) * radius, 0.10, Math.sin(angle) * radius);
            // Tips are pulled in to 42% of the base radius and raised 10 to 19 above the impact,
            // so the ribs lean inward.
            Vec3 tip = impact.m_82520_(Math.cos(angle + 0.20) * radius * 0.42, 10.0 + (i % 4) * 3.0, Math.sin(angle + 0.20) * radius * 0.42);
            renderSegment(vertex, new Segment(base, tip, 0.34F, i * 2.3F, 0.46F * ribLife), camera, env, time);
        }
    }

    // Draws the segment as six crossed planes around its axis, each with a wide glow quad and a thin core quad.
    private void renderSegment(VertexConsumer v, Segment s, Vec3 camera, float env, float time) {
        // Vertices are built relative to the camera position.
        Vec3 start = s.a.m_82546_(camera);
        Vec3 direction = s.b.m_82546_(s.a);
        float length = (float) direction.m_82553_();
        // Zero-length segments are skipped because they would produce degenerate quads.
        if (length < 0.001F) return;
        Matrix4f base = new Matrix4f().translate((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_);
        rotateAlong(base, direction);
        // Pulse stays between 0.82 and 1.0.
        float pulse = 0.82F + 0.18F * (float) Math.sin(time * 6.7F + s.phase);
        float alpha = env * s.energy * pulse;
        for (int plane = 0; plane < 6; plane++) {
            // The six planes are 60° apart. Each adds a glow quad 5.4 times as wide at 34% alpha.
            Matrix4f m = new Matrix4f(base).rotateY((float) (plane * Math.PI / 3.0));
            quad(v, m, s.width * 5.4F, length, alpha * 0.34F, s.phase);
            quad(v, m, s.width, length, alpha, s.phase + 7.3F);
        }
    }

    private static void quad(VertexConsumer v, Matrix4f m, float width, float length, float alpha, float phase) {
        // The phase shifts the texture's u coordinate so segments don't share the same pattern.
        float u0 = phase * 0.037F;
        // In local space a quad spans −width..width across and 0..length along Y. After
        // rotateAlong, local Y points along the segment.
        v.m_252986_(m, -width, 0, 0).m_7421_(u0, 0).m_85950_(1, 1, 1, alpha).m_5752_();
        v.m_252986_(m, width, 0, 0).m_7421_(u0, 1).m_85950_(1, 1, 1, alpha).m_5752_();
        v.m_252986_(m, width, length, 0).m_7421_(u0 + 1, 1).m_85950_(1, 1, 1, alpha).m_5752_();
        v.m_252986_(m, -width, length, 0).m_7421_(u0 + 1, 0).m_85950_(1, 1, 1, alpha).m_5752_();
    }

    // Turns the local Y axis onto the given direction.
    private static void rotateAlong(Matrix4f matrix, Vec3 direction) {
        // Yaw is atan2(x, z) and pitch is atan2(horizontal length, y). A straight-up direction
        // gives 0 for both, which leaves Y unchanged.
        matrix.rotateY((float) Math.atan2(direction.f_82479_, direction.f_82481_));
        matrix.rotateX((float) Math.atan2(Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_), direction.f_82480_));
    }

    @Override public ParticleRenderType m_7556_() { return VOLUME; }

    /**
     * Energy scales alpha, and phase offsets the time-based pulses and the texture u.
     */
    private record Segment(Vec3 a, Vec3 b, float width, float phase, float energy) {}
    /**
     * The lists are reused across rebuilds. The schedule comes from period and offset, and
     * formation is the only field that changes, going up by one on each rebuild.
     */
    private static final class StormLayer {
        final List<Segment> current = new ArrayList<>();
        final List<Segment> previous = new ArrayList<>();
        final int period;
        final int offset;
        final float intensity;
        int formation;
        StormLayer(int period, int offset, float intensity, int formation) { this.period = period; this.offset = offset; this.intensity = intensity; this.formation = formation; }
    }
    /**
     * The begin method sets the Time uniform, shader, depth and blend state, then opens a QUADS
     * batch. The end method draws the batch and restores cull, blend and depth writes.
     */
    private static final ParticleRenderType VOLUME = new ParticleRenderType() {
        @Override public void m_6505_(BufferBuilder builder, TextureManager textures) {
            if (SmsLightningShader.SHADER != null) {
                // Time counts seconds in 0 to 100 and wraps back to 0 every 100000 ms.
                SmsLightningShader.SHADER.m_173356_("Time").m_5985_((System.currentTimeMillis() % 100000) / 1000.0F);
                RenderSystem.setShader(() -> SmsLightningShader.SHADER);
            } else {
                RenderSystem.setShader(GameRenderer::m_172753_);
            }
            // Depth writes are off so overlapping glow quads don't hide each other, while the
            // depth test still lets terrain hide the bolt.
            RenderSystem.depthMask(false);
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            // Culling is off because the flat planes must be visible from both sides.
            RenderSystem.disableCull();
            // Additive blending: SRC_ALPHA, ONE
            RenderSystem.blendFunc(770, 1);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        }
        @Override public void m_6294_(Tesselator tessellator) {
            tessellator.m_85914_();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        @Override public String toString() { return "jujutsuslop:sms_lightning_volume"; }
    };
}
