/*
 * Skips another mod's technique key-release procedure for a server player whose persistent data
 * has the Yuta keybind flag set.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure", remap = false)
public class YutaTechniqueKeyReleaseMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$blockReleaseWhileKeybindActive(Entity entity, CallbackInfo ci) {
        // Non-player and client-side entities return early, so the procedure runs as usual.
        if (!(entity instanceof ServerPlayer player)) return;
        if (player.getPersistentData().m_128471_("jslop_yuta_keybind_active")) {
            // Cancelling at HEAD skips the whole procedure body.
            ci.cancel();
        }
    }
}
