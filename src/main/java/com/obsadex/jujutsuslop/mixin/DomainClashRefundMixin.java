/*
 * Replaces each 200.0 constant in the base barrier-creation procedure with what
 * DomainClashes.refund returns for the user, given 200.0 as the base value.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** The barrier procedure's 200 refund is decided by the clash rules. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure", remap = false)
public class DomainClashRefundMixin {
    @ModifyConstant(method = "execute", constant = @Constant(doubleValue = 200.0))
    private static double refund(double value, LevelAccessor world, double x, double y, double z, Entity user) {
        // No ordinal is set, so every double 200.0 literal in execute is routed here, whatever it
        // is used for.
        return DomainClashes.refund(user, value);
    }
}
