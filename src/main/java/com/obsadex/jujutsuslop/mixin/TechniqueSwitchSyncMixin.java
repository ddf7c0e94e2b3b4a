/*
 * Calls TechniqueSwitches.observe for a server player at the head of the native player-variable
 * sync, before the variables are sent.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.TechniqueSwitches;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables", remap = false)
public abstract class TechniqueSwitchSyncMixin {
    /**
     * Other entity types pass through without an observe call.
     */
    @Inject(method = "syncPlayerVariables", at = @At("HEAD")) private void jslop$actualTechnique(Entity entity, CallbackInfo ci) { if (entity instanceof ServerPlayer p) TechniqueSwitches.observe(p); }
}
