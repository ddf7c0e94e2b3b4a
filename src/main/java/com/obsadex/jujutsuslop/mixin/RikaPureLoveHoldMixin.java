/*
 * Wraps every CompoundTag.getBoolean call inside AIRika3Procedure.execute. A PRESS_Z read returns
 * true only when the stored flag is true and the same tag's skill is exactly 515.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIRika3Procedure", remap = false)
public class RikaPureLoveHoldMixin {
    @WrapOperation(method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;getBoolean(Ljava/lang/String;)Z",
                    remap = true))
    private static boolean jslop$holdOnlyPureLove(CompoundTag tag, String key,
                                                  Operation<Boolean> original) {
        // Example: PRESS_Z true with skill 510 yields false, and with skill 515 it yields true;
        // any other key returns the original value.
        return original.call(tag, key)
                && (!"PRESS_Z".equals(key) || tag.m_128459_("skill") == 515.0D);
    }
}
