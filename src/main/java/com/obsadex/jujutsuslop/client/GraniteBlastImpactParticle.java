/*
 * Draws an impact burst at a fixed point, laid out in the plane perpendicular to a given
 * direction. The constructor builds two unit axes, ringRight and ringFwd, spanning that plane.
 * m_5989_ only advances the counter, stopping the particle at 28. m_5744_ chooses shapes by age t:
 * two camera-facing flash quads for the first 7 ticks, a ring that widens to radius 10 over the
 * whole life, and eight tapering spikes for the first 14 ticks, the ring and spikes both built on
 * the same plane axes.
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
public class GraniteBlastImpactParticle extends Particle {

    /**
     * Unit axes of the impact plane; ring and spike points are weighted sums of these two vectors,
     * using the two Mth values computed for each angle.
     */
    private final Vec3 ringRight;
    private final Vec3 ringFwd;

    public GraniteBlastImpactParticle(ClientLevel level, double x, double y, double z,
            float dirX, float dirY, float dirZ) {
        super(level, x, y, z, 0, 0, 0);
        this.f_107219_ = false;
        // Lifetime of 28, the same divisor the ring uses in m_5744_, so the ring reaches full size
        // as the particle ends.
        this.f_107225_ = 28;

        Vec3 dir = new Vec3(dirX, dirY, dirZ);
        // A near-zero direction is replaced by (0, -1, 0) so the axes below are built from a
        // usable vector.
        if (dir.m_82556_() < 1e-8) dir = new Vec3(0, -1, 0);
        dir = dir.m_82541_();

        // World up is the helper axis unless |y| ≥ 0.9, within about 26° of vertical, where up
        // would be nearly parallel to dir and leave little to build a perpendicular axis from; the
        // x axis is used instead.
        Vec3 arbUp = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = dir.m_82537_(arbUp).m_82541_();
        this.ringRight = right;
        this.ringFwd = dir.m_82537_(right).m_82541_();
    }

    @Override
    public void m_5989_() {
        // The position never changes, but the previous-position fields are still copied so
        // interpolation in m_5744_ stays on the same point.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) m_107274_();
    }

    @Override
    public void m_5744_(VertexConsumer vertex, Camera camera, float pticks) {
        // Age including the partial tick, clamped at zero so the fractions below never go
        // negative.
        float t = this.f_107224_ - 1 + pticks;
        if (t < 0) t = 0;

        // Center relative to the camera; every shape is drawn around cx, cy, cz.
        Vec3 pos = new Vec3(
                Mth.m_14139_(pticks, this.f_107209_, this.f_107212_),
                Mth.m_14139_(pticks, this.f_107210_, this.f_107213_),
                Mth.m_14139_(pticks, this.f_107211_, this.f_107214_)
        ).m_82546_(camera.m_90583_());

        float cx = (float) pos.f_82479_, cy = (float) pos.f_82480_, cz = (float) pos.f_82481_;

        // ── Bright white core flash (0–7 ticks) ──────────────────────────────
        if (t < 7f) {
            // Flash alpha falls with the square of remaining time and its size shrinks from 9 to
            // 4.5: at t = 3.5, fp = 0.5, the alpha factor is 0.25 and the size 6.75.
            float fp = t / 7f;
            float fAlpha = (1f - fp) * (1f - fp);
            float fSize = 4.5f + (1f - fp) * 4.5f;
            Vector3f left = camera.m_252775_();
            Vector3f up   = camera.m_253028_();
            // A large white quad at 0.8 of the flash alpha, then a pale-blue inner quad at 0.38 of
            // the size and full flash alpha.
            billboardQuad(vertex, cx, cy, cz, left, up, fSize,       1f, 1f, 1f, fAlpha * 0.8f);
            billboardQuad(vertex, cx, cy, cz, left, up, fSize * 0.38f, 0.6f, 0.8f, 1f, fAlpha);
        }

        // ── Single blue ring expanding over the lifetime ────────────────────
        float ringT = Math.min(t / 28f, 1f);
        // Radius grows linearly to 10 at tick 28 and holds; alpha follows 1 − ringT², so ringT =
        // 0.5 gives 0.75 · 0.85 ≈ 0.64.
        float ringR = ringT * 10f;
        // Skips the ring while its radius is still under 0.05.
        if (ringR > 0.05f) {
            float ringAlpha = (1f - ringT * ringT) * 0.85f;
            renderRing(vertex, cx, cy, cz, ringR, 0.30f, ringAlpha);
        }

        // ── 8 spikes shooting outward (0–14 ticks) ─────────────────────────────
        if (t < 14f) {
            float sp = t / 14f;
            // Spikes reach length 7 at tick 14: at t = 7 the length is 3.5 and the alpha 0.75 ·
            // 0.75 ≈ 0.56.
            float spikeLen = sp * 7f;
            float spikeAlpha = (1f - sp * sp) * 0.75f;
            renderSpikes(vertex, cx, cy, cz, spikeLen, spikeAlpha);
        }
    }

    /**
     * Builds the ring from 24 quads between consecutive angles; inner-edge vertices carry the
     * given alpha and outer-edge vertices zero, so the band fades outward. rInner is clamped at 0,
     * so a radius below the width gives a filled disc.
     */
    private void renderRing(VertexConsumer v, float cx, float cy, float cz,
            float radius, float width, float alpha) {
        final int SEGS = 24;
        float rInner = Math.max(0f, radius - width);
        float rOuter = radius + width;
        float rx = (float) ringRight.f_82479_, ry = (float) ringRight.f_82480_, rz = (float) ringRight.f_82481_;
        float fx = (float) ringFwd.f_82479_,   fy = (float) ringFwd.f_82480_,   fz = (float) ringFwd.f_82481_;

        for (int i = 0; i < SEGS; i++) {
            // Angles step by 2π / 24, and the last segment ends at 2π so the ring closes.
            float a1 = (float)(i * 2 * Math.PI / SEGS);
            float a2 = (float)((i + 1) * 2 * Math.PI / SEGS);
            float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            float c2 = Mth.m_14089_(a2), s2 = Mth.m_14031_(a2);

            float ix1 = cx + rInner * (c1 * rx + s1 * fx);
            float iy1 = cy + rInner * (c1 * ry + s1 * fy);
            float iz1 = cz + rInner * (c1 * rz + s1 * fz);
            float ox1 = cx + rOuter * (c1 * rx + s1 * fx);
            float oy1 = cy + rOuter * (c1 * ry + s1 * fy);
            float oz1 = cz + rOuter * (c1 * rz + s1 * fz);
            float ox2 = cx + rOuter * (c2 * rx + s2 * fx);
            float oy2 = cy + rOuter * (c2 * ry + s2 * fy);
            float oz2 = cz + rOuter * (c2 * rz + s2 * fz);
            float ix2 = cx + rInner * (c2 * rx + s2 * fx);
            float iy2 = cy + rInner * (c2 * ry + s2 * fy);
            float iz2 = cz + rInner * (c2 * rz + s2 * fz);

            // Corners go inner1, outer1, outer2, inner2, tracing the quad's outline.
            v.m_5483_(ix1, iy1, iz1).m_85950_(0.15f, 0.55f, 1f, alpha).m_5752_();
            v.m_5483_(ox1, oy1, oz1).m_85950_(0.15f, 0.55f, 1f, 0f).m_5752_();
            v.m_5483_(ox2, oy2, oz2).m_85950_(0.15f, 0.55f, 1f, 0f).m_5752_();
            v.m_5483_(ix2, iy2, iz2).m_85950_(0.15f, 0.55f, 1f, alpha).m_5752_();
        }
    }

    /**
     * Emits eight flat quads spaced 45° apart in the ring plane, each running from a 0.20
     * half-width base at the center to a 0.02 half-width tip at spikeLen, with alpha fading from
     * the given value at the base to zero at the tip.
     */
    private void renderSpikes(VertexConsumer v, float cx, float cy, float cz,
            float spikeLen, float alpha) {
        final int COUNT = 8;
        float hw = 0.20f;   // half-width at base
        float tipHw = 0.02f; // nearly a point at tip

        float rx = (float) ringRight.f_82479_, ry = (float) ringRight.f_82480_, rz = (float) ringRight.f_82481_;
        float fx = (float) ringFwd.f_82479_,   fy = (float) ringFwd.f_82480_,   fz = (float) ringFwd.f_82481_;

        for (int i = 0; i < COUNT; i++) {
            float angle = (float)(i * 2 * Math.PI / COUNT);
            float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
            // spike direction in world space
            float dx = c * rx + s * fx;
            float dy = c * ry + s * fy;
            float dz = c * rz + s * fz;
            // perpendicular for flat quad width
            float px = -s * rx + c * fx;
            float py = -s * ry + c * fy;
            float pz = -s * rz + c * fz;

            float tipX = cx + dx * spikeLen, tipY = cy + dy * spikeLen, tipZ = cz + dz * spikeLen;

            v.m_5483_(cx + px * hw,   cy + py * hw,   cz + pz * hw)  .m_85950_(1f, 1f, 1f, alpha).m_5752_();
            v.m_5483_(cx - px * hw,   cy - py * hw,   cz - pz * hw)  .m_85950_(1f, 1f, 1f, alpha).m_5752_();
            v.m_5483_(tipX - px*tipHw, tipY - py*tipHw, tipZ - pz*tipHw).m_85950_(1f, 1f, 1f, 0f).m_5752_();
            v.m_5483_(tipX + px*tipHw, tipY + py*tipHw, tipZ + pz*tipHw).m_85950_(1f, 1f, 1f, 0f).m_5752_();
        }
    }

    /**
     * Emits a square with half-extent size around the point, spanned by the two camera vectors
     * passed in so it faces the viewer; all four corners share one colour.
     */
    private static void billboardQuad(VertexConsumer v, float cx, float cy, float cz,
            Vector3f left, Vector3f up, float size,
            float r, float g, float b, float alpha) {
        float lx = left.x * size, ly = left.y * size, lz = left.z * size;
        float ux = up.x   * size, uy = up.y   * size, uz = up.z   * size;
        v.m_5483_(cx - lx - ux, cy - ly - uy, cz - lz - uz).m_85950_(r, g, b, alpha).m_5752_();
        v.m_5483_(cx + lx - ux, cy + ly - uy, cz + lz - uz).m_85950_(r, g, b, alpha).m_5752_();
        v.m_5483_(cx + lx + ux, cy + ly + uy, cz + lz + uz).m_85950_(r, g, b, alpha).m_5752_();
        v.m_5483_(cx - lx + ux, cy - ly + uy, cz - lz + uz).m_85950_(r, g, b, alpha).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        // Uses the same render type as GraniteBlastChargeParticle.
        return GraniteBlastBeamParticle.ADDITIVE_BEAM;
    }
}
