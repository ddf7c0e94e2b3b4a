/*
 * Intercepts the write of the selected technique cost in the base technique-decision procedure.
 * Only when the selected technique number is 20, the written value is replaced by the price
 * DomainClashes.quote computes from the entity, the procedure's cost argument and the original
 * value.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes the selected-cost write for the domain technique (20) through the
 * clash pricing.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure", remap = false)
public class DomainClashCostMixin {
    /**
     * The parameters after original capture the target method's arguments in order, so their list
     * must match the signature of execute exactly.
     */
    @WrapOperation(method = "execute", at = @At(value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerSelectCurseTechniqueCost:D",
            opcode = Opcodes.PUTFIELD))
    private static void domainCost(JujutsucraftModVariables.PlayerVariables vars, double value,
            Operation<Void> original, Entity entity, boolean passive, boolean physical, double cost,
            double technique, double selected, String mode) {
        // For any other selection the base value is written as it is.
        original.call(vars, selected == 20.0 ? DomainClashes.quote(entity, cost, value) : value);
    }
}
