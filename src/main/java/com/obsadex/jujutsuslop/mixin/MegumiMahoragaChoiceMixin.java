/*
 * Makes the Megumi AI procedure read one Ten Shadows entry differently for entities that
 * MegumiSummonRules.allowed rejects. Every CompoundTag.getDouble call inside its execute method
 * goes through this wrapper, but only reads of the key TenShadowsTechnique14 are changed; every
 * other key is read normally.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.MegumiSummonRules;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AIFushiguroMegumiProcedure", remap = false)
public class MegumiMahoragaChoiceMixin {
    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;getDouble(Ljava/lang/String;)D",
            remap = true))
    private static double jslop$availability(final CompoundTag entityData, final String key,
                                              final Operation<Double> original,
                                              final LevelAccessor world,
                                              final double x, final double y, final double z,
                                              final Entity entity) {
        // A rejected entity reads -1 here instead of the stored number. An allowed entity, or any
        // other key, falls through to the real read below.
        if (key.equals("TenShadowsTechnique14") && !MegumiSummonRules.allowed(entity)) return -1.0D;
        return original.call(entityData, key);
    }
}
