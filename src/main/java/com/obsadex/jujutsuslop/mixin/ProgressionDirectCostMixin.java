/*
 * Makes key-press technique procedures see the player's cursed power divided by their cost factor
 * and stores any new value multiplied back by it. The net effect is that an amount spent is scaled
 * by the factor. Example: with power 100 and factor 2, the procedure sees 50, subtracts 20 and
 * writes 30, which is stored as 60, so 40 was actually spent.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Scales the cursed power read and spent by key-press techniques with the player's cost factor. */
@Mixin(targets = {
    "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure",
    "net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure"
}, remap = false)
public abstract class ProgressionDirectCostMixin {
    // The wildcard method matches every read of PlayerCursePower anywhere in both procedures, and
    // each of those reads is divided by the factor.
    @WrapOperation(method = "*",
        at = @At(value = "FIELD",
                 target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                 opcode = Opcodes.GETFIELD))
    private static double jslop$available(JujutsucraftModVariables.PlayerVariables vars,
        Operation<Double> original, @Local(argsOnly = true) Entity entity) {
        return original.call(vars) / PlayerProgression.costFactor(entity);
    }

    // Each write of PlayerCursePower in those procedures is multiplied by the same factor, undoing
    // the division on the unspent part.
    @WrapOperation(method = "*",
        at = @At(value = "FIELD",
                 target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerCursePower:D",
                 opcode = Opcodes.PUTFIELD))
    private static void jslop$spend(JujutsucraftModVariables.PlayerVariables vars, double value,
        Operation<Void> original, @Local(argsOnly = true) Entity entity) {
        original.call(vars, value * PlayerProgression.costFactor(entity));
    }
}
