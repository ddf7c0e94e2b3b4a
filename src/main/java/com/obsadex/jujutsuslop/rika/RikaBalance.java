/*
 * Changes partial Rika stats on the server for entities that PartialRikaAppearance.active()
 * accepts. apply() gives every registered attribute the entity has a fixed-UUID -0.5
 * MULTIPLY_TOTAL modifier, except SIZE and two vanilla attributes, from which it strips that
 * modifier. It also rescales health once, ensures resistance and raises step height.
 * removeAttackScale and restoreAttackScale lift that modifier off f_22281_ and put it back,
 * handing the removed modifier between them.
 */
package com.obsadex.jujutsuslop.rika;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stat balance for partial Rika: halves most attributes, keeps her
 * resistance at a fixed level and raises her step height.
 */
public final class RikaBalance {
    /**
     * A fixed UUID keeps repeated apply() calls from stacking and lets the modifier be found and
     * removed later.
     */
    public static final UUID HALF =
        UUID.fromString("4ddc0e9e-b4e3-4340-969a-c6628e3fb91d");

    public static void apply(Entity entity) {
        if (!(entity instanceof LivingEntity living)
            || entity.m_9236_().m_5776_() || !PartialRikaAppearance.active(entity)) return;
        // Maximum read before modifiers change, for the health rescale below.
        float previousMax = living.m_21233_();
        Attribute size = JujutsucraftModAttributes.SIZE.get();
        for (Attribute attribute : ForgeRegistries.ATTRIBUTES) {
            AttributeInstance instance = living.m_21051_(attribute);
            if (attribute == size || attribute == Attributes.f_22279_ || attribute == Attributes.f_22280_) {
                if (instance != null && instance.m_22111_(HALF) != null) instance.m_22120_(HALF);
                continue;
            }
            if (instance != null && instance.m_22111_(HALF) == null) {
                instance.m_22118_(new AttributeModifier(HALF, "Partial Rika half stats", -0.5D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        // Keeps the health ratio on the first application only, e.g. previous maximum 200, new
        // 100, health 150 gives 150*100/200 = 75; the flag stops a second rescale.
        if (previousMax > living.m_21233_()
            && !entity.getPersistentData().m_128471_("jslop_partial_stats_initialized")) {
            living.m_21153_(living.m_21223_() * living.m_21233_() / previousMax);
        }
        entity.getPersistentData().m_128379_("jslop_partial_stats_initialized", true);
        MobEffectInstance resistance = living.m_21124_(MobEffects.f_19606_);
        // Replaced only when absent or at amplifier 3, with an effect of Integer.MAX_VALUE
        // duration, amplifier 1, not ambient and without visible particles.
        if (resistance == null || resistance.m_19564_() == 3) {
            living.m_21195_(MobEffects.f_19606_);
            living.m_7292_(new MobEffectInstance(
                MobEffects.f_19606_, Integer.MAX_VALUE, 1, false, false));
        }
        // Never lowers an existing step height above 2.4.
        living.m_274367_(Math.max(living.getStepHeight(), 2.4F));
    }

    /**
     * Returns the removed modifier, or null if none or the entity is not active; the caller must
     * pass it to restoreAttackScale.
     */
    public static AttributeModifier removeAttackScale(Entity entity) {
        if (!(entity instanceof LivingEntity living) || !PartialRikaAppearance.active(entity)) return null;
        AttributeInstance attribute = living.m_21051_(Attributes.f_22281_);
        AttributeModifier modifier = attribute == null ? null : attribute.m_22111_(HALF);
        if (modifier != null) attribute.m_22120_(HALF);
        return modifier;
    }

    public static void restoreAttackScale(Entity entity, AttributeModifier modifier) {
        // A null modifier restores nothing.
        if (modifier != null && entity instanceof LivingEntity living) living.m_21051_(Attributes.f_22281_).m_22118_(modifier);
    }

    private RikaBalance() {
    }
}
