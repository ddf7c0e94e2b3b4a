package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.YutaDomainExecution;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the active shrine procedure with the ShrineEngine attack, unless a
 * Yuta domain execution is active for the caster.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.MalevolentShrineActiveProcedure", remap = false)
public class ShrineActiveRebuildMixin {
    /**
     * A Yuta domain execution takes precedence, leaving the original procedure in place for that
     * caster.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$replace(LevelAccessor world, Entity caster, CallbackInfo ci) {
        if (YutaDomainExecution.active(caster)) return;
        // Cancelling after the attack means the original active procedure never runs alongside
        // ShrineEngine.
        ShrineEngine.attack(caster);
        ci.cancel();
    }
}
