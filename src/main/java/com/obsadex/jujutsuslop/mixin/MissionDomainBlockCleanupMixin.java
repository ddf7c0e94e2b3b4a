/*
 * Wraps the whole execute method of the barrier-tick and domain-tick procedures, so
 * MissionObjectiveProtection treats the block edits they make as domain edits. enterDomainEdit
 * runs before the original body, and leaveDomainEdit runs in a finally block, so the marker is
 * cleared even when the procedure throws.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.progression.MissionObjectiveProtection;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.JujutsuBarrierUpdateTickProcedure",
        "net.mcreator.jujutsucraft.procedures.DomainOnTickUpdateProcedure"
}, remap = false)
public abstract class MissionDomainBlockCleanupMixin {
    // One wrapper serves both target classes, so each must have a static execute(LevelAccessor,
    // double, double, double) for it to apply.
    @WrapMethod(method = "execute")
    private static void cleanup(final LevelAccessor world, final double x, final double y, final double z,
                                final Operation<Void> original) {
        MissionObjectiveProtection.enterDomainEdit();
        try { original.call(world, x, y, z); }
        finally { MissionObjectiveProtection.leaveDomainEdit(); }
    }
}
