/*
 * Before the native first flying-attack AI runs, passes the entity and 50 to
 * CsmAutoReturnHandler.recallIfNaturalReturnDue. A true result cancels the native AI for that
 * tick, and a false one lets it run unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.csm.CsmAutoReturnHandler;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Uses the custom recall instead of the native flying-attack AI once its natural return is due. */
@Mixin(targets="net.mcreator.jujutsucraft.procedures.AICursedSpiritsFlyingAttackProcedure",remap=false)
public class CsmFlyingAutoReturnMixin {
    @Inject(method="execute",at=@At("HEAD"),cancellable=true,remap=false)
    private static void jslop$useCustomRecallAtNaturalReturn(LevelAccessor world,double x,double y,double z,Entity entity,CallbackInfo ci) {
        // The sibling hook on the second flying-attack AI passes 40 here instead.
        if(CsmAutoReturnHandler.recallIfNaturalReturnDue(entity,50)) ci.cancel();
    }
}
