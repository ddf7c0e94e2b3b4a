/*
 * Hooks Entity.teleportTo(x, y, z) for server players. When the portal compatibility layer finds a
 * relocation for the target point, that relocation replaces the plain teleport.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirects player teleports through portals when the portal compatibility
 * layer resolves a relocation for them.
 */
@Mixin(Entity.class)
public abstract class JjcEntityRelocationPortalMixin {

    @Inject(method = "teleportTo(DDD)V", at = @At("HEAD"), cancellable = true)
    private void jslop$redirectJjcEntityTeleport(double x, double y, double z, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Other entities always fall through to the normal teleport.
        if (!(entity instanceof ServerPlayer)) return;
        // The current yaw and pitch are passed so the relocation starts from the player's existing
        // facing.
        JjcPortalCompatibility.RelocationRedirect redirect =
                JjcPortalCompatibility.redirectRelocation(entity, new Vec3(x, y, z),
                        entity.m_146908_(), entity.m_146909_());
        // With no redirect the original teleport runs at the requested coordinates.
        if (redirect == null) return;
        JjcPortalCompatibility.performRelocation(entity, redirect);
        // Cancelling stops the original move after performRelocation has already placed the
        // player.
        ci.cancel();
    }
}
