/*
 * Hooks the return of the base domain active-tick procedure. On the server only, it passes the
 * level and entity to DomainManager.observeActiveTick after the tick's own work has finished.
 */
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
 * Reports each finished server-side active tick of a domain to DomainManager.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure", remap = false)
public class DomainLifecycleObservationMixin {
    /**
     * A RETURN injection runs before each return in execute, so early exits are reported too.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$observeActiveTick(LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {
        // Client-side worlds and null entities are ignored, because observeActiveTick takes a
        // ServerLevel.
        if (entity == null || !(world instanceof ServerLevel level)) return;
        DomainManager.observeActiveTick(level, entity);
    }
}
