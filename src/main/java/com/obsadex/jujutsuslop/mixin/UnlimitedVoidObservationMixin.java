/*
 * After the native Unlimited Void procedure returns, passes the server level and entity to
 * DomainManager.observeUnlimitedVoidFormation, so each completed run on the server is reported.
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

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.UnlimitedVoidProcedure", remap = false)
public class UnlimitedVoidObservationMixin {
    /**
     * The RETURN point runs after the native procedure's own work; null entities and non-server
     * levels are ignored.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$observeFormation(LevelAccessor world, double x, double y, double z, Entity entity,
                                               CallbackInfo ci) {
        if (entity != null && world instanceof ServerLevel level) {
            DomainManager.observeUnlimitedVoidFormation(level, entity);
        }
    }
}
