/*
 * Marks the four domain-expansion procedures as domain edits for MissionObjectiveProtection while
 * their execute bodies run. Each call is bracketed by enterDomainEdit and leaveDomainEdit through
 * try/finally, so every enter is matched by a leave even if the procedure throws.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.progression.MissionObjectiveProtection;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure",
        "net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure",
        "net.mcreator.jujutsucraft.procedures.AIDomainExpansionEntityProcedure",
        "net.mcreator.jujutsucraft.procedures.DomainExpansionEffectExpiresProcedure"
}, remap = false)
public abstract class MissionDomainTerrainMixin {
    // All four targets must share the signature execute(LevelAccessor, double, double, double,
    // Entity) for this single wrapper to match. The entity is forwarded to the original unchanged.
    @WrapMethod(method = "execute")
    private static void terrain(final LevelAccessor world, final double x, final double y, final double z,
                                final Entity entity, final Operation<Void> original) {
        MissionObjectiveProtection.enterDomainEdit();
        try { original.call(world, x, y, z, entity); }
        finally { MissionObjectiveProtection.leaveDomainEdit(); }
    }
}
