/*
 * Cancels the Nanami Kento AI procedure at its start for any entity whose persistent data holds
 * jslop_contract_observer, so none of that AI body runs for such an entity.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips this AI procedure for entities flagged as contract observers. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AINanamiKentoProcedure", remap = false)
public class ProgressionAssessmentObserverMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$observe(final LevelAccessor world, final double x, final double y, final double z,
                                      final Entity entity, final CallbackInfo cir) {
        // A null entity skips the flag check and runs the original procedure. The parameter is
        // named cir but is a plain CallbackInfo, because execute returns void.
        if (entity != null && entity.getPersistentData().m_128471_("jslop_contract_observer")) cir.cancel();
    }
}
