/*
 * Keeps the domain attack-permission procedure from accepting an ally as a target. When
 * PartyRelations.allied holds for the source and target, execute returns false before its first
 * instruction runs. Other pairs run the procedure unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.party.PartyRelations;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure", remap = false)
public class PartyDomainMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$allies(final LevelAccessor world, final Entity source, final Entity target,
                                      final CallbackInfoReturnable<Boolean> cir) {
        if (PartyRelations.allied(source, target)) cir.setReturnValue(false);
    }
}
