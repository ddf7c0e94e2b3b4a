package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.csm.CsmDefensiveClones;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the Grade 37 death procedure when the dying entity is a defensive clone proxy,
 * so proxies leave no death drops. Every other death runs the procedure unchanged.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.entity.CursedSpiritGrade37Entity", remap = false)
public abstract class CsmArmouryCloneMixin {

    @WrapOperation(method = {"die(Lnet/minecraft/world/damagesource/DamageSource;)V",
                             "m_6667_(Lnet/minecraft/world/damagesource/DamageSource;)V"},
                   remap = false,
                   at = @At(value = "INVOKE",
                            target = "Lnet/mcreator/jujutsucraft/procedures/CursedSpiritGrade37EntityDiesProcedure;"
                                   + "execute(Lnet/minecraft/world/level/LevelAccessor;DDD)V"))
    private void jslop$noProxyLoot(
            LevelAccessor world, double x, double y, double z, Operation<Void> impl) {
        // Cast through Object because the mixin class itself is not the entity type at compile
        // time.
        if (!CsmDefensiveClones.isProxy((Entity) (Object) this)) impl.call(world, x, y, z);
    }
}
