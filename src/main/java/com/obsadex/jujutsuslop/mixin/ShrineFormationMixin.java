/*
 * Hooks shrine formation at two points. ShrineEngine.begin runs with the caster before the
 * procedure's body. Each entity the procedure adds through addFreshEntity is first passed to
 * ShrineEngine.anchor together with the caster.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.shrine.ShrineEngine;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.MalevolentShrineProcedure", remap = false)
public class ShrineFormationMixin {
    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$castingHeight(LevelAccessor world, double x, double y, double z,
            Entity caster, CallbackInfo ci) {
        ShrineEngine.begin(caster);
    }

    @WrapOperation(method = "execute", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", remap = true))
    private static boolean jslop$physicalAnchor(ServerLevel level, Entity shrine,
            Operation<Boolean> original, LevelAccessor world, double x, double y, double z, Entity caster) {
        // anchor runs before the entity joins the level, so whatever it sets on the shrine entity
        // is already in place when the entity is added.
        ShrineEngine.anchor(caster, shrine);
        // The original add still happens, and its result is returned unchanged.
        return original.call(level, shrine);
    }
}
