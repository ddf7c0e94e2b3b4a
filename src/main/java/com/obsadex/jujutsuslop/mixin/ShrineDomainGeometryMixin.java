/*
 * Adjusts the per-tick domain procedure for the shrine. ShrineEngine.cast is called with the
 * caster before each run of the original body. While ShrineEngine.open reports the caster's shrine
 * open, every read of the global DomainExpansionRadius inside execute is replaced by a fixed
 * radius.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure", remap = false)
public class ShrineDomainGeometryMixin {
    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$center(LevelAccessor world, double x, double y, double z,
            Entity caster, CallbackInfo ci) {
        ShrineEngine.cast(caster);
    }

    // An open shrine uses its own fixed domain radius.
    @ModifyExpressionValue(method = "execute", at = @At(value = "FIELD",
            target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$MapVariables;DomainExpansionRadius:D"))
    private static double jslop$radius(double original, LevelAccessor world, double x, double y, double z,
            Entity caster) {
        // A closed shrine, or any other caster, keeps the global radius read from MapVariables.
        return ShrineEngine.open(caster) ? 22.22222222222222 : original;
    }
}
