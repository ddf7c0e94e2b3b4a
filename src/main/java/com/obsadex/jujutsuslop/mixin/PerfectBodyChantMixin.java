/*
 * Lets PerfectBodyRules change every CompoundTag.putDouble made by the Blue, Red and Hollow Purple
 * technique procedures. Each write is intercepted, and the value actually passed on becomes
 * chantIncrement(entity, key, value, current). Here current comes from m_128459_ on the same tag
 * and key, taken before the original write happens.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.PerfectBodyRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.TechniqueBlueProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure",
        "net.mcreator.jujutsucraft.procedures.HollowPurpleProcedure"
}, remap = false)
public class PerfectBodyChantMixin {
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V",
            remap = true))
    private static void jslop$chant(final CompoundTag data, final String key, final double value,
                                    final Operation<Void> original,
                                    final LevelAccessor world, final double x, final double y,
                                    final double z, final Entity entity) {
        // chantIncrement receives every key these procedures write, not only chant keys, so it has
        // to return value unchanged for keys it does not handle, or those writes change too.
        original.call(data, key, PerfectBodyRules.chantIncrement(entity, key, value, data.m_128459_(key)));
    }
}
