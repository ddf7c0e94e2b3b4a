/*
 * Calls TechniqueSwitches.observe for a server player both before and after the native
 * technique-switch key handler and the second-technique player tick. The player's technique state
 * is therefore sampled on each side of any change those procedures make.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.TechniqueSwitches;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {"net.mcreator.jujutsucraft.procedures.KeySwitchCursedTechniqueOnKeyPressedProcedure","net.mcreator.jujutsucraft.procedures.PlayerTickSecondTechniqueProcedure"}, remap = false)
public abstract class TechniqueSwitchNativeMixin {
    // Entities that are not a ServerPlayer, including client-side players, are ignored.
    @Inject(method = "execute", at = @At("HEAD")) private static void jslop$beforeSwitch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) { if (entity instanceof ServerPlayer p) TechniqueSwitches.observe(p); }
    // A RETURN injection runs at every return point of the target method, so the state the
    // procedure leaves behind is always seen.
    @Inject(method = "execute", at = @At("RETURN")) private static void jslop$afterSwitch(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) { if (entity instanceof ServerPlayer p) TechniqueSwitches.observe(p); }
}
