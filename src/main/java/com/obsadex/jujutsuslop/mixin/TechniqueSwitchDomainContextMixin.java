/*
 * Wraps the two native domain procedures so that TechniqueSwitches is told a domain is running for
 * the whole native call: enterDomain comes before the call and leaveDomain after it.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.obsadex.jujutsuslop.TechniqueSwitches;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = {"net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure","net.mcreator.jujutsucraft.procedures.DomainActiveProcedure"}, remap = false)
public abstract class TechniqueSwitchDomainContextMixin {
    @WrapMethod(method = "execute")
    private static void jslop$domainScope(LevelAccessor world, double x, double y, double z, Entity entity, Operation<Void> original) { TechniqueSwitches.enterDomain(); try { original.call(world, x, y, z, entity); } finally { TechniqueSwitches.leaveDomain(); } }
}
