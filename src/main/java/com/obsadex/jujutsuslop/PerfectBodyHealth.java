/*
 * Recomputes one MULTIPLY_TOTAL modifier, keyed by a fixed UUID, from the player's perfect_body
 * flag and progression values. It changes the attribute only when the computed amount differs from
 * the modifier already present, so repeated calls with unchanged inputs do nothing.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.progression.PlayerProgression;
import com.obsadex.jujutsuslop.progression.ProgressionHealth;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Applies the Perfect Body max-health multiplier (+25% by default). */
public final class PerfectBodyHealth {
    private static final UUID MODIFIER = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");

    public static void apply(ServerPlayer player) {
        AttributeInstance max =
                player.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        // Zero means no modifier: without the perfect_body flag, any old modifier is removed and
        // nothing new is added.
        double amount = 0;
        if (player.getPersistentData().m_128471_("perfect_body")) {
            amount = 0.25;
            double finger = PlayerProgression.fingerHealthBonus(player);
            // The flat 0.25 gives way to a computed fraction only when there is a sukuna_effect
            // level or a finger bonus.
            if (PlayerProgression.effectLevel(player, "sukuna_effect") > 0 || finger > 0) {
                double base = max.m_22115_();
                // Sums the ADDITION modifiers except ROUNDING; this class's own modifier is
                // MULTIPLY_TOTAL, so it never feeds back into base.
                for (AttributeModifier m : max.m_22122_()) {
                    if (m.m_22217_() == AttributeModifier.Operation.ADDITION
                            && !m.m_22209_().equals(ProgressionHealth.ROUNDING))
                        base += m.m_22218_();
                }
                MobEffectInstance buff = player.m_21124_(MobEffects.f_19616_);
                double buffHp = buff == null ? 0 : 4.0 * (buff.m_19564_() + 1);
                // The boost is subtracted only when its m_19564_ value is exactly 9, which makes
                // buffHp 40.
                double withoutBuff = base - (buff != null && buff.m_19564_() == 9 ? buffHp : 0);
                // Body: ×1.25 over the health without finger bonus and health boost, plus at
                // least 40 (or the health boost itself when it exceeds 60).
                double fingers = base - finger;
                // Example with base 60, finger 10 and no boost: fingers is 50 and body is (50 − 0
                // + 40) × 1.25 = 112.5. That gives amount 112.5 / 60 − 1 = 0.875, which scales 60
                // up to 112.5.
                double body = (fingers - buffHp + Math.max(40, buffHp > 60 ? buffHp : 0)) * 1.25;
                // Guards the division; when base is 0 or below, amount stays 0.25.
                if (base > 0) {
                    amount = Math.max(withoutBuff, body) / base - 1.0;
                }
            }
        }
        AttributeModifier old = max.m_22111_(MODIFIER);
        // Skipping an unchanged amount avoids removing and re-adding the modifier on every call;
        // the 1e-9 tolerance absorbs floating-point noise.
        if (old != null && Math.abs(old.m_22218_() - amount) < 1e-9) return;
        max.m_22120_(MODIFIER);
        if (Math.abs(amount) > 1e-9) {
            max.m_22125_(new AttributeModifier(
                    MODIFIER, "perfect_body_bonus", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private PerfectBodyHealth() {}
}
