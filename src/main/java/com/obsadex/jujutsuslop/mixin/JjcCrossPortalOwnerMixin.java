/*
 * Extends JJC's UUID-to-entity lookup. When the lookup returns nothing, a portal avatar can stand
 * in for the owner. This applies only to the portal carrier currently executing.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.PortalCarrierExecution;
import com.obsadex.jujutsuslop.domain.spatial.PortalOwnerAvatar;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When JJC's owner lookup finds nothing, resolves the owner as a portal avatar,
 * but only for the current carrier in the same level whose OWNER_UUID matches.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure", remap = false)
public abstract class JjcCrossPortalOwnerMixin {

    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void jslop$resolveCrossPortalOwner(LevelAccessor world, String uuid,
                                                      CallbackInfoReturnable<Entity> cir) {
        // It runs at return, so a real entity found by JJC always wins; only empty results on a
        // server level are considered.
        if (cir.getReturnValue() != null || !(world instanceof ServerLevel destination)) return;
        Entity carrier = PortalCarrierExecution.current();
        // All three must hold: a carrier is executing, it is in the lookup's level, and its stored
        // OWNER_UUID equals the requested UUID. This keeps avatars from answering unrelated
        // lookups.
        if (carrier == null || carrier.m_9236_() != destination
                || !uuid.equals(carrier.getPersistentData().m_128461_("OWNER_UUID"))) return;
        Entity avatar = PortalOwnerAvatar.resolve(destination, uuid, carrier);
        // If no avatar resolves, the original null result is kept.
        if (avatar != null) cir.setReturnValue(avatar);
    }
}
