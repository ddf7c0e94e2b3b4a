/*
 * Moves JJC's all-direction block destruction to a portal-redirected place. The compatibility
 * layer maps the requested coordinates through a portal, if one applies. When it does, the
 * crossing is audited and the procedure runs again in the target level at the mapped position. The
 * original call at the requested coordinates is then cancelled. With no redirect, the original
 * runs unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reruns JJC's all-direction block destruction at the portal-redirected position. */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.BlockDestroyAllDirectionProcedure", remap = false)
public abstract class JjcBlockDestroyPortalMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$routeBlockDestroy(LevelAccessor world, double x, double y, double z,
                                                Entity carrier, CallbackInfo ci) {
        // The carrier entity is passed along with the world and point, so the redirect can depend
        // on which entity caused the effect.
        JjcPortalCompatibility.VirtualRedirect redirect =
                JjcPortalCompatibility.redirectLogicalEffect(world, carrier, new Vec3(x, y, z));
        // A null redirect means no portal applies, and destruction happens at the requested
        // coordinates.
        if (redirect == null) return;
        JjcPortalCompatibility.auditCoordinatePrimitive(
                carrier, redirect.level(), JjcPortalAudit.Primitive.BLOCK_OPERATION,
                "block_operation_crossed");
        // This nested execute call passes through this same hook again, now with the redirected
        // level and position.
        BlockDestroyAllDirectionProcedure.execute(redirect.level(), redirect.position().f_82479_,
                redirect.position().f_82480_, redirect.position().f_82481_, carrier);
        // Cancelling stops the original destruction, so blocks at the source position are left
        // intact.
        ci.cancel();
    }
}
