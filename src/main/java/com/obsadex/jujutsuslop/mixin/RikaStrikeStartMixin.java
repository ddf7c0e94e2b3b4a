/*
 * Vetoes LogicStartProcedure for a player whose selected strike RikaStrikeRules.blocked reports as
 * blocked, by turning a true result into false.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicStartProcedure", remap = false)
public class RikaStrikeStartMixin {
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true)
    private static void jslop$strikeGate(Entity entity,
                                         CallbackInfoReturnable<Boolean> cir) {
        // Only a true result from a player is examined, so this can refuse a start but never allow
        // one the original refused; a negative selection leaves the result untouched.
        if (!cir.getReturnValueZ() || !(entity instanceof Player player)) return;
        int select = RikaStrikeRules.selected(player);
        if (select >= 0 && RikaStrikeRules.blocked(player, select)) cir.setReturnValue(false);
    }
}
