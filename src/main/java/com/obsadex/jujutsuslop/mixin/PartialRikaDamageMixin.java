/*
 * Changes what the damage-fix procedure produces for an entity with the partial Rika appearance
 * active. Entities without it, and a null entity, run the original unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;
import com.obsadex.jujutsuslop.rika.RikaBalance;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DamageFixProcedure", remap = false)
public class PartialRikaDamageMixin {
    @WrapMethod(method = "execute")
    private static void damage(final Entity entity, final Operation<Void> original) {
        if (entity == null || !PartialRikaAppearance.active(entity)) { original.call(entity); return; }
        // The RikaBalance attack-scale modifier is removed for the original call and restored in
        // finally, so the procedure computes without that scaling and the modifier comes back even
        // if it throws.
        final AttributeModifier baseline = RikaBalance.removeAttackScale(entity);
        try { original.call(entity); } finally { RikaBalance.restoreAttackScale(entity, baseline); }
        final CompoundTag data = entity.getPersistentData();
        // Both values are halved only after the original has written them. For example, Damage 12
        // becomes 6 and knockback 1.0 becomes 0.5.
        data.m_128347_("Damage", data.m_128459_("Damage") * 0.5);
        data.m_128347_("knockback", data.m_128459_("knockback") * 0.5);
    }
}
