/*
 * Hooks JJC's Self-Embodiment of Perfection procedure. At its head the caster's yaw is stored. Its
 * addFreshEntity call is wrapped so PerfectionDomain can either skip the spawn and attach the
 * caster without hands, or attach the spawned entity after a successful add. Both paths use the
 * stored yaw.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.obsadex.jujutsuslop.mahito.PerfectionDomain;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remembers the caster's facing and lets PerfectionDomain attach to, or suppress,
 * the entity spawned by JJC's Self-Embodiment of Perfection procedure.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SelfEmbodimentOfPerfectionProcedure",
        remap = false)
public class MahitoFormationMixin {
    /**
     * Static and shared across calls. Each server-side execute with a non-null caster sets it at
     * the head, and the wrap reads it later in the same call. A client call or a null caster
     * leaves the previous value in place.
     */
    @Unique private static float jslop$castYaw;

    @Inject(method = "execute", at = @At("HEAD"))
    private static void jslop$rememberFacing(LevelAccessor world, double x, double y,
            double z, Entity caster, CallbackInfo ci) {
        if (!world.m_5776_() && caster != null) jslop$castYaw = caster.m_146908_();
    }

    @WrapOperation(
            method = "execute",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;"
                    + "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", remap = true))
    private static boolean jslop$formation(ServerLevel level, Entity hands,
            Operation<Boolean> original, LevelAccessor world, double x, double y,
            double z, Entity caster) {
        if (PerfectionDomain.suppresses(level, hands, caster)) {
            PerfectionDomain.attachWithoutHands(caster, jslop$castYaw);
            // Reports success to the procedure even though no entity was added.
            return true;
        }
        boolean added = original.call(level, hands);
        // The entity is attached only if the level accepted it.
        if (added) PerfectionDomain.attach(caster, hands, jslop$castYaw);
        return added;
    }
}
