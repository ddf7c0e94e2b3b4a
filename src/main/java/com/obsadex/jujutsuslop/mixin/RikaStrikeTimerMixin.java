/*
 * Replaces the cooldown text returned by OCoolTimeSelectingProcedure with the remaining time of
 * the player's selected strike; when no strike is selected the original string stays.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.OCoolTimeSelectingProcedure",
        remap = false)
public class RikaStrikeTimerMixin {
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true)
    private static void jslop$strikeTimer(Entity entity,
                                          CallbackInfoReturnable<String> cir) {
        if (!(entity instanceof Player player)) return;
        int select = RikaStrikeRules.selected(player);
        if (select < 0) return;
        long ticks = RikaStrikeRules.remaining(player, select);
        // Ticks become whole seconds, rounded up at 20 per second: 45 ticks gives 2.25 and shows
        // "3", 20 shows "1", and zero or less shows an empty string.
        cir.setReturnValue(ticks > 0 ? Long.toString((long) Math.ceil(ticks / 20D)) : "");
    }
}
