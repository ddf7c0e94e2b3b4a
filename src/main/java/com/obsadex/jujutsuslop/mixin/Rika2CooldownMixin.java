package com.obsadex.jujutsuslop.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Extends the Rika 2 cooldown applied when a Rika 2 entity dies.
 *
 * Target: net.mcreator.jujutsucraft.procedures.DieRikaProcedure
 * Patches the {@code 3600.0} constant in execute() to {@code 6000.0}.
 *
 * remap=false because DieRikaProcedure is in the jujutsucraft namespace —
 * {@code @Pseudo} silently skips if the class is absent.
 */
@Pseudo
@Mixin(
    targets = "net.mcreator.jujutsucraft.procedures.DieRikaProcedure",
    remap   = false
)
public class Rika2CooldownMixin {

    /**
     * Replaces the {@code 3600.0} cooldown constant in execute().
     */
    @ModifyConstant(
        method   = "execute",
        constant = @Constant(doubleValue = 3600.0),
        remap    = false
    )
    private static double jslop$extendRika2Cooldown(double original) {
        // The original value is ignored, so every 3600.0 double literal in execute() becomes
        // 6000.0, not just the cooldown one; 3600 to 6000 ticks is 3 to 5 minutes at 20 ticks per
        // second.
        return 6000.0;
    }
}
