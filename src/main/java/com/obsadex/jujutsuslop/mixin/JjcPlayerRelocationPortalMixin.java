/*
 * Intercepts the server's player teleport at its head. Relative flags are first folded into
 * absolute coordinates and rotation against the player's current state. JjcPortalCompatibility
 * then decides whether that target needs a portal relocation. If it does, it performs the
 * relocation and the vanilla teleport is skipped; otherwise vanilla proceeds with its original,
 * possibly relative, arguments.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.domain.spatial.JjcPortalCompatibility;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes server-side player teleports across managed portals when a relocation redirect applies.
 * Relative components are resolved against the player's current position and rotation first.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class JjcPlayerRelocationPortalMixin {

    /**
     * The player this packet listener serves; shadowed so the handler can read its current
     * position and rotation.
     */
    @Shadow public ServerPlayer f_9743_;

    @Inject(
            method = "teleport(DDDFFLjava/util/Set;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jslop$redirectJjcTeleport(
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            Set<RelativeMovement> relative,
            CallbackInfo ci
    ) {
        // Example: with relative X, x = 2 and the player at X 10, targetX is 12. Without the flag,
        // x is already absolute.
        double targetX = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() + x : x;
        double targetY = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() + y : y;
        double targetZ = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() + z : z;
        // Y_ROT is yaw and X_ROT is pitch, so each relative angle is added to the matching current
        // rotation.
        float targetYaw = relative.contains(RelativeMovement.Y_ROT)
                ? f_9743_.m_146908_() + yaw
                : yaw;
        float targetPitch = relative.contains(RelativeMovement.X_ROT)
                ? f_9743_.m_146909_() + pitch
                : pitch;

        JjcPortalCompatibility.RelocationRedirect redirect =
                JjcPortalCompatibility.redirectRelocation(
                        f_9743_,
                        new Vec3(targetX, targetY, targetZ),
                        targetYaw,
                        targetPitch
                );
        // With no redirect the handler returns without cancelling, so vanilla still applies the
        // original arguments.
        if (redirect == null) {
            return;
        }

        JjcPortalCompatibility.performRelocation(f_9743_, redirect);
        // The relocation has already moved the player, so the vanilla teleport must not run as
        // well.
        ci.cancel();
    }
}
