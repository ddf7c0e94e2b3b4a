/*
 * Runs at the start of each boneRenderOverride call in GeckoLib's DynamicGeoEntityRenderer, so the
 * Rika client renderers can draw individual bones themselves. When the partial appearance is
 * active on the client, PartialRikaClient is asked; otherwise FullRikaClient is asked. A true
 * answer makes the method return true at once, and a false answer leaves the renderer's normal
 * handling in place.
 */
package com.obsadex.jujutsuslop.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.obsadex.jujutsuslop.client.rika.FullRikaClient;
import com.obsadex.jujutsuslop.client.rika.PartialRikaClient;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.DynamicGeoEntityRenderer;

/** Lets the partial or full Rika renderer take over a bone; other bones render as usual. */
@Mixin(value = DynamicGeoEntityRenderer.class, remap = false)
public abstract class PartialRikaRenderMixin {
    @Inject(method = "boneRenderOverride", at = @At("HEAD"), cancellable = true)
    private void jslop$partialMesh(final PoseStack stack, final GeoBone bone,
                                   final MultiBufferSource buffers, final VertexConsumer original,
                                   final float partialTick, final int packedLight, final int packedOverlay,
                                   final float red, final float green, final float blue, final float alpha,
                                   final CallbackInfoReturnable<Boolean> cir) {
        // The double cast through Object reaches the renderer instance this mixin is merged into,
        // so the animatable currently being drawn can be read.
        final Entity entity = ((DynamicGeoEntityRenderer<?>) (Object) this).getAnimatable();
        // Without an animatable, neither Rika renderer is consulted and the bone renders as usual.
        if (entity == null) return;
        if (PartialRikaAppearance.clientActive(entity)) {
            if (PartialRikaClient.render(entity, bone, stack, buffers, partialTick, packedLight, packedOverlay, red, green, blue, alpha)) {
                cir.setReturnValue(true);
            }
            // Returning here means an entity with partial Rika active never reaches
            // FullRikaClient, even when PartialRikaClient declines the bone.
            return;
        }
        // This is reached only when partial Rika is not active on the client. A false result from
        // FullRikaClient leaves cir unset, so the original method body continues.
        if (FullRikaClient.render(entity, bone, stack, buffers, partialTick, packedLight, packedOverlay, red, green, blue, alpha)) {
            cir.setReturnValue(true);
        }
    }
}
