package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.AbilityScanHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap is off because the target class is looked up by its plain name, not a mapped one.
 */
@Mixin(
    targets = "net.mcreator.jujutsucraft.procedures.ChangeTechniqueTest2Procedure",
    remap = false
)
public class AbilityTestMixin {

    /**
     * Inserted at the RETURN of execute(LevelAccessor, double x, double y, double z,
     * Entity entity, double playerCT, double playerSelect).
     *
     * While AbilityScanHandler is permissive, the result is forced to false.
     */
    @Inject(method = "execute",
            at = @At("RETURN"),
            cancellable = true,
            remap = false)
    private static void forcePassOnPermissiveScan(
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            double playerCT,
            double rayResultSelect,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Runs after the procedure has computed its result and only overrides it while scanning is
        // permissive; otherwise the original result stands.
        if (AbilityScanHandler.isPermissive()) {
            cir.setReturnValue(false);
        }
    }
}
