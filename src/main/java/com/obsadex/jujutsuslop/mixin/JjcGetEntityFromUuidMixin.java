/*
 * Extends JJC's entity-by-UUID lookup. After the procedure returns, an empty result is replaced by
 * an entity that DomainEntityOwnerResolver finds across levels. Lookups made from the AI
 * projection sorcery procedure keep JJC's own result.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.DomainEntityOwnerResolver;
import com.obsadex.jujutsuslop.domain.spatial.JjcPortalAudit;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When JJC's UUID lookup finds nothing, resolve the UUID across levels instead.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure", remap = false)
public abstract class JjcGetEntityFromUuidMixin {

    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, remap = false)
    private static void jslop$resolveDomainOwner(
            LevelAccessor world,
            String uuid,
            CallbackInfoReturnable<Entity> cir
    ) {
        // A non-null result from JJC stands, so the cross-level search runs only on a miss.
        if (cir.getReturnValue() != null) {
            return;
        }
        // Lookups made by AI projection sorcery keep JJC's own result.
        if (JjcPortalAudit.hasCaller("net.mcreator.jujutsucraft.procedures.AIProjectionSorceryProcedure")) {
            return;
        }

        Entity owner = DomainEntityOwnerResolver.resolveAcrossLevels(world, uuid);
        // If the resolver also finds nothing, the null return stays as JJC produced it.
        if (owner != null) {
            cir.setReturnValue(owner);
        }
    }
}
