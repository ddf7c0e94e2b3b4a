/*
 * Runs after the native technique-start procedure returns and overwrites used_technique_cost for
 * entities carrying an unfinished jslop_csm_cast tag: a server player gets the tag's paid value,
 * any other entity gets zero. Entities without the tag keep whatever cost the native code set.
 */
package com.obsadex.jujutsuslop.mixin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.CursedTechniqueEffectStartedappliedProcedure", remap = false)
public abstract class CsmCastCostMixin {
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void paidRefundOnly(Entity entity, CallbackInfo ci) {
        if (entity == null || !entity.getPersistentData().m_128441_("jslop_csm_cast")) return;
        CompoundTag cast = entity.getPersistentData().m_128469_("jslop_csm_cast");
        // A missing finished flag reads as false, so a cast tag without it still counts as
        // unfinished.
        if (!cast.m_128471_("finished"))
            entity.getPersistentData().m_128347_("used_technique_cost", entity instanceof ServerPlayer ? cast.m_128459_("paid") : 0.0D);
    }
}
