/*
 * Opens a PerfectionDomain session for the caster at the start of JJC's domain-expansion battle
 * procedure and closes it at the procedure's return, both only on the server. Every return from
 * placeBlockSafe in between is passed to PerfectionDomain.placed.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.mahito.PerfectionDomain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets JJC's domain-expansion procedure on the server so that the blocks it
 * places are reported to PerfectionDomain.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure", remap = false)
public class MahitoBoundaryMixin {
    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$begin(LevelAccessor w, double x, double y, double z, Entity e,
            CallbackInfo ci) {
        // m_5776_ is the client-side check. begin and end use the same test so the two calls stay
        // paired.
        if (!w.m_5776_()) PerfectionDomain.begin(e);
    }

    @Inject(method = "execute", at = @At("RETURN"))
    private static void jslop$end(LevelAccessor w, double x, double y, double z, Entity e,
            CallbackInfo ci) {
        if (!w.m_5776_()) PerfectionDomain.end();
    }

    @Inject(method = "placeBlockSafe", at = @At("RETURN"))
    private static void jslop$placed(LevelAccessor w, BlockPos p, String b, CallbackInfo ci) {
        // This call has no side check and does not depend on an open session; any filtering is
        // left to PerfectionDomain.placed.
        PerfectionDomain.placed(w, p);
    }
}
