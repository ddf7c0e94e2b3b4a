/*
 * renderExtraPair moves both model arms down by DROP and apart by SPREAD, runs the supplied draw,
 * and then puts every value back, so the normal arms are unaffected.
 */
package com.obsadex.jujutsuslop.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/** The Perfect Body's second pair of arms: the model's arms, lowered and spread, drawn once more. */
public final class PerfectBodyArms {
    private static final float DROP = 4.0f, SPREAD = 0.35f;

    public static void renderExtraPair(HumanoidModel<?> model, Runnable draw) {
        ModelPart left = model.f_102812_, right = model.f_102811_;
        // The original values are saved so they can be restored afterwards.
        float ly = left.f_104201_, lz = left.f_104205_, ry = right.f_104201_, rz = right.f_104205_;
        // The left arm takes -SPREAD and the right arm takes +SPREAD, so the two move in opposite
        // directions on f_104205_.
        left.f_104201_ = ly + DROP; left.f_104205_ = lz - SPREAD;
        right.f_104201_ = ry + DROP; right.f_104205_ = rz + SPREAD;
        try {
            draw.run();
        } finally {
            // This sits in finally, so the arms are restored even if draw throws. Otherwise later
            // renders would keep the shifted pose.
            left.f_104201_ = ly; left.f_104205_ = lz;
            right.f_104201_ = ry; right.f_104205_ = rz;
        }
    }

    private PerfectBodyArms() {}
}
