/*
 * Intercepts every entity render call before drawing. It acts on entities that implement
 * ProjectionOwner, are a LivingEntity, and have an owner id. A hidden alternate frame is not drawn
 * at all. With the hologram setting on, ProjectionGhostRenderer draws the frame for its owner
 * instead of the normal model. Otherwise rendering proceeds as usual.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.client.ProjectionGhostRenderer;
import com.obsadex.jujutsuslop.projection.ProjectionOwner;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the source model for a hidden frame, or draws a hologram frame as a ghost instead. */
@Mixin(EntityRenderDispatcher.class)
public class ProjectionRenderMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void jslop$renderGhost(
        Entity entity,
        double x,
        double y,
        double z,
        float yaw,
        float partial,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        CallbackInfo ci
    ) {
        if (entity instanceof ProjectionOwner projection
            && entity instanceof LivingEntity frame
            && projection.jslop$projectionOwner().isPresent()) {
            // The hidden check comes first, so a hidden frame stays invisible even when its
            // hologram setting is on.
            if (projection.jslop$hiddenAlternateFrame()) {
                ci.cancel();
                return;
            }
            if (!projection.jslop$hologram()) {
                return;
            }
            // The original render is cancelled only after the ghost has been drawn, so the normal
            // model never appears alongside it.
            ProjectionGhostRenderer.render(frame, projection.jslop$projectionOwner().get(), x, y, z, partial, pose, buffers);
            ci.cancel();
        }
    }
}
