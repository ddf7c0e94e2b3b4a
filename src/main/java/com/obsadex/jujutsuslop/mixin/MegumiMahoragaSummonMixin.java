/*
 * Runs before the summon procedure's own body, and MegumiSummonRules.allowed decides whether that
 * body runs at all. For a rejected entity, the hook resets the summon-related state and then
 * cancels, so no part of the original procedure executes.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.MegumiSummonRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Any entity not allowed to summon Mahoraga has the shared summon state cleared and the summon
 * procedure cancelled at its start.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SummonMahoragaProcedure", remap = false)
public class MegumiMahoragaSummonMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void jslop$permission(final LevelAccessor world, final double x, final double y, final double z,
                                         final Entity entity, final CallbackInfo ci) {
        // Allowed entities return here, and the original procedure runs untouched. Everything
        // below runs only for rejected entities, and the cast to LivingEntity there means this
        // procedure must be reached with a living entity.
        if (MegumiSummonRules.allowed(entity)) return;
        ((LivingEntity) entity).m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        entity.getPersistentData().m_128347_("skill", 0D);
        entity.getPersistentData().m_128379_("flag_mahoraga", false);
        // ResetCounterProcedure runs after skill is reset to 0 and flag_mahoraga to false, and
        // before the cancel, so it sees the reset values.
        ResetCounterProcedure.execute(entity);
        ci.cancel();
    }
}
