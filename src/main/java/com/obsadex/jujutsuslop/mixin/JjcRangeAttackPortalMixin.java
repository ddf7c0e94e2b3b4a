/*
 * At the head of JJC's range-attack procedure, asks JjcPortalCompatibility whether the effect
 * point maps across a managed portal. If it does, the effect is audited, the same procedure is
 * called again with the destination level and transformed coordinates, and the original call is
 * cancelled. @Pseudo lets this load without the target class; priority 900 is below the default.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reruns JJC's range-attack procedure at the portal-transformed position when the
 * effect crosses a managed portal, and skips the original call.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.RangeAttackProcedure",
        remap = false, priority = 900)
public abstract class JjcRangeAttackPortalMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$routeRangeAttack(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci) {
        // A null redirect leaves the attack to run where it was aimed.
        JjcPortalCompatibility.VirtualRedirect redirect = JjcPortalCompatibility
                .redirectLogicalEffect(world, entity, new Vec3(x, y, z));
        if (redirect == null) {
            return;
        }
        JjcPortalCompatibility.auditLogicalEffect(entity, redirect.level());
        // This re-entrant call reaches this injector again. Whether it is redirected a second time
        // depends on redirectLogicalEffect for the new level and position.
        RangeAttackProcedure.execute(
                redirect.level(),
                redirect.position().f_82479_,
                redirect.position().f_82480_,
                redirect.position().f_82481_,
                entity);
        // The original run at the source coordinates is skipped, so the attack happens only once.
        ci.cancel();
    }
}
