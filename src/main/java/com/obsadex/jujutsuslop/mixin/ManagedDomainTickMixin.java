/*
 * At the head of JJC's active-domain tick, hands the tick to DomainManager when the entity's UUID
 * is registered as a transferred managed domain on this server. JJC's own tick is then cancelled.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.DomainManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * For domains transferred to the managed boundary, DomainManager ticks the domain in place of
 * JJC's active-domain tick procedure. Other domains are left untouched.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure", remap = false)
public class ManagedDomainTickMixin {
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$tickManagedDomain(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // Client worlds, null entities and unregistered UUIDs fall through, so JJC ticks them
        // unchanged. The lookup is keyed by the server (m_7654_) and the entity's UUID (m_20148_).
        if (!(world instanceof ServerLevel level)
                || entity == null
                || !DomainManager.isTransferredManagedDomain(
                    level.m_7654_(),
                    entity.m_20148_()
                )) {
            return;
        }

        DomainManager.tickTransferredManagedDomain(level, entity);
        // DomainManager has already ticked this domain, so cancelling stops JJC from ticking it a
        // second time.
        ci.cancel();
    }
}
