/*
 * Only the entityiterator argument is checked; the acting entity plays no part. The flag is read
 * here but never cleared, so the skip lasts for as long as hwb_active stays set.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hollow Wicker Basket support: cancels EffectCharactorProcedure for any target
 * entity that has the "hwb_active" flag set.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EffectCharactorProcedure", remap = false)
public class HollowWickerBasketMixin {

    @Inject(
        method = "execute",
        at     = @At("HEAD"),
        remap  = false,
        cancellable = true
    )
    private static void onEffectCharactor(LevelAccessor world, Entity entity,
                                          Entity entityiterator, CallbackInfo ci) {
        // A null target falls through, so the procedure runs as usual.
        if (entityiterator != null && entityiterator.getPersistentData().m_128471_("hwb_active")) {
            ci.cancel();
        }
    }
}
