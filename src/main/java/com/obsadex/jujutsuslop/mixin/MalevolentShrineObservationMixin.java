/*
 * After each run of JJC's malevolent shrine procedure returns, passes the level and entity to
 * DomainManager. @Pseudo lets this load when the target class is absent.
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
 * Reports every server-side run of JJC's malevolent shrine procedure to DomainManager.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.MalevolentShrineProcedure", remap = false)
public class MalevolentShrineObservationMixin {
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$observeFormation(
        LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity,
        CallbackInfo ci
    ) {
        // Client worlds and null entities are skipped, so DomainManager only sees server-side
        // formations that have an entity.
        if (entity != null && world instanceof ServerLevel level) {
            DomainManager.observeMalevolentShrineFormation(level, entity);
        }
    }
}
