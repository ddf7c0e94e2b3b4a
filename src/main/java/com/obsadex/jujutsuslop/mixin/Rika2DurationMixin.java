package com.obsadex.jujutsuslop.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Extends the Rika 2 manifestation duration.
 *
 * Target: net.mcreator.jujutsucraft.procedures.AIRikaProcedure
 * Patches the {@code 3600.0} constant in execute() to {@code 6000.0}.
 *
 * remap=false because AIRikaProcedure is in the jujutsucraft namespace —
 * {@code @Pseudo} silently skips if the class is absent.
 */
@Pseudo
@Mixin(
    targets = "net.mcreator.jujutsucraft.procedures.AIRikaProcedure",
    remap   = false
)
public class Rika2DurationMixin {

    /**
     * Replaces every {@code 3600.0} constant in execute() with {@code 6000.0}.
     */
    @ModifyConstant(
        method   = "execute",
        constant = @Constant(doubleValue = 3600.0),
        remap    = false
    )
    private static double jslop$extendRika2Duration(double original) {
        // Returning a fixed value means any other 3600.0 double literal in execute() is also
        // raised to 6000.0, e.g. 3600 to 6000 ticks is 3 to 5 minutes at 20 ticks per second.
        return 6000.0;
    }
}
