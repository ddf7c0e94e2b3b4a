/*
 * Runs at the start of the target procedure for a mob whose current target, as returned by
 * m_5448_, is an ally. In that case the hook resets the mob's stored targeting data and skips the
 * procedure body. Non-mob sources, and mobs whose current target is null or not an ally, run the
 * procedure unchanged.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.party.PartyRelations;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.LogicAttackTargetProcedure", remap = false)
public class PartyTargetResetMixin {
    /** Clears a mob's target when that target is an ally. */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$allies(final Entity source, final CallbackInfoReturnable<Boolean> cir) {
        if (source instanceof Mob mob && mob.m_5448_() != null && PartyRelations.allied(mob, mob.m_5448_())) {
            // TARGET_UUID gets an empty string and cnt_target gets 0, then null goes to m_6710_,
            // and only after that does the procedure return false.
            mob.getPersistentData().m_128359_("TARGET_UUID", "");
            mob.getPersistentData().m_128347_("cnt_target", 0.0D);
            mob.m_6710_(null);
            cir.setReturnValue(false);
        }
    }
}
