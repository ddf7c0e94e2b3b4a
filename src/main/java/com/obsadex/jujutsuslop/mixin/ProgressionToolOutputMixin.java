/*
 * Replaces each read of PlayerLevel inside CursedTechniquePotionExpiresProcedure.execute. When
 * PlayerProgression is enabled for the procedure's entity, the value comes from
 * PlayerProgression.trainedLevel. Otherwise the field is read as before.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.progression.PlayerProgression;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Uses the trained level instead of PlayerLevel when progression is enabled. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniquePotionExpiresProcedure", remap = false)
public abstract class ProgressionToolOutputMixin {

    @WrapOperation(
        method = "execute",
        at = @At(
            value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;PlayerLevel:D"
        )
    )
    private static double jslop$toolOutput(
        JujutsucraftModVariables.PlayerVariables variables,
        Operation<Double> original,
        @Local(argsOnly = true) Entity entity
    ) {
        // The trained level stands in for the field only in what this read returns. PlayerLevel
        // itself is not written here.
        if (PlayerProgression.enabled(entity)) {
            return PlayerProgression.trainedLevel((Player) entity, 1);
        }
        return original.call(variables);
    }
}
