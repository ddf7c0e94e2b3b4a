package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@OnlyIn(Dist.CLIENT)
public class GraniteBlastBeamParticle extends Particle {

    /**
     * Precomputed as a float so the per-vertex angle maths stays in float.
     */
    private static final float TWO_PI = (float) (Math.PI * 2);

    private final Vec3 rayEnd;
    private final float beamR, beamG, beamB;
    private final float rayWidth;
    private final boolean isMaxCharge;

    private final int inTime;
    private final int stayTime;
    private final int outTime;

    public GraniteBlastBeamParticle(ClientLevel level, Vec3 start, Vec3 end,
                                    float r, float g, float b,
                                    float width, boolean isMax,
                                    int inT, int stayT, int outT) {
        super(level, start.f_82479_, start.f_82480_, start.f_82481_, 0, 0, 0);
        this.rayEnd     = end;
        this.beamR      = r;
        this.beamG      = g;
        this.beamB      = b;
        this.rayWidth   = width;
        this.isMaxCharge = isMax;
        this.inTime     = inT;
        this.stayTime   = stayT;
        this.outTime    = outT;
        // The lifetime is the sum of the three phases, so the envelope reaches 0 exactly when the
        // particle is removed. Changing one phase without the others would cut the fade short or
        // leave an invisible particle alive.
        this.f_107225_  = inT + stayT + outT;
        // Collision is disabled because the beam is purely visual, and the ray end is fixed at
        // construction.
        this.f_107219_  = false;
        // The box spans the whole beam, so the view culls it only when no part of it shows.
        this.m_107259_(new AABB(start, end).m_82400_(width));
    }

    @Override
    public void m_5989_() {
        // The previous position is copied each tick so that interpolation in the render method has
        // both endpoints.
        this.f_107209_ = this.f_107212_; this.f_107210_ = this.f_107213_; this.f_107211_ = this.f_107214_;
        // The post-increment compares the old value, so removal happens one tick after the counter
        // reaches the lifetime.
        if (f_107224_++ >= f_107225_) m_107274_();
    }

    /**
     * Fade envelope over the particle's lifetime. The in-phase eases in as p*p and the out-phase
     * eases out as 1-p*p, so the beam brightens slowly and drops off late. With inTime=4 and t=2,
     * p=0.5 gives 0.25. It returns 0 before the first frame and after inTime+stayTime+outTime, so
     * the width and every alpha collapse to zero outside that span.
     */
    private float envelope(float pticks) {
        // One is subtracted because the tick increments the counter before the first render.
        // Without it the envelope would start one tick late and stay offset by one tick
        // throughout.
        float t = f_107224_ - 1 + pticks;
        if (t <= 0) return 0;
        if (t < inTime) { float p = t / inTime; return p * p; }
        if (t < inTime + stayTime) return 1;
        if (t < inTime + stayTime + outTime) {
            float p = (t - inTime - stayTime) / outTime; return 1 - p * p;
        }
        return 0;
    }

    @Override
    public void m_5744_(VertexConsumer vertex, Camera camera, float pticks) {
        Vec3 pos = new Vec3(
                Mth.m_14139_(pticks, this.f_107209_, this.f_107212_),
                Mth.m_14139_(pticks, this.f_107210_, this.f_107213_),
                Mth.m_14139_(pticks, this.f_107211_, this.f_107214_));

        Vec3 b   = rayEnd.m_82492_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        double len = b.m_82553_();
        // A zero-length ray has no direction for atan2 or the normal projection. Drawing nothing
        // avoids degenerate geometry and a divide by zero in normalFromLineToPt.
        if (len < 0.0001) return;

        // The camera offset is subtracted only after the ray vector b is taken from world
        // positions. The matrix must be camera-relative, but the beam direction must not depend on
        // where the camera is.
        pos = pos.m_82546_(camera.m_90583_());

        Matrix4f mat = new Matrix4f();
        mat.translate((float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_);
        applyBeamRotation(mat, b);

        // This is the perpendicular from the camera, which is the origin after the camera offset,
        // to the beam axis. It is used to twist the beam about its own axis toward the viewer.
        Vec3 n    = normalFromLineToPt(pos, b.m_82549_(pos), Vec3.f_82478_);
        Matrix4f orient = new Matrix4f();
        applyBeamRotation(orient, b);
        Vector4f vupV   = new Vector4f(0, 0, 1, 1);
        Vector4f vleftV = new Vector4f(1, 0, 0, 1);
        orient.transform(vupV);
        orient.transform(vleftV);
        // The w divide is harmless here, because pure rotations keep w at 1.
        Vec3 vup   = new Vec3(vupV.x / vupV.w, vupV.y / vupV.w, vupV.z / vupV.w);
        Vec3 vleft = new Vec3(vleftV.x, vleftV.y, vleftV.z);

        double nLen  = n.m_82553_(), vupLen = vup.m_82553_();
        if (nLen > 1e-6 && vupLen > 1e-6) {
            // The cosine is clamped to [-1, 1] because rounding can push it slightly outside, and
            // acos would then return NaN and corrupt the matrix.
            float angle = (float) Math.acos(Math.max(-1.0, Math.min(1.0,
                    n.m_82526_(vup) / (nLen * vupLen))));
            // acos only gives the unsigned angle. The sign of the projection onto the beam's local
            // x axis picks the rotation direction.
            mat.rotateY(vleft.m_82526_(n) > 0 ? angle : -angle);
        }

        new Matrix4f(mat).rotateY((float)(Math.PI / 2));

        float p       = envelope(pticks);
        float flen    = (float) len;
        float time    = this.f_107224_ - 1 + pticks;
        // At max charge the shimmer is held at 1, so the beam is steady. Otherwise it oscillates
        // between 0.36 and 1.0.
        float shimmer = isMaxCharge ? 1.0f : (0.68f + 0.32f * Mth.m_14031_(time * 1.5f));
        float glowW   = isMaxCharge ? rayWidth * p  : rayWidth * p * 1.6f;
        float glowA   = isMaxCharge ? p : p * shimmer * 0.58f;

        // Draw order (back → front):
        // 1. Helices (background depth, spiral around centre)
        renderHelices(vertex, mat, flen, p, time, shimmer);
        // 2. Energy rings (mid layer, pulse along length)
        renderEnergyRings(vertex, mat, flen, p, time, shimmer);
        // 3. Inner coil (tight spiral near the axis)
        renderInnerCoil(vertex, mat, flen, p, time, shimmer);
        // 4. Corona (rotating spikes)
        renderCorona(vertex, mat, flen, p, time, shimmer);
    }

    // ── Helices ──────────────────────────────────────────────────────────────
    // Two spirals, half a turn apart and rotating in opposite directions,
    // that wrap around the beam axis, giving a "coiled energy" look.
    private void renderHelices(VertexConsumer v, Matrix4f mat,
                               float flen, float p, float time, float shimmer) {
        final int segments = 32;
        final int turns    = 4;
        // Orbit radius and half-thickness of each helix strand.
        float   R  = isMaxCharge ? rayWidth * 0.52f : rayWidth * 0.88f;
        float   hw = isMaxCharge ? rayWidth * 0.09f : rayWidth * 0.14f;
        // Helices are the most "background" element — deliberately dim.
        float   innerAlpha = isMaxCharge ? p * 0.18f : p * shimmer * 0.14f;
        float   outerAlpha = isMaxCharge ? p * 0.70f : p * shimmer * 0.48f;

        for (int strand = 0; strand < 2; strand++) {
            // strand 0 rotates forward, strand 1 rotates backward → double helix
            float rot         = (strand == 0) ? 0.4f : -0.4f;
            // Strand 1 starts half a turn (pi) apart from strand 0. Opposite rot signs make the
            // two strands counter-rotate over time.
            float strandPhase = strand * (float) Math.PI + time * rot;

            for (int i = 0; i < segments; i++) {
                float u0     = (float) i       / segments;
                float u1     = (float)(i + 1)  / segments;
                // theta sweeps turns full revolutions along the beam length, so a 32-segment
                // strand has 8 segments per turn whatever the beam length is. Long beams therefore
                // get coarser spirals.
                float theta0 = u0 * turns * TWO_PI + strandPhase;
                float theta1 = u1 * turns * TWO_PI + strandPhase;
                float y0 = u0 * flen, y1 = u1 * flen;

                float c0 = Mth.m_14089_(theta0), s0 = Mth.m_14031_(theta0);
                float c1 = Mth.m_14089_(theta1), s1 = Mth.m_14031_(theta1);

                // Quad strip across the helix thickness
                float ri = R - hw, ro = R + hw;
                // Vertices are emitted in winding order inner0, outer0, outer1, inner1 so each set
                // of four forms one quad. Culling is off, so either facing renders.
                v.m_252986_(mat, ri * c0, y0, ri * s0)
                 .m_85950_(beamR, beamG, beamB, innerAlpha).m_5752_();
                v.m_252986_(mat, ro * c0, y0, ro * s0)
                 .m_85950_(1f, 1f, 1f, outerAlpha).m_5752_();
                v.m_252986_(mat, ro * c1, y1, ro * s1)
                 .m_85950_(1f, 1f, 1f, outerAlpha).m_5752_();
                v.m_252986_(mat, ri * c1, y1, ri * s1)
                 .m_85950_(beamR, beamG, beamB, innerAlpha).m_5752_();
            }
        }
    }

    // ── Energy rings ─────────────────────────────────────────────────────────
    // Pulsing rings that travel down the length of the beam and fade out
    // toward both ends.
    private void renderEnergyRings(VertexConsumer v, Matrix4f mat,
                                   float flen, float p, float time, float shimmer) {
        final int   segs        = 16;
        final int   numRings    = 3;
        // rBase is the "center" radius of each ring before the pulse expands it.
        float       rBase       = isMaxCharge ? rayWidth * 0.82f : rayWidth * 1.15f;
        // Fairly tight rings look energetic and intentional.
        float       rWidth      = isMaxCharge ? rayWidth * 0.10f : rayWidth * 0.13f;
        // At normal charge the rings inherit the shimmer so they breathe with
        // the rest of the beam instead of holding a stubbornly bright alpha.
        float       alphaScale  = isMaxCharge ? 1.0f : shimmer * 0.55f;

        for (int ring = 0; ring < numRings; ring++) {
            // t walks 0→1 continuously; stagger rings so they're evenly spaced
            float t   = ((time * 0.065f) + (float) ring / numRings) % 1.0f;
            float y   = t * flen;

            // Each ring has its own independent pulse phase so they don't all
            // inflate in lockstep. The pulse is ±22% of rBase — visible without
            // warping the ring into a blob.
            float pulse = 1f + 0.22f * Mth.m_14031_(time * 3.5f + ring * 2.1f);
            float rr    = rBase * pulse;
            float ri    = rr - rWidth;
            float ro    = rr + rWidth;

            // Rings fade out toward both ends of the beam
            float distFromEdge = Math.min(t, 1 - t) * 2f;
            float ringAlpha    = p * distFromEdge * 0.55f * alphaScale;
            // Rings this faint add nothing visible under additive blending, so their 16 quads are
            // skipped.
            if (ringAlpha < 0.01f) continue;

            for (int seg = 0; seg < segs; seg++) {
                float a0 = (float) seg        / segs * TWO_PI;
                float a1 = (float)(seg + 1)   / segs * TWO_PI;
                float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
                float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);

                v.m_252986_(mat, ri * c0, y, ri * s0)
                 .m_85950_(beamR, beamG, beamB, ringAlpha * 0.35f).m_5752_();
                v.m_252986_(mat, ro * c0, y, ro * s0)
                 .m_85950_(1f, 1f, 1f, ringAlpha).m_5752_();
                v.m_252986_(mat, ro * c1, y, ro * s1)
                 .m_85950_(1f, 1f, 1f, ringAlpha).m_5752_();
                v.m_252986_(mat, ri * c1, y, ri * s1)
                 .m_85950_(beamR, beamG, beamB, ringAlpha * 0.35f).m_5752_();
            }
        }
    }

    // ── Inner coil ───────────────────────────────────────────────────────────
    // A tight high-frequency spiral close to the beam axis. Because it's thin
    // it reads like a line of tension wrapping the energy.
    private void renderInnerCoil(VertexConsumer v, Matrix4f mat,
                                 float flen, float p, float time, float shimmer) {
        final int  segments = 48;
        // More turns than the outer helices → much faster corkscrew rotation.
        // At any given time-slice the eye sees the coil spinning rapidly,
        // which sells the "fast moving energy" quality.
        final int  turns    = 8;
        // Small radius and half-width — the coil is an accent, not a silhouette.
        float  R    = isMaxCharge ? rayWidth * 0.17f : rayWidth * 0.22f;
        float  hw   = isMaxCharge ? rayWidth * 0.055f : rayWidth * 0.075f;
        // The coil is the brightest element visually.
        float  coreAlpha   = isMaxCharge ? p * 0.95f : p * shimmer * 0.38f;
        float  edgeAlpha   = isMaxCharge ? p * 0.45f : p * shimmer * 0.18f;

        float phase = time * 2.0f;

        // Forty-eight segments over 8 turns gives 6 per turn, coarser than the helices.
        for (int i = 0; i < segments; i++) {
            float u0     = (float) i       / segments;
            float u1     = (float)(i + 1)  / segments;
            float theta0 = u0 * turns * TWO_PI + phase;
            float theta1 = u1 * turns * TWO_PI + phase;
            float y0 = u0 * flen, y1 = u1 * flen;

            float c0 = Mth.m_14089_(theta0), s0 = Mth.m_14031_(theta0);
            float c1 = Mth.m_14089_(theta1), s1 = Mth.m_14031_(theta1);

            float ri = R - hw, ro = R + hw;
            // Edge uses full blue so the coil stands out from the beam colour
            v.m_252986_(mat, ri * c0, y0, ri * s0)
             .m_85950_(beamR, beamG, 1f, edgeAlpha).m_5752_();
            v.m_252986_(mat, ro * c0, y0, ro * s0)
             .m_85950_(1f, 1f, 1f, coreAlpha).m_5752_();
            v.m_252986_(mat, ro * c1, y1, ro * s1)
             .m_85950_(1f, 1f, 1f, coreAlpha).m_5752_();
            v.m_252986_(mat, ri * c1, y1, ri * s1)
             .m_85950_(beamR, beamG, 1f, edgeAlpha).m_5752_();
        }
    }

    // ── Corona ───────────────────────────────────────────────────────────────
    // Evenly-placed ring bands along the beam (and a flash at the muzzle), each
    // with a ring of tapered spikes radiating outward and slowly rotating.
    // Adjacent rings spin in opposite directions. Spikes are tapered quads:
    // wide at the base (inner radius), narrow at the tip (outer radius).
    private void renderCorona(VertexConsumer v, Matrix4f mat,
                              float flen, float p, float time, float shimmer) {
        // 5 bands spread evenly from 10% to 90% of flen.
        final int   numRings  = 5;
        // 8 spikes per band — enough to read as a starburst without clutter.
        final int   numSpikes = 8;

        float       innerR  = rayWidth * 0.88f;
        // The outer tip must be *dramatically* larger than the core
        // to read as a starburst/laser pulse rather than just a slightly longer beam.
        // The spikes reach 4–5.5× the beam width from the axis.
        float       outerR  = isMaxCharge ? rayWidth * 5.5f : rayWidth * 4.0f;
        // Base half-width of the spikes, tapering to a near-invisible tip via tipHw below.
        float       hw      = rayWidth * 0.050f;
        float       tipHw   = hw * 0.04f; // tip is near-invisible (96% taper)
        // Alpha scales with state: a dim starburst at rest, brilliant pulse at max.
        float       baseA   = isMaxCharge ? p * 0.60f : p * shimmer * 0.35f;

        for (int ring = 0; ring < numRings; ring++) {
            // Spread bands evenly along the beam
            float t   = (ring + 0.5f) / numRings;
            float y   = t * flen;

            // Alternate spin direction by ring parity; each ring also starts
            // at its own angle offset.
            float spd = (ring % 2 == 0) ? 0.20f : -0.20f;
            // The per-band offset is a fifth of a turn, so spikes on neighbouring bands do not
            // line up.
            float rot = time * spd + ring * (TWO_PI / numRings);

            for (int spike = 0; spike < numSpikes; spike++) {
                float angle = spike * TWO_PI / numSpikes + rot;
                float c     = Mth.m_14089_(angle);
                float s     = Mth.m_14031_(angle);

                // perpendicular to the spike, in the ring plane
                float wx = -s * hw;
                float wz =  c * hw;
                // tip is nearly zero-width for a clean point
                float tx = -s * tipHw;
                float tz =  c * tipHw;

                // Inner edge at innerR, outer tip at outerR
                float ix = innerR * c, iz = innerR * s;
                float ox = outerR * c, oz = outerR * s;

                // White base → fully transparent colored tip
                v.m_252986_(mat, ix - wx, y, iz - wz)
                 .m_85950_(1f, 1f, 1f, baseA).m_5752_();
                v.m_252986_(mat, ix + wx, y, iz + wz)
                 .m_85950_(1f, 1f, 1f, baseA).m_5752_();
                // The tip corners are listed in reverse order (+ before -) so the four vertices go
                // around the quad, not across it into a bow-tie.
                v.m_252986_(mat, ox + tx, y, oz + tz)
                 .m_85950_(beamR, beamG, beamB, 0f).m_5752_();
                v.m_252986_(mat, ox - tx, y, oz - tz)
                 .m_85950_(beamR, beamG, beamB, 0f).m_5752_();
            }
        }

        // ── Muzzle flash ─────────────────────────────────────────────────────
        // A short-lived spike burst at the source point (y=0) that is strongest
        // at the start and fades out over ~5 ticks.
        float flashFade = Math.max(0f, 1f - time / 5f); // fades to 0 at time 5
        float flashA    = flashFade * flashFade * (isMaxCharge ? 0.95f : 0.62f) * p;
        if (flashA > 0.005f) {
            // More spikes than the regular corona for a denser "burst" look
            final int flashSpikes = 12;
            // Flash grows outward as it fades
            float expansion = 1f - flashFade; // 0=tight, 1=open
            float flashInner = rayWidth * 0.80f;
            // The outer radius grows from 3x to 12x rayWidth as the flash fades.
            float flashOuter = rayWidth * (3.0f + expansion * 9.0f);
            // Base hw wider than regular spikes so the burst reads as energy, not lines
            float flashHw    = rayWidth * 0.08f;
            float flashTipHw = rayWidth * 0.008f; // near-zero tip

            for (int spike = 0; spike < flashSpikes; spike++) {
                float angle = spike * TWO_PI / flashSpikes;
                float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);

                float wx = -s * flashHw,    wz =  c * flashHw;
                float tx = -s * flashTipHw, tz =  c * flashTipHw;

                float ix = flashInner * c, iz = flashInner * s;
                float ox = flashOuter * c, oz = flashOuter * s;

                // White base, transparent colored tip
                v.m_252986_(mat, ix - wx, 0f, iz - wz)
                 .m_85950_(1f, 1f, 1f, flashA).m_5752_();
                v.m_252986_(mat, ix + wx, 0f, iz + wz)
                 .m_85950_(1f, 1f, 1f, flashA).m_5752_();
                v.m_252986_(mat, ox + tx, 0f, oz + tz)
                 .m_85950_(beamR, beamG, beamB, 0f).m_5752_();
                v.m_252986_(mat, ox - tx, 0f, oz - tz)
                 .m_85950_(beamR, beamG, beamB, 0f).m_5752_();
            }
        }
    }

    // ── Geometry helpers ─────────────────────────────────────────────────────

    private static void quad(VertexConsumer v, Matrix4f mat,
                             float x0, float x1, float x0b, float x1b,
                             float len, float r, float g, float b,
                             float alpha, float z) {
        // Alpha fades from the x0 edge to the x1 edge across the quad, not along its length.
        v.m_252986_(mat, x0,  0,   z).m_85950_(r, g, b, alpha).m_5752_();
        v.m_252986_(mat, x1,  0,   z).m_85950_(r, g, b, 0f   ).m_5752_();
        v.m_252986_(mat, x1b, len, z).m_85950_(r, g, b, 0f   ).m_5752_();
        v.m_252986_(mat, x0b, len, z).m_85950_(r, g, b, alpha).m_5752_();
    }

    private void renderInitialEffect(VertexConsumer v, Matrix4f mat,
                                     int ageDelay, float pticks,
                                     int effectLength, float rayLen, float effectWidth) {
        if (f_107224_ < ageDelay) return;
        // Progress is clamped to 1 once effectLength ticks have passed since ageDelay, then
        // squared for an ease-in.
        float ep = Math.min(f_107224_ - ageDelay + pticks, effectLength) / effectLength;
        ep *= ep;
        float maxBorder = rayWidth;
        // The inner edge starts at 0 and the outer edge is capped at rayWidth, so the band sweeps
        // outward and stays within the beam width.
        float xStart = Math.max(0, (maxBorder + effectWidth) * ep - effectWidth);
        float xEnd   = Math.min(maxBorder * ep + effectWidth,  maxBorder);
        v.m_252986_(mat, xStart, 0,      0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, xEnd,   0,      0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, xEnd,   rayLen, 0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, xStart, rayLen, 0).m_85950_(1,1,1,1).m_5752_();
        // Mirrored copy on the negative x side.
        v.m_252986_(mat, -xStart, 0,      0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, -xEnd,   0,      0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, -xEnd,   rayLen, 0).m_85950_(1,1,1,1).m_5752_();
        v.m_252986_(mat, -xStart, rayLen, 0).m_85950_(1,1,1,1).m_5752_();
    }

    private static void applyBeamRotation(Matrix4f mat, Vec3 dir) {
        // Yaw is taken from the x and z components. It is applied before pitch, so the order of
        // the two rotate calls matters.
        float angleY = (float) Math.atan2(dir.f_82479_, dir.f_82481_);
        // Pitch is measured from +Y, so the beam's local +Y axis ends up along dir. All layers
        // build their geometry along local Y from 0 to flen for this reason. A straight-up ray
        // gives angleX = 0.
        float angleX = (float) Math.atan2(Math.sqrt(dir.f_82479_*dir.f_82479_+dir.f_82481_*dir.f_82481_), dir.f_82480_);
        mat.rotateY(angleY);
        mat.rotateX(angleX);
    }

    private static Vec3 normalFromLineToPt(Vec3 begin, Vec3 end, Vec3 point) {
        Vec3 seg    = end.m_82546_(begin);
        Vec3 toPt   = point.m_82546_(begin);
        // t is the projection parameter along seg. seg must be non-zero, which the length check in
        // the render method guarantees.
        double t    = toPt.m_82526_(seg) / seg.m_82526_(seg);
        return point.m_82546_(begin.m_82549_(seg.m_82490_(t)));
    }

    @Override
    public ParticleRenderType m_7556_() { return ADDITIVE_BEAM; }

    /**
     * Depth writes are disabled so overlapping additive layers do not hide one another. Every
     * state change here is undone in the end method, in the reverse order.
     */
    static final ParticleRenderType ADDITIVE_BEAM = new ParticleRenderType() {
        @Override
        public void m_6505_(BufferBuilder builder, TextureManager tm) {
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.disableCull();           // double-sided quads
        RenderSystem.setShader(GameRenderer::m_172753_);
            // 770 is GL_SRC_ALPHA and 1 is GL_ONE, which gives additive blending. Colours add up,
            // so the draw order matters less than it would with normal blending, and alpha acts as
            // intensity.
            RenderSystem.blendFunc(770, 1);       // additive blending
            // The vertex format is position plus colour, with no texture or normal. Each vertex
            // therefore has to set only position and colour before it is ended.
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }
        @Override public void m_6294_(Tesselator t) {
            // The batch must be drawn before blend and depth writes are restored, or it would
            // render with the default state.
            t.m_85914_();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
        }
        @Override public String toString() { return "jujutsuslop:granite_blast_beam"; }
    };

}
