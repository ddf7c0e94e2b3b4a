/*
 * Runs a short full-screen post effect, timed from the moment trigger records a start, a world
 * origin and a screen focus. Until the first trigger, and once 0.62 seconds have passed, render
 * does nothing. Otherwise it loads the post chain once, resizes it to match the window, and gives
 * every pass depth, inverse matrices, a camera-relative origin and values taken from the CUTS
 * timeline.
 */
package com.obsadex.jujutsuslop.client.purelove;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obsadex.jujutsuslop.JujutsuSlop;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class PureLoveFrame {
    private static final ResourceLocation POST = new ResourceLocation(
            "jujutsuslop", "shaders/post/pure_love_frame.json");
    /**
     * Times in seconds that split the effect into plates; the plate index counts how many of them
     * have passed.
     */
    private static final double[] CUTS = {.10, .15, .27, .31};
    private static final double END = .62;
    private static PostChain chain;
    private static boolean failed;
    private static int width = -1;
    private static int height = -1;
    /**
     * Holds -1 until the first trigger, which keeps active false.
     */
    private static long start = -1L;
    private static Vec3 origin = Vec3.f_82478_;
    private static float[] focus = {.5F, .5F};

    private PureLoveFrame() {}

    static void trigger(Vec3 at, float[] screen) {
        start = System.nanoTime();
        origin = at;
        // A null screen position falls back to the centre of the screen.
        focus = screen != null ? screen : new float[] {.5F, .5F};
    }

    static boolean active() {
        return start >= 0 && seconds() < END;
    }

    private static double seconds() {
        return (System.nanoTime() - start) / 1_000_000_000.0;
    }

    static void render(Minecraft mc, float partial,
                       Matrix4f invProj, Matrix4f invView, int depthTex) {
        if (!active() || failed || depthTex == -1) return;
        if (chain == null) {
            try {
                chain = new PostChain(mc.m_91097_(),
                        mc.m_91098_(), mc.m_91385_(), POST);
                // Resetting the stored size forces the resize below on the new chain's first
                // frame.
                height = width = -1;
            } catch (IOException e) {
                JujutsuSlop.LOGGER.error(
                        "[JSlop] Pure Love frame unavailable: {}",
                        e.getMessage());
                // This stays set, so later calls return at once instead of retrying the load.
                failed = true;
                return;
            }
        }
        int w = mc.m_91268_().m_85441_();
        int h = mc.m_91268_().m_85442_();
        if (w != width || h != height) {
            chain.m_110025_(w, h);
            width = w;
            height = h;
        }
        double t = seconds();
        // Index of the first cut not yet reached; past the last one the effect fades out
        int plate = 0;
        while (plate < CUTS.length && t >= CUTS[plate]) plate++;
        // Plates 1 and 3 are inverted. At t = .12 one cut has passed, giving plate 1 and invert
        // true, while t = .2 gives plate 2.
        boolean invert = plate == 1 || plate == 3;
        // After the last cut, amount eases from 1 to 0 by END; at t = .465 the fraction is .5, the
        // ease gives .5, and so amount is .5.
        float amount = plate < CUTS.length ? 1
                : (float) (1 - smooth(CUTS[CUTS.length - 1], END, t));
        var cam = mc.f_91063_.m_109153_().m_90583_();
        Vec3 rel = origin.m_82546_(cam);
        for (PostPass pass : PureLovePost.passes(chain)) {
            EffectInstance e = pass.m_110074_();
            e.m_108954_("DepthSampler", () -> depthTex);
            e.m_108960_("inverseProjection").m_5679_(invProj);
            e.m_108960_("inverseModelview").m_5679_(invView);
            // Only the fractional part of the camera position is sent; for x = -2.25, floor gives
            // -3, so .75 is sent.
            e.m_108960_("camFrac").m_5889_(
                    (float) (cam.f_82479_ - Math.floor(cam.f_82479_)),
                    (float) (cam.f_82480_ - Math.floor(cam.f_82480_)),
                    (float) (cam.f_82481_ - Math.floor(cam.f_82481_)));
            e.m_108960_("origin").m_5889_((float) rel.f_82479_,
                    (float) rel.f_82480_, (float) rel.f_82481_);
            e.m_108960_("focus").m_7971_(focus[0], focus[1]);
            e.m_108960_("age").m_5985_((float) t);
            e.m_108960_("invert").m_5985_(invert ? 1F : 0F);
            e.m_108960_("amount").m_5985_(amount);
            // Each plate gets its own seed: 1.7 for plate 0 and 16.32 for plate 2.
            e.m_108960_("seed").m_5985_(plate * 7.31F + 1.7F);
        }
        RenderSystem.disableBlend();
        chain.m_110023_(partial);
        mc.m_91385_().m_83947_(false);
    }

    private static double smooth(double a, double b, double x) {
        // Turns x into a 0 to 1 fraction of the range from a to b, then applies 3t^2 - 2t^3 so the
        // curve is flat at both ends.
        double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }
}
