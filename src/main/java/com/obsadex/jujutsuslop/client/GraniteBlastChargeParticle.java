/*
 * Draws a glowing blue streak that spirals in toward a fixed center point. The constructor places
 * it at the center plus an offset and fills a 26-entry history with that start. m_5989_ shifts the
 * history and moves the position along the unit vector to the center plus a sideways curl. m_5744_
 * turns the history plus an interpolated live point into three stacked ribbons. The history arrays
 * are the state shared by these methods, and only the constructor and m_5989_ write them. The
 * particle stops once within 0.075 of the center, or when its counter f_107224_ reaches f_107225_.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class GraniteBlastChargeParticle extends Particle {

    /**
     * Number of stored past positions; the renderer draws TRAIL segments through TRAIL + 1 points
     * in each of three passes, so each extra entry adds three quads per frame.
     */
    private static final int TRAIL = 26;

    private final double centerX, centerY, centerZ;
    /**
     * Distance from the spawn point to the center; m_5989_ divides the current distance by it so
     * the pull shrinks as the particle closes in.
     */
    private final double startDist;

    // Each particle curls around its own random pole axis, creating asymmetric
    // swirl patterns as it is pulled toward the center.
    private final double poleX, poleY, poleZ;
    /**
     * Sideways step per tick, fixed for the particle's life as 0.025 plus 0.03 times one random
     * draw.
     */
    private final double curlStrength;

    // Shimmer phase offset so particles don't all pulse in sync
    private final float phaseOffset;

    /**
     * Index 0 is the oldest stored position and TRAIL - 1 the newest; m_5989_ shifts every entry
     * down one slot each tick.
     */
    private final float[] histX = new float[TRAIL];
    private final float[] histY = new float[TRAIL];
    private final float[] histZ = new float[TRAIL];

    public GraniteBlastChargeParticle(ClientLevel level,
            double cx, double cy, double cz,
            double offX, double offY, double offZ) {
        // The particle starts at the center plus the offset, with zero velocity arguments; the
        // center itself is kept separately below.
        super(level, cx + offX, cy + offY, cz + offZ, 0, 0, 0);
        this.centerX = cx;
        this.centerY = cy;
        this.centerZ = cz;
        this.startDist = Math.sqrt(offX * offX + offY * offY + offZ * offZ);
        this.f_107219_ = false;
        this.f_107226_ = 0;
        // Limit that m_5989_ checks f_107224_ against, so the particle stops after 15 even if it
        // never reaches the center.
        this.f_107225_ = 15;

        // Three random draws form a direction that is normalized into the pole axis; rLen is
        // forced to 1 when all three are almost zero so the division cannot blow up.
        double rx = level.m_213780_().m_188583_();
        double ry = level.m_213780_().m_188583_();
        double rz = level.m_213780_().m_188583_();
        double rLen = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (rLen < 1e-6) rLen = 1.0;
        this.poleX = rx / rLen;
        this.poleY = ry / rLen;
        this.poleZ = rz / rLen;

        this.curlStrength = 0.025 + level.m_213780_().m_188500_() * 0.03;
        // Phase comes from the pole's x and z parts, so particles with different poles pulse out
        // of step without another random draw.
        this.phaseOffset = (float) (this.poleX * 9.4 + this.poleZ * 6.1);

        // Every slot starts at the spawn position, so the first frames draw zero-length segments,
        // which renderSegment skips, instead of segments back to the zero point the arrays would
        // otherwise hold.
        for (int i = 0; i < TRAIL; i++) {
            histX[i] = (float) this.f_107212_;
            histY[i] = (float) this.f_107213_;
            histZ[i] = (float) this.f_107214_;
        }
    }

    @Override
    public void m_5989_() {
        // Previous-position fields are copied before anything moves so m_5744_ can interpolate
        // between them and the new position using pticks.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Post-increment: the counter is compared first and then bumped.
        if (this.f_107224_++ >= this.f_107225_) {
            m_107274_();
            return;
        }

        double toCX = centerX - this.f_107212_;
        double toCY = centerY - this.f_107213_;
        double toCZ = centerZ - this.f_107214_;
        double dist = Math.sqrt(toCX * toCX + toCY * toCY + toCZ * toCZ);

        // Counts as arrived; stopping here also keeps il = 1 / dist from growing without bound
        // right at the center.
        if (dist < 0.075) {
            m_107274_();
            return;
        }

        // Drops the oldest entry and appends the position from before this tick's move, so the
        // stored trail lags the live point by one tick.
        System.arraycopy(histX, 1, histX, 0, TRAIL - 1);
        System.arraycopy(histY, 1, histY, 0, TRAIL - 1);
        System.arraycopy(histZ, 1, histZ, 0, TRAIL - 1);
        histX[TRAIL - 1] = (float) this.f_107212_;
        histY[TRAIL - 1] = (float) this.f_107213_;
        histZ[TRAIL - 1] = (float) this.f_107214_;

        // Unit vector from the particle toward the center.
        double il = 1.0 / dist;
        double tX = toCX * il, tY = toCY * il, tZ = toCZ * il;

        // Cross product of that direction with the pole gives a sideways direction perpendicular
        // to both; when they are nearly parallel its length stays near zero and it is left
        // unnormalized, so the curl nearly vanishes that tick.
        double cX = tY * poleZ - tZ * poleY;
        double cY = tZ * poleX - tX * poleZ;
        double cZ = tX * poleY - tY * poleX;
        double cLen = Math.sqrt(cX * cX + cY * cY + cZ * cZ);
        if (cLen > 1e-8) {
            cX /= cLen;
            cY /= cLen;
            cZ /= cLen;
        }

        // Pull falls linearly with remaining distance: at spawn dist / startDist is 1 and the step
        // is 0.54, halfway it is 0.10 + 0.44 · 0.5 = 0.32, and near the center it approaches 0.10.
        double pull = 0.10 + 0.44 * Math.max(0.0, dist / startDist);

        // The curl step is not scaled by distance, so the swirl grows relative to the pull as the
        // particle nears the center.
        this.f_107212_ += tX * pull + cX * curlStrength;
        this.f_107213_ += tY * pull + cY * curlStrength;
        this.f_107214_ += tZ * pull + cZ * curlStrength;
    }

    @Override
    public void m_5744_(VertexConsumer vertex, Camera camera, float pticks) {
        // Age including the partial tick; one is subtracted because m_5989_ has already bumped the
        // counter.
        float t = this.f_107224_ - 1 + pticks;
        // Reaches full strength once t · 0.45 hits 1, at about t = 2.22.
        float fadeIn = Math.min(1.0f, t * 0.45f);
        // Per-particle sine shimmer
        float shimmer = 0.72f + 0.28f * Mth.m_14031_(t * 1.6f + phaseOffset);
        // Shimmer runs from 0.44 to 1.0, so at full fade-in peakAlpha ranges from 0.088 to 0.2.
        float peakAlpha = fadeIn * shimmer * 0.2f;
        // Skips nearly invisible frames, which also covers t ≤ 0 where fadeIn is zero or negative.
        if (peakAlpha <= 0.003f) return;

        Vec3 camPos = camera.m_90583_();
        Vector3f lookDir = camera.m_253058_();
        // Look vector that renderSegment uses to turn each ribbon toward the viewer.
        Vec3 camLook = new Vec3(lookDir.x, lookDir.y, lookDir.z);

        // The extra slot holds the live interpolated head, so the newest segment joins the last
        // stored tick to where the particle is drawn this frame.
        float[] px = new float[TRAIL + 1];
        float[] py = new float[TRAIL + 1];
        float[] pz = new float[TRAIL + 1];

        for (int i = 0; i < TRAIL; i++) {
            // Points are made relative to the camera position before being sent as vertices.
            px[i] = (float) (histX[i] - camPos.f_82479_);
            py[i] = (float) (histY[i] - camPos.f_82480_);
            pz[i] = (float) (histZ[i] - camPos.f_82481_);
        }
        px[TRAIL] = (float) (Mth.m_14139_(pticks, this.f_107209_, this.f_107212_) - camPos.f_82479_);
        py[TRAIL] = (float) (Mth.m_14139_(pticks, this.f_107210_, this.f_107213_) - camPos.f_82480_);
        pz[TRAIL] = (float) (Mth.m_14139_(pticks, this.f_107211_, this.f_107214_) - camPos.f_82481_);

        // Core half-width at the head; the three passes scale it by 14, 5.5 and 1 and scale alpha
        // by 0.06, 0.22 and 0.9.
        float hwHead = 0.015f;

        // Pass 1: large soft outer halo
        for (int i = 0; i < TRAIL; i++) {
            // t0 and t1 run from 0 at the oldest point to 1 at the head, so each ribbon tapers in
            // width and alpha toward the tail.
            float t0 = (float) i / TRAIL;
            float t1 = (float)(i + 1) / TRAIL;
            renderSegment(vertex, camLook,
                    px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1],
                    t0, t1, hwHead * 14f, peakAlpha * 0.06f);
        }
        // Pass 2: thin brighter mid layer
        for (int i = 0; i < TRAIL; i++) {
            float t0 = (float) i / TRAIL;
            float t1 = (float)(i + 1) / TRAIL;
            renderSegment(vertex, camLook,
                    px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1],
                    t0, t1, hwHead * 5.5f, peakAlpha * 0.22f);
        }
        // Pass 3: tight bright core
        for (int i = 0; i < TRAIL; i++) {
            float t0 = (float) i / TRAIL;
            float t1 = (float)(i + 1) / TRAIL;
            renderSegment(vertex, camLook,
                    px[i], py[i], pz[i], px[i + 1], py[i + 1], pz[i + 1],
                    t0, t1, hwHead, peakAlpha * 0.9f);
        }
    }

    /**
     * Emits one camera-facing quad for a segment, with half-width and alpha scaled by t0 at the
     * start and t1 at the end, so a segment with t0 = 0 narrows to a point with zero alpha there.
     * Zero-length segments and segments parallel to the look vector emit nothing.
     */
    private static void renderSegment(VertexConsumer v, Vec3 camLook,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float t0, float t1, float hwHead, float peakAlpha) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double segLen = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
        if (segLen < 1e-6) return;

        double il = 1.0 / segLen;
        double ndx = dx * il, ndy = dy * il, ndz = dz * il;

        // Segment direction crossed with the look vector gives a side vector, so the ribbon's
        // width lies across the screen.
        double sx = ndy * camLook.f_82481_ - ndz * camLook.f_82480_;
        double sy = ndz * camLook.f_82479_ - ndx * camLook.f_82481_;
        double sz = ndx * camLook.f_82480_ - ndy * camLook.f_82479_;
        double sLen = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sLen < 1e-8) return;
        sx /= sLen;
        sy /= sLen;
        sz /= sLen;

        // Example: in the core pass, segment 13 of 26 has t0 = 0.5, giving half-width 0.015 · 0.5
        // = 0.0075 and half the peak alpha.
        float w0 = hwHead * t0;
        float w1 = hwHead * t1;
        float a0 = peakAlpha * t0;
        float a1 = peakAlpha * t1;

        // Deep blue at the thin tail → pale blue at the head
        float r0 = Mth.m_14179_(t0, 0.08f, 0.52f);
        // Blue is 1.0 in every vertex; the tail-to-head shift comes only from the red and green
        // values.
        float g0 = Mth.m_14179_(t0, 0.28f, 0.76f);
        float r1 = Mth.m_14179_(t1, 0.08f, 0.52f);
        float g1 = Mth.m_14179_(t1, 0.28f, 0.76f);

        float sw0x = (float)(sx * w0), sw0y = (float)(sy * w0), sw0z = (float)(sz * w0);
        float sw1x = (float)(sx * w1), sw1y = (float)(sy * w1), sw1z = (float)(sz * w1);

        // Corners go start+side, start−side, end−side, end+side so the four vertices trace the
        // quad's outline without crossing.
        v.m_5483_(x0 + sw0x, y0 + sw0y, z0 + sw0z).m_85950_(r0, g0, 1.0f, a0).m_5752_();
        v.m_5483_(x0 - sw0x, y0 - sw0y, z0 - sw0z).m_85950_(r0, g0, 1.0f, a0).m_5752_();
        v.m_5483_(x1 - sw1x, y1 - sw1y, z1 - sw1z).m_85950_(r1, g1, 1.0f, a1).m_5752_();
        v.m_5483_(x1 + sw1x, y1 + sw1y, z1 + sw1z).m_85950_(r1, g1, 1.0f, a1).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Shares the render type stored in GraniteBlastBeamParticle.ADDITIVE_BEAM.
        return GraniteBlastBeamParticle.ADDITIVE_BEAM;
    }
}
