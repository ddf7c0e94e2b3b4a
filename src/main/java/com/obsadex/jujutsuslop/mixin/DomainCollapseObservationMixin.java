package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.DomainManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports a domain's collapse before the base expiry procedure runs on the
 * server. A forced test domain is kept alive instead and the procedure skipped.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure", remap = false)
public class DomainCollapseObservationMixin {
    /**
     * Runs only on the server, and for a null entity it leaves the procedure to run.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true,
            remap = false)
    private static void jslop$observeCollapse(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null || !(world instanceof ServerLevel level)) return;
        // A forced test domain cancels the expiry, so no collapse is reported for it.
        if (DomainManager.maintainForcedTestDomain(entity)) {
            ci.cancel();
            return;
        }
        // Reported before the base procedure removes the domain state, so the observer still sees
        // it.
        DomainManager.observeCollapse(level, entity, "effect_expired");
    }
}
