/*
 * Runs after the base domain-start procedure has finished and passes the user to
 * DomainClashes.observe, so tracking begins at the moment the domain starts.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers a newly started domain with clash tracking right away. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectStartedappliedProcedure", remap = false)
public class DomainClashStartMixin {
    @Inject(method = "execute", at = @At("TAIL"))
    private static void manifested(Entity user, CallbackInfo ci) {
        // Null users and entities not yet added to the world are skipped.
        if (user != null && user.isAddedToWorld()) DomainClashes.observe(user);
    }
}
