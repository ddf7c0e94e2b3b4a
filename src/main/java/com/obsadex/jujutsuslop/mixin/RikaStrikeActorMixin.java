/*
 * Skips AIRikaProcedure.execute entirely for an entity while RikaStrikes.performing reports true
 * for it; every other call runs the original unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaStrikes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIRikaProcedure", remap = false)
public class RikaStrikeActorMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$performOnly(LevelAccessor world, double x, double y, double z,
                                          Entity entity, CallbackInfo ci) {
        // Checked on each call, so the original procedure resumes as soon as performing turns
        // false.
        if (RikaStrikes.performing(entity)) ci.cancel();
    }
}
