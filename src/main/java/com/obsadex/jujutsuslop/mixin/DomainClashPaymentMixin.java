/*
 * Wraps the whole base technique-start procedure. When clashes are enabled and technique 20 is
 * selected, it stores the cursed power lost during the call in the entity's persistent data under
 * jslop_domain_paid.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.domain.clash.DomainClashes;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

/** Records how much cursed power starting a domain actually consumed. */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure", remap = false)
public class DomainClashPaymentMixin {
    @WrapMethod(method = "execute")
    private static void receipt(LevelAccessor world, double x, double y, double z, Entity training, Operation<Void> original) {
        // An entity without the player-variables capability gives null vars, which turns the
        // receipt off.
        var vars = training == null ? null : training.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        boolean domain = DomainClashes.enabled(training) && vars != null && vars.PlayerSelectCurseTechnique == 20.0;
        double before = vars == null ? 0 : vars.PlayerCursePower;
        // The old receipt is removed first, so a value from an earlier start never survives this
        // call.
        if (domain) training.getPersistentData().m_128473_("jslop_domain_paid");
        original.call(world, x, y, z, training);
        // Example: 1000 power before and 600 after stores 400, and a gain during the call is
        // stored as 0. The domain decision was made before the call, so a selection change inside
        // it does not matter.
        if (domain) training.getPersistentData().m_128347_("jslop_domain_paid", Math.max(0, before - vars.PlayerCursePower));
    }
}
