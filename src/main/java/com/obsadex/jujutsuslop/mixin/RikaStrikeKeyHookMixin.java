/*
 * Intercepts the technique key procedure for Rika strikes. RikaStrikeRules.selected yields the
 * player's strike index, or a negative number when none is selected, and any index of zero or more
 * cancels the original keypress body.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaStrikeRules;
import com.obsadex.jujutsuslop.rika.RikaStrikes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure",
        remap = false)
public class RikaStrikeKeyHookMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$strike(LevelAccessor world, double x, double y, double z,
                                     Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        int select = RikaStrikeRules.selected(player);
        if (select < 0) return;
        // Cancellation happens for every Player, client-side ones included, but
        // RikaStrikes.activate runs only for a ServerPlayer.
        ci.cancel();
        if (entity instanceof ServerPlayer serverPlayer) RikaStrikes.activate(serverPlayer, select);
    }
}
