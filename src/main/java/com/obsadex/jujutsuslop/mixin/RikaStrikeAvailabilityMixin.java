/*
 * Runs after ChangeTechniqueTestProcedure has computed its result and forces that result to false
 * when the technique is 5 and RikaStrikeRules.strike accepts the selected slot; all other calls
 * keep the original value.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure",
        remap = false)
public class RikaStrikeAvailabilityMixin {
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true)
    private static void jslop$strikesUnlocked(LevelAccessor world, double x,
                                              double y, double z, Entity entity,
                                              double playerCT, double playerSelect,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Example: playerCT 5 with a strike slot returns false, while playerCT 4 with the same
        // slot leaves the original result alone.
        if (playerCT == 5D && RikaStrikeRules.strike(playerSelect)) {
            cir.setReturnValue(false);
        }
    }
}
