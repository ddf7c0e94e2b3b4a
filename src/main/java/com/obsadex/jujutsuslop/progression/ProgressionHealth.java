/*
 * Keeps a player's maximum health at an even value by maintaining one addition modifier under the
 * ROUNDING UUID. roundMaximum recomputes the value from the other modifiers and rounds the
 * sanitized result up to a multiple of two. It then stores the base-level addition needed to reach
 * that value. remove drops the modifier.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ProgressionHealth {
    public static final UUID ROUNDING = UUID.fromString("c53df6d9-a1b6-43ce-978c-b585e521a005");

    private ProgressionHealth() {}

    public static void roundMaximum(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute == null) return;

        double base = attribute.m_22115_();
        double baseMultiplier = 1.0D;
        double totalMultiplier = 1.0D;
        // Mirrors the attribute formula while skipping its own modifier: additions add to base,
        // MULTIPLY_BASE amounts sum into one factor, and each MULTIPLY_TOTAL amount multiplies the
        // total.
        for (AttributeModifier modifier : attribute.m_22122_()) {
            if (modifier.m_22209_().equals(ROUNDING)) continue;
            switch (modifier.m_22217_()) {
                case ADDITION -> base += modifier.m_22218_();
                case MULTIPLY_BASE -> baseMultiplier += modifier.m_22218_();
                case MULTIPLY_TOTAL -> totalMultiplier *= 1.0D + modifier.m_22218_();
            }
        }
        double multiplier = baseMultiplier * totalMultiplier;
        double raw = base * multiplier;
        double correction = 0.0D;
        if (Double.isFinite(raw) && Double.isFinite(multiplier) && multiplier > 0.0D) {
            float visible = (float) attribute.m_22099_().m_6740_(raw);
            double target = Math.ceil(visible / 2.0D) * 2.0D;
            // The gap is divided by the multiplier because the correction is added to the base.
            // For example, base 21 with multiplier 1.5 gives a sanitized 31.5, a target of 32, and
            // a correction of 0.5 / 1.5 ≈ 0.333. A clamped value below raw yields no correction.
            correction = Math.max(0.0D, (target - raw) / multiplier);
        }

        AttributeModifier old = attribute.m_22111_(ROUNDING);
        // An equal existing modifier is kept, so repeated calls do not remove and re-add it. Any
        // other value is replaced, and a correction near zero leaves no modifier at all.
        if (old != null && Math.abs(old.m_22218_() - correction) < 1.0E-9D) return;
        attribute.m_22120_(ROUNDING);
        if (correction > 1.0E-9D) {
            attribute.m_22118_(new AttributeModifier(ROUNDING,
                    "Jujutsu Slop whole hearts", correction, AttributeModifier.Operation.ADDITION));
        }
    }

    public static void remove(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22276_);
        if (attribute != null) attribute.m_22120_(ROUNDING);
    }
}
