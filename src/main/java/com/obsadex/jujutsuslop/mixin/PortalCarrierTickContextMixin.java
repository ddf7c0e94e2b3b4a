/*
 * Brackets each non-passenger entity tick on a ServerLevel with PortalCarrierExecution.enter and
 * exit, so that context is open for that entity's tick and closed once the tick returns.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.PortalCarrierExecution;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class PortalCarrierTickContextMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"))
    private void jslop$openCarrierContext(final Entity entity, final CallbackInfo ci) {
        PortalCarrierExecution.enter(entity);
    }

    /**
     * A RETURN injection fires only on normal returns, so if the tick throws, exit is not called
     * from here.
     */
    @Inject(method = "tickNonPassenger", at = @At("RETURN"))
    private void jslop$closeCarrierContext(final Entity entity, final CallbackInfo ci) {
        PortalCarrierExecution.exit();
    }
}
