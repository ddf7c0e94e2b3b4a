/*
 * Freezes entities marked with the persistent flag jslop_presence_dormant while they are in a
 * mission instance dimension, by cancelling their per-tick update; the entity stays in the level
 * but does not act.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.progression.MissionInstances;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ProgressionDormantPresenceMixin {
    @Inject(method = "tickNonPassenger", at = @At("HEAD"), cancellable = true)
    private void jslop$dormant(Entity entity, CallbackInfo ci) {
        // Both conditions are required, so a marked entity ticks normally outside mission
        // instances.
        if (entity.getPersistentData().m_128471_("jslop_presence_dormant")
            && MissionInstances.isInstance(entity.m_9236_().m_46472_())) ci.cancel();
    }
}
